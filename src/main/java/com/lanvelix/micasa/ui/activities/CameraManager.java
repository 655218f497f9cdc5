/*
 * Embedded camera screen. It opens a camera on each resume, releases it on each pause, and shows a
 * live preview. takePicture captures a JPEG and is also reached from the camera key. The shutter
 * stays disabled until the first preview frame after each start and while a capture is running.
 * The JPEG callback saves the file to mPhoto's source file, writes EXIF orientation and GPS, plays
 * a click, calls onPhotoTaken and restarts the preview. An orientation listener supplies the
 * device angle, which is combined with the launcher's orientation extra to choose the EXIF tag.
 */
package com.lanvelix.micasa.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.compat.AsyncTask;
import com.lanvelix.micasa.ui.activities.base.CameraBase;
import com.lanvelix.micasa.ui.components.CameraOpener;
import com.lanvelix.micasa.ui.components.CameraPreview;
import com.lanvelix.micasa.ui.components.DefaultCameraOpener;
import com.lanvelix.micasa.ui.components.FirstCameraOpener;

import java.io.FileOutputStream;

public class CameraManager extends CameraBase {
	
	/**
	 * Non-null only between a successful open in startPreview and endPreview; the picture and
	 * preview callbacks dereference it.
	 */
	private Camera mCamera;
	/**
	 * Never changed in this class, so every capture autofocuses first and shoots when focusing
	 * ends.
	 */
	private boolean mUseAutoFocus = true;
	
	private CameraPreview mPreview;
	private FrameLayout mPreviewContainer;
	private Button mShutter;
	private MediaPlayer mShutterPlayer;
	private OrientationEventListener mOrientationListener;
	
