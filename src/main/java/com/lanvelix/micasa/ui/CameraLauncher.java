/*
 * Entry activity that checks storage and camera availability, authenticates, then opens either the
 * native camera app or the built-in CameraManager screen, depending on a setting. On a fresh start
 * a background task checks the local photo directory and the camera feature; on failure an alert
 * is shown and dismissing it finishes the activity. A native capture returns under request code
 * 502 and enters the inherited upload chain through createPhoto and beginPostPicture. The built-in
 * camera runs its own uploads, and its closing under 501 ends this activity; code 301 is forwarded
 * to the base class.
 */
package com.lanvelix.micasa.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.AuthenticationCallback;
import com.lanvelix.micasa.managers.AuthenticationManager;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.GenericPhoto;
import com.lanvelix.micasa.net.proxies.AuthenticationResult;
import com.lanvelix.micasa.ui.misc.Alert;

import java.io.File;

public class CameraLauncher extends CameraBase {

	/**
	 * Read from the settings on every create, so a recreated activity keeps the user's choice.
	 */
	private boolean mUseNativeCamera = false;
	/**
	 * Shared by the prerequisite alerts so that closing one ends the activity.
	 */
	private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets this class's own field, which hides the private one of the same name in CameraBase;
		// both come from the same setting.
		mUseNativeCamera = SettingsManager.getInstance().getCameraUseNativeApp(this);

		// Saved state means the activity is being recreated, so the checks and camera launch are
		// skipped and only the photo name is restored for the pending 502 result.
		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey("photoTitle")) {
				mPhotoTitle = savedInstanceState.getString("photoTitle");
			}
		}
		else {
			// Validate that outstanding requirements are met before performing other tasks
			new CheckPrerequisitesTask().execute((Void)null);
		}

	}

	/**
	 * The result is not inspected; the camera opens once the callback fires.
	 */
	private void authenticate() {
		AuthenticationManager.getInstance().getAuthToken(this, new AuthenticationCallback() {
			@Override
			public void onAuthenticationResult(AuthenticationResult result) {
				launchCamera();
			}
		});
	}
	

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putBoolean("initialized", true);
		// Saved because the activity may be recreated while the native camera is open, and the 502
		// handler needs the name.
		if(mPhotoTitle != null) {
			bundle.putString("photoTitle", mPhotoTitle);
		}
	}

	public void launchCamera() {
		if(mUseNativeCamera) {
			beginLocationTracking();
			launchNativeCamera();
		}
		else {
			launchInstantCamera();
		}
	}

	private void launchInstantCamera() {
		Intent intent = new Intent(this, CameraManager.class);
		// The natural orientation lets CameraManager interpret the sensor's rotation when it
		// writes EXIF orientation.
		intent.putExtra("orientation", getDefaultOrientation());
		startActivityForResult(intent, 501);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch(requestCode) {
		// 201 continues to authentication whatever the result; 202 continues only on RESULT_OK and
		// otherwise finishes.
		case 201:
			authenticate();
			break;
		case 202:
			if(resultCode == RESULT_OK) {
				authenticate();
			}
			else {
				finish();
			}
			break;
		case 501: // built-in camera closed
			finish();
			break;
		case 502: // native camera app returned
			if(resultCode == RESULT_OK) {
				// The name launchNativeCamera gave the camera, or the one restored from saved
				// state.
				GenericPhoto photo = createPhoto(mPhotoTitle);
				beginPostPicture(photo);
			}
			else if(resultCode == RESULT_CANCELED) {
				finish();
			}
			else {
				finish();
			}
			break;
		case 301:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}

	}
	
    /*
     * Tries to guess the device's natural orientation
     * (0 = landscape, 1 = portrait).
     */
    private int getDefaultOrientation() {
    	
        // Example: a 1280x800 display at ROTATION_0 is wider than tall in its natural position,
        // giving 0; an 800x1280 display at ROTATION_90 is held sideways, which also gives 0. The
        // value stays -1 only if getRotation returns something other than the four constants.
        int mDefaultOrientation = -1;
    	
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int currentRotation = getWindowManager().getDefaultDisplay().getRotation();
    	
        if (dm.widthPixels > dm.heightPixels) {
        	if (currentRotation == Surface.ROTATION_0 || currentRotation == Surface.ROTATION_180) {
        		mDefaultOrientation = 0;
        	}
        	else if(currentRotation == Surface.ROTATION_90 || currentRotation == Surface.ROTATION_270) {
        		mDefaultOrientation = 1;
        	}
        }
        else {
        	if (currentRotation == Surface.ROTATION_90 || currentRotation == Surface.ROTATION_270) {
        		mDefaultOrientation = 0;
        	}
        	if (currentRotation == Surface.ROTATION_0 || currentRotation == Surface.ROTATION_180) {
        		mDefaultOrientation = 1;
        	}
        }
        
        Log.d(getClass().getName(), "default orientation: " + mDefaultOrientation);
    	
    	return mDefaultOrientation;
    	
    }
    
    /**
     * AsyncTask to validate outstanding pre-requisites before launching the camera.
     */
    private class CheckPrerequisitesTask extends AsyncTask<Void, Void, Void> {
    	
    	/**
    	 * Starts true and is overwritten by each check that runs; the message resources are set
    	 * only by the check that fails.
    	 */
    	private boolean mIsCompatible = true;
    	private int mMessageTitleResource;
    	private int mMessageBodyResource;
		
		private void startValidation() {
			checkLocalStorage();
		}
		
		/**
		 * Uses the existing directory or creates it; the camera check runs only when storage is
		 * usable, so the first failure decides the message.
		 */
		private void checkLocalStorage() {
			File path = new File(SettingsManager.getLocalPhotoDirectory());
			mIsCompatible = path.exists() || path.mkdirs();
			if(!mIsCompatible) {
				// local storage is missing OR the local storage path could not be created
				mMessageTitleResource = R.string.title_local_storage_failed;
				mMessageBodyResource = R.string.msg_local_storage_failed;
			}
			else {
				Log.d(CameraLauncher.class.getName(), "Local storage OK.");
				checkCamera();
			}
		}
		
		private void checkCamera() {
			mIsCompatible = CameraLauncher.this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
			if(!mIsCompatible) {
				// the device does not have the required back-facing camera
				mMessageTitleResource = R.string.title_camera_failed;
				mMessageBodyResource = R.string.msg_camera_failed;
			}
			else {
				Log.d(CameraLauncher.class.getName(), "Camera OK.");
			}
		}

    	@Override
    	protected Void doInBackground(Void... params) {
    		startValidation();
    		return null;
    	}
    	
    	@Override
    	protected void onPostExecute(Void result) {
    		// On success, authentication runs and its callback opens the camera.
    		if(mIsCompatible) {
    			authenticate();
    		}
    		else {
    			Alert.show(CameraLauncher.this, mMessageTitleResource, mMessageBodyResource).setOnDismissListener(dismissListener);
    		}
    	}

    }


}
