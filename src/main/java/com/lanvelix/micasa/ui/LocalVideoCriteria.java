/*
 * Reuses the parent criteria screen, setting its inherited target to 1 after the parent's setup.
 */
package com.lanvelix.micasa.ui;

import android.os.Bundle;

public class LocalVideoCriteria extends LocalMediaCriteria {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mTarget = 1;
    }
}
