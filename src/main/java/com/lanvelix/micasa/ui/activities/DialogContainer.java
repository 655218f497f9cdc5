/*
 * Hosts one fragment inside a dialog-style layout: initLayout picks the fragment from the
 * "actionId" extra (0 when absent) and places it in frame_master, while onCreate shows an optional
 * "title" extra in the layout's own title view rather than the window title.
 */
package com.lanvelix.micasa.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.ui.activities.base.AuthenticatedActivity;

public class DialogContainer extends AuthenticatedActivity {

    public static String TITLE = "title";

    @Override
    protected boolean hasActionbarProgress() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(TITLE)) {
            this.setTitle(intent.getStringExtra(TITLE));
        }
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_dialog);
        int actionId = getIntent().getIntExtra("actionId", 0);

        showFragment(actionId, R.id.frame_master);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Both setTitle overloads look up activity_title, so they only work once initLayout has
        // set the layout.
        TextView tv = (TextView) findViewById(R.id.activity_title);
        tv.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        TextView tv = (TextView) findViewById(R.id.activity_title);
        tv.setText(titleId);
    }
}
