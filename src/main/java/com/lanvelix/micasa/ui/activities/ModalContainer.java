/*
 * Hosts a single fragment, chosen by the int extra ACTION_ID, in frame_content, without action-bar
 * progress; the home button finishes the activity.
 */
package com.lanvelix.micasa.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.ui.activities.base.AuthenticatedActivity;

public class ModalContainer extends AuthenticatedActivity {

    public static final String ACTION_ID = "actionId";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean hasActionbarProgress() {
        return false;
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_modal);

        // Without the extra, 0 is passed to showFragment.
        int actionId = getIntent().getIntExtra(ACTION_ID, 0);

        showFragment(actionId, R.id.frame_content);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items return false without reaching the superclass handler.
        boolean result = false;

        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            result = true;
            break;
        }

        return result;
    }
}