	/**
	 * ORIENTATION_UNKNOWN means no orientation reading yet. setExifData then skips all EXIF writing,
	 * GPS included.
	 */
	private int mRotation = OrientationEventListener.ORIENTATION_UNKNOWN;
	/**
	 * Gate for captures, switched only by enableShutter and disableShutter. It is false until the
	 * first preview frame arrives.
	 */
	private boolean mEnabled = false;
	/**
	 * Natural orientation received from the launcher. It is -1 when the extra is absent or could
	 * not be determined, and -1 makes setExifData skip all writing.
	 */
	private int mDefaultOrientation = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.activity_camera_manager);
        
        // The task runs alongside the rest of onCreate; location tracking starts only after
        // settings are read and initialize has run.
        new InitTask().execute();
        
        Intent intent = getIntent();
        mDefaultOrientation = intent.getIntExtra("orientation", -1);
        
        Log.d(getClass().getName(), "default orientation: " + mDefaultOrientation);
        
        mPreviewContainer = (FrameLayout) findViewById(R.id.preview);
        mShutter = (Button) findViewById(R.id.shutter);
        
        mOrientationListener = new OrientationEventListener(this) {

			@Override
			public void onOrientationChanged(int orientation) {
				
				// Unknown readings, such as a device lying flat, are ignored so that the last
				// known angle stays available for EXIF.
				if(orientation != OrientationEventListener.ORIENTATION_UNKNOWN){
				
					mRotation = orientation;	
				}
			}
		};
	}
	
	private class InitTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {

			CameraManager.this.readSettings();
			CameraManager.this.initialize();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			beginLocationTracking();
		}
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        Log.v(getClass().getName(), "onResume");
        
        // Every resume builds a new CameraPreview, replacing any earlier one, before the camera is
        // opened.
        mPreviewContainer.removeAllViews();
		mPreview = new CameraPreview(this);
		mPreviewContainer.addView(mPreview);
		
		startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(getClass().getName(), "onPause");
        
       	endPreview();
    }

    @Override
    protected void onDestroy() {
        if (mShutterPlayer != null) {
            mShutterPlayer.release();
            mShutterPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

    }

	@Override
	protected void initialize() {

		super.initialize();
		
		try {
			// The system click sound is loaded from a fixed file path. If loading fails, the
			// player stays null and captures are silent.
			mShutterPlayer = MediaPlayer.create(this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
		} catch (Exception e) {
			Log.w(getClass().getName(), "Cannot initialize shutter sound", e);
		}
	}
	
	////////////////// Camera Preview ////////////////////////////
    
    private void startPreview() {
        Log.v(getClass().getName(), "Starting camera preview");
        
        // The listener runs only while the camera is open; endPreview disables it again.
        if(mOrientationListener != null){
        	mOrientationListener.enable();
        }

        try {
			CameraOpener opener;
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				opener = new FirstCameraOpener();
			} else {
				opener = new DefaultCameraOpener();
			}
			
        	// A null return or an exception both leave mCamera null, because endPreview cleared it
        	// before this call.
        	mCamera = opener.open();
        	
		} catch (Exception e) {
			Log.e(getClass().getName(), e.toString());
		}
        
        // Without a camera, an alert explains the failure and the activity finishes once the alert
        // is dismissed.
        if (mCamera == null) {			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("No camera");
			builder.setMessage("No rear facing camera detected, or the camera is used by other app.");
			
			builder.setPositiveButton(android.R.string.ok, null);
			AlertDialog dialog = builder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();	
				}
	    		
	    	});
	
			dialog.show();
        }
        else{
        	
        	// The preview callback waits for the first frame before enabling the shutter.
        	mCamera.setPreviewCallback(previewCallback);
        	mPreview.setCamera(mCamera);
        }
    }

    private void endPreview() {
        Log.v(getClass().getName(), "Ending camera preview");
        
        // The shutter is disabled first so that no capture can start while the camera is being
        // released.
        disableShutter();
        
        if (mCamera != null) {
        	// The camera is detached from the preview before it is stopped. A failing stopPreview
        	// is only logged, so release still happens.
        	mPreview.setCamera(null);
        	
        	try{
                mCamera.stopPreview();
        	}
        	catch(Exception e){
        		Log.e(getClass().getName(), e.toString());
            }
        	
        	mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
        
        if(mOrientationListener != null){
        	mOrientationListener.disable();
        }
    }
	
	// picture capture

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
                // The camera key is consumed even while the shutter is disabled, so a press during
                // startup or capture does nothing instead of reaching the default handler.
                if(mEnabled)
                	takePicture(null);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
    
    private void enableShutter(){
    	
    	mShutter.setBackgroundResource(R.drawable.camera_button);
    	mEnabled = true;
    }
    
    private void disableShutter(){
    	
    	mEnabled = false;
    	mShutter.setBackgroundResource(R.drawable.ic_btn_camera_disabled);
    }
    
    public void takePicture(final View view) {
        // Ignored unless a camera is open and the shutter is enabled. Disabling at once blocks a
        // second press until the next preview frame enables it again.
        if (mCamera != null && mEnabled) {
        	disableShutter();
            if (mUseAutoFocus) {
                mCamera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                                // The focus result is not checked, so a failed focus still takes
                                // the picture.
                                mCamera.takePicture(null, null, jpegCallback);
                        }
                });
            } else {
                    mCamera.takePicture(null, null, jpegCallback);
            }
        }
    }
    
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
    	
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
        	// The callback removes itself on the first frame, so enableShutter runs once per
        	// preview start.
        	mCamera.setPreviewCallback(null);
        	enableShutter();
        }
    };
    
    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		
		@Override
        public void onPictureTaken(byte[] data, Camera camera) {       
            // Order matters: save, which writes EXIF and calls onPhotoTaken, then the sound, then
            // re-arm the preview callback before restarting the preview, so the shutter comes back
            // on the first new frame.
            savePicture(data);
            makeShutterSound();
            mCamera.setPreviewCallback(previewCallback);
            mCamera.startPreview();
		}
	};
	
	private void makeShutterSound() {
		if (mShutterPlayer != null) {
			try {
				AudioManager audioManager;
				audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// A muted notification stream suppresses the click. Errors here are logged and
				// ignored.
				int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
				if (volume != 0) {
					mShutterPlayer.start();
				}
			} catch (Exception e) {
				Log.w(getClass().getName(), e.toString());
			}
		}
	}
	
	private void savePicture(byte[] data) {
		try {
			// The JPEG bytes go to mPhoto's source file. EXIF is written only after the stream is
			// closed, because ExifInterface rewrites the saved file.
			FileOutputStream out = new FileOutputStream(mPhoto.getSourceFile());
			try {
				out.write(data);
				out.flush();
			} finally {
				out.close();
			}

			setExifData();
			
			onPhotoTaken();

		} catch (Exception e) {
			// A failure while writing the file skips both setExifData and onPhotoTaken and shows
			// the exception text in a toast.
			Toast.makeText(CameraManager.this, e.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	private void setExifData(){
		try{
			if(mPreview == null || mRotation == OrientationEventListener.ORIENTATION_UNKNOWN || mDefaultOrientation == -1){
				
				return;
			}
			
			// -1 from the preview means its requested orientation is unknown, so no EXIF is
			// written.
			int currentOrientation = mPreview.getRequestedOrientation();
			
			if(currentOrientation == -1){
				
				return;
			}
			
			// ORIENTATION_NORMAL is never written; the tag is set only for the three rotations.
			int rotation = ExifInterface.ORIENTATION_NORMAL;
			int roundedRotation = getRoundedRotation();
			
			Log.d(getClass().getName(), "mRotation: " + mRotation);
			Log.d(getClass().getName(), "Rounded rotation: " + roundedRotation);
				
			// shift by a quarter turn when the preview runs in the other orientation
			if(mDefaultOrientation != currentOrientation){
								
				// Example: default portrait, preview landscape, sensor at 90 becomes 180, which
				// gives ORIENTATION_ROTATE_180.
				switch(roundedRotation){
				case 90:
					roundedRotation = 180;
					break;
				case 180:
					roundedRotation = 270;
					break;
				case 270:
					roundedRotation = 0;
					break;
				case 0:
				case 360:
					roundedRotation = 90;
					break;						
				}
			}
			
			// 0 and 360 fall through and keep ORIENTATION_NORMAL.
			switch(roundedRotation){
			case 90:
				rotation = ExifInterface.ORIENTATION_ROTATE_90; // Right Top
				break;
			case 180:
				rotation = ExifInterface.ORIENTATION_ROTATE_180; // Bottom Right
				break;
			case 270:
				rotation = ExifInterface.ORIENTATION_ROTATE_270; // Left Bottom
				break;
			}
			
			Log.d(getClass().getName(), "Exif rotation: " + rotation);
			
			// The tags are read from the file just written.
			ExifInterface exif = new ExifInterface(mPhoto.getSourceFile().toString());
			
			if(rotation != ExifInterface.ORIENTATION_NORMAL){
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(rotation));
			}
			
			// Coordinates are written only when the base class holds a last location. The
			// hemisphere goes into the REF tags and the values are stored unsigned.
			if(mLastLocation != null){
				
				double lat = mLastLocation.getLatitude();
				double lng = mLastLocation.getLongitude();
				
				String latRef = (lat >= 0) ? "N" : "S";
				String lngRef = (lng >= 0) ? "E" : "W";
				
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latRef);
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, formatLatLong(lat));
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lngRef);
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, formatLatLong(lng));
			}
			else{
				Log.e(getClass().getName(), "No GPS info available.");
			}
			
			// saveAttributes rewrites the file with the new tags. Any exception in this method is
			// only logged, which leaves the JPEG as saved.
			exif.saveAttributes();

		}catch(Exception e){
			
			Log.e(getClass().getName(), e.toString());
		}
	}
	
	/**
	 * Snaps the listener angle to the nearest quarter turn, with exact halves rounding up. For
	 * example, 44 gives 0, 45 gives 90 and 350 gives 360, and 360 is handled like 0 by both
	 * switches.
	 */
	private int getRoundedRotation(){
		
		return Math.round(mRotation / 90F) * 90;
	}
	
	/**
	 * Converts decimal degrees to EXIF rational degrees, minutes and whole seconds, dropping the
	 * sign. Example: -33.8568 gives 33 degrees, 0.8568*60=51.408 gives 51 minutes, and
	 * 0.408*60=24.48 rounds to 24 seconds, so the result is "33/1,51/1,24/1".
	 */
	private String formatLatLong(double latLng){
		
		int degrees;
		int minutes;
		int seconds;
		
		double d;
		
		d = Math.abs(latLng);
		
		degrees = (int) Math.floor(d);
		d = (d - degrees) * 60D;
		minutes = (int) Math.floor(d);
		d = (d - minutes) * 60D;
		seconds = (int) Math.round(d);
		
		return String.format("%s/1,%s/1,%s/1", degrees, minutes, seconds);
	}
}
