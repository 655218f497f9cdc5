/*
 * Local media criteria screen whose target is set to 0 after setup.
 */
package com.lanvelix.micasa.ui;

import android.os.Bundle;

public class LocalPhotoCriteria extends LocalMediaCriteria {

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mTarget = 0;
    }
}
