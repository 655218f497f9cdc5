/*
 * Starts the camera. A background task reads settings, initializes the base camera state, then
 * checks prerequisites in order: first the target storage path, then the presence of a camera.
 * Back on the main thread it either launches a camera or shows an error dialog that closes the
 * activity when dismissed. mUseNativeCamera picks between launchNativeCamera and starting
 * CameraManager, and CameraManager gets an orientation extra computed from the current display.
 */
package com.lanvelix.micasa.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.compat.AsyncTask;
import com.lanvelix.micasa.ui.activities.base.CameraBase;
import com.lanvelix.micasa.ui.components.CameraOpener;
import com.lanvelix.micasa.ui.components.DefaultCameraOpener;
import com.lanvelix.micasa.ui.components.FirstCameraOpener;

public class CameraLauncher extends CameraBase {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.activity_camera_launcher);
        
        new InitTask().execute();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
	}

	public void launchCamera() {
		
		// On the native path the activity stays open. On the embedded path it finishes right after
		// starting CameraManager.
		if(mUseNativeCamera){
			launchNativeCamera();
		}
		else{
			launchInstantCamera();
			finish();
		}
	}
	
	private void launchInstantCamera() {
		
		Intent intent = new Intent(this, CameraManager.class);
    	intent.putExtra("orientation", getDefaultOrientation());
    	// The value goes under the key "orientation", which CameraManager reads with -1 as its
    	// default.
    	startActivityForResult(intent, REQUEST_EMBEDDED_CAMERA);
	}
	
	private int getDefaultOrientation(){
		
		// -1 is returned when no branch matches, such as a rotation other than the four Surface
		// constants. CameraManager treats -1 as having no default orientation and then writes no
		// EXIF.
		int defaultOrientation = -1;
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int currentRotation = getWindowManager().getDefaultDisplay().getRotation();
		
		// Derives the device's natural orientation from size and rotation. A wide display at
		// rotation 0 or 180 is naturally landscape, while a wide display at 90 or 270 is a
		// portrait device turned sideways. Example: 1920x1080 at ROTATION_90 gives
		// SCREEN_ORIENTATION_PORTRAIT.
		if(metrics.widthPixels > metrics.heightPixels){
		
			if(currentRotation == Surface.ROTATION_0 || currentRotation == Surface.ROTATION_180){
				
				defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
			else if(currentRotation == Surface.ROTATION_90 || currentRotation == Surface.ROTATION_270){
				
				defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		}
		else{
			
			// A tall display turned 90 or 270 is a landscape device held upright. Example:
			// 800x1280 at ROTATION_270 gives SCREEN_ORIENTATION_LANDSCAPE.
			if(currentRotation == Surface.ROTATION_90 || currentRotation == Surface.ROTATION_270){
				
				defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
			if(currentRotation == Surface.ROTATION_0 || currentRotation == Surface.ROTATION_180){
				
				defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		}
		
		Log.d(getClass().getName(), "default orientation: " + defaultOrientation);
		
		return defaultOrientation;
	}
	
	private class InitTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Resource ids for the error dialog, set only by the check that failed.
		 */
		private int mMessageTitleResource;
		private int mMessageBodyResource;
		
		/**
		 * checkLocalStorage overwrites this on every run, so the failed check's outcome is what
		 * onPostExecute sees.
		 */
		private boolean mIsCompatible = true;
		
		@Override
		protected Void doInBackground(Void... params) {

			// Settings and initialization come before validation, because checkLocalStorage reads
			// mTargetPath, which must be set by then.
			CameraLauncher.this.readSettings();
			CameraLauncher.this.initialize();
			startValidation();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
			// Runs on the main thread, so launching the camera or showing the dialog is done here
			// rather than in doInBackground.
			if(mIsCompatible){
				
				launchCamera();
		
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(CameraLauncher.this);
				builder.setTitle(mMessageTitleResource);
				builder.setMessage(mMessageBodyResource);
				
				builder.setPositiveButton(android.R.string.ok, null);
				AlertDialog dialog = builder.create();
				// Any dismissal, by the OK button or otherwise, finishes the activity, so the user
				// is not left on the empty launcher.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

					@Override
					public void onDismiss(DialogInterface dialog) {
						CameraLauncher.this.finish();	
					}
		    		
		    	});
 
				dialog.show();
			}
		}

		private void startValidation() {
			Log.d(getClass().getName(), "Validating prerequisites...");
			
			checkLocalStorage();
		}
		
		private void checkLocalStorage() {

			// The camera check runs only when the target path exists, so a storage failure's
			// messages are never replaced by camera ones.
			mIsCompatible = mTargetPath.exists();
			
			if(!mIsCompatible){
			
				mMessageTitleResource = R.string.title_local_storage_failed;
				mMessageBodyResource = R.string.msg_local_storage_failed;
				
			}else{
				Log.d(CameraLauncher.class.getName(), "Local storage OK.");
				
				checkCamera();
			}
		}
		
		private void checkCamera() {

			try{
				
				CameraOpener opener;
				
				// Gingerbread and later use FirstCameraOpener, older versions use
				// DefaultCameraOpener. Any exception from the probe counts as having no camera.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					opener = new FirstCameraOpener();
				} else {
					opener = new DefaultCameraOpener();
				}
				
				mIsCompatible = opener.hasCamera(CameraLauncher.this);
		
			}catch(Exception e){
				Log.e(getClass().getName(), e.toString());
				mIsCompatible = false;
			}
			
			if(!mIsCompatible){
			
				mMessageTitleResource = R.string.title_camera_failed;
				mMessageBodyResource = R.string.msg_camera_failed;
			}
			else{
				
				Log.d(CameraLauncher.class.getName(), "Prerequisites OK.");
			}
		}
	}
}
