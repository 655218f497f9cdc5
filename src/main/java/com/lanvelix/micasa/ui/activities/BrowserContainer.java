/*
 * Hosts one fragment in a full-screen activity with a toolbar; the fragment is chosen by the
 * integer ACTION_ID extra. Back and the up button go to the current fragment when it implements
 * Resetable, instead of leaving the activity. Volume keys go to the current fragment when it is a
 * ChromecastBrowser.
 */
package com.lanvelix.micasa.ui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.ui.activities.base.AuthenticatedActivity;
import com.lanvelix.micasa.ui.fragments.base.ChromecastBrowser;
import com.lanvelix.micasa.ui.interfaces.Resetable;

@SuppressWarnings("deprecation")
public class BrowserContainer extends AuthenticatedActivity {

	public static final String ACTION_ID = "actionId";
	
	@Override
	@SuppressLint("InlinedApi")
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so both window calls come
		// before super.onCreate.
		requestWindowFeature(Window.FEATURE_OPTIONS_PANEL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_browser);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);		
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		
		try {
			// Only a manufacturer string exactly equal to "Amazon" gets the 20-pixel bottom
			// padding. Any exception from this adjustment is logged and layout continues.
			if ("Amazon".equals(Build.MANUFACTURER)) {
				// extra bottom padding on Amazon devices
				getWindow().getDecorView().setPadding(0, 0, 0, 20);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), e.toString());
		}
		
		ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	actionBar.setDisplayHomeAsUpEnabled(true);
        }
        
		Intent intent = getIntent();
		// A missing extra yields 0, which is passed to showFragment unchanged.
		int actionId = intent.getIntExtra(ACTION_ID, 0);
		
		showFragment(actionId, R.id.frame_content);
	}
	
	@Override
	public void onBackPressed(){
		
		Fragment fragment = getCurrentFragment();
		
		// A Resetable fragment takes over back handling entirely; the activity's default back
		// behaviour runs only for other fragments.
		if(fragment instanceof Resetable){
			
			((Resetable) fragment).onBackPressed();
		}
		else{
			
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = false;
		
		switch(item.getItemId()){
		case android.R.id.home:
			result = true;
			Fragment fragment = getCurrentFragment();
			// Up acts like back here: a Resetable fragment handles it, otherwise the activity
			// finishes. Either way the item counts as consumed.
			if(fragment instanceof Resetable){
				
				((Resetable) fragment).onBackPressed();
			}
			else{
				
				finish();
			}
		}
		return result;
	}
	
	
	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keycode = event.getKeyCode();
        Fragment fragment = getCurrentFragment();
        
        // Only volume up and volume down are captured, and only while a ChromecastBrowser is
        // current; its onVolumePress result becomes the dispatch result. All other keys fall
        // through to the default dispatch.
        if(fragment != null && fragment instanceof ChromecastBrowser){
        	
        	ChromecastBrowser castFragment = (ChromecastBrowser) fragment;
        
	        switch (keycode) {
	        case KeyEvent.KEYCODE_VOLUME_UP:
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	        	return castFragment.onVolumePress(event);
	        }
        }
        return super.dispatchKeyEvent(event);
    }
}
