/*
 * Activity that, in initLayout, inflates the selector layout, installs the toolbar as the action
 * bar with Up enabled, and shows the fragment for the intent's ACTION_ID extra in frame_content.
 * Up finishes the activity.
 */
package com.lanvelix.micasa.ui.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.ui.activities.base.AuthenticatedActivity;

/**
 * Hosts one selector fragment chosen by the ACTION_ID intent extra, under a toolbar with Up.
 */
public class SelectorContainer extends AuthenticatedActivity {

    public static final String ACTION_ID = "actionId";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only delegates; the layout is built in initLayout, not here.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_selector);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // A missing extra yields 0, which is still passed to showFragment.
        int actionId = getIntent().getIntExtra(ACTION_ID, 0);

        showFragment(actionId, R.id.frame_content);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Only the Up item is handled, and it closes this screen. Any other item returns false.
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            result = true;
            break;
        }

        return result;
    }
}
