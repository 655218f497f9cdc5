/*
 * Shows the app's version name, read from the package manager, and offers a contact action that
 * opens a share chooser for a prefilled email and then closes the screen.
 */
package com.lanvelix.micasa.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.ui.util.Language;

/**
 * Shows app info.
 */
public class AboutActivity extends Activity {
	/**
	 * Stays empty if the package lookup fails, so the version text and the email subject then show
	 * no version.
	 */
	private String mVersionName = "";
	
	@Override
	public void onCreate(Bundle savedInternalState) {
		super.onCreate(savedInternalState);
		Language.update(this);
		setContentView(R.layout.about);
		
		PackageManager pm = getPackageManager();
	    
	    try {
	    	PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
	    	mVersionName = pi.versionName;
	    }
	    catch(PackageManager.NameNotFoundException e) {
	    	Log.e(getClass().getName(), e.toString());
	    }
	    
	    TextView tv = (TextView) findViewById(R.id.version);
	    tv.setText(String.format(getString(R.string.version), mVersionName));
	}
	
	/**
	 * Handles Contact Us button click.
	 * 
	 * @param View v
	 */
	public void onContactClick(View v) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + 
				mVersionName);
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
		startActivity(Intent.createChooser(intent, null));
		// Finishes right after launching the chooser, so returning from the mail app does not land
		// back on this screen.
		finish();
	}
}
