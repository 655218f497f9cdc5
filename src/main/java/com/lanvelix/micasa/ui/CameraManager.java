package com.lanvelix.micasa.ui;

import android.content.DialogInterface;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.models.GenericPhoto;
import com.lanvelix.micasa.ui.misc.Alert;

import java.io.FileOutputStream;

/**
 * In-app camera. The shutter is enabled only after a preview frame arrives. Each shot is saved as
 * JPEG, tagged with EXIF data and passed into the base upload flow.
 */
public class CameraManager extends CameraBase {

	private CameraPreview mPreview;
	private Camera mCamera;
	private Button mShutter;
	private boolean mUseAutoFocus = true;
	private OrientationEventListener mOrientationListener;
	/**
	 * Last device angle in degrees, 0 to 359. It stays unknown until the first usable reading.
	 */
	private int mRotation = OrientationEventListener.ORIENTATION_UNKNOWN;
	private boolean mEnabled = false;
	private int mDefaultOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;

	private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.camera_manager);
		
		// ORIENTATION_UNKNOWN is -1, so a missing extra makes setExifData skip its work.
		mDefaultOrientation = getIntent().getIntExtra("orientation", -1);
		Log.d(getClass().getName(), "default orientation: " + mDefaultOrientation);
		
		mPreview = new CameraPreview(this);
		((FrameLayout)findViewById(R.id.preview)).addView(mPreview);
		mShutter = (Button)findViewById(R.id.shutter);
		
		mOrientationListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int orientation) {
				// Unknown readings, such as a device lying flat, are ignored so the last angle is
				// kept.
				if(orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
					mRotation = orientation;
				}
		}};
		
		// The base class also starts tracking in onResume. A repeated call unregisters first, so
		// this is harmless.
		beginLocationTracking();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(mOrientationListener != null) {
			mOrientationListener.enable();
		}
		
		// obtain the camera instance
		try {
			mCamera = Camera.open();
		}
		catch(RuntimeException e) {
			Log.e(getClass().getName(), e.toString());
			mCamera = null;
		}

		// Camera.open returns null when there is no back-facing camera.
		if(mCamera == null)
		{
			// The device may not have the correct back-facing camera
			// OR more likely, the camera is used by another application
			Alert.show(this, "No camera", "No rear facing camera detected, or the camera is used by other app.").setOnDismissListener(dismissListener);
		}
		else {
			
			// enable the shutter once the first preview frame arrives
			mCamera.setPreviewCallback(previewCallback);
			
			// hook up our preview display to our camera
			mPreview.setCamera(mCamera);
			
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The shutter is disabled before release, so no key or button press reaches a released
		// camera.
		disableShutter();
		if(mCamera != null) {
			// disconnect our preview display from the camera
			mPreview.setCamera(null);
			try {
				mCamera.stopPreview();
			}
			catch(Exception e) {
				Log.e(getClass().getName(), e.toString());
			}
			// remove the preview callback if present
			mCamera.setPreviewCallback(null);
			// release the camera
			mCamera.release();
			// null out our reference, so the garbage collector will destroy the object
			mCamera = null;
		}
		if(mOrientationListener != null) {
			mOrientationListener.disable();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			switch(keyCode) {
			case KeyEvent.KEYCODE_CAMERA:
				if(mEnabled) {
					takePicture(null);
				}
				// The camera key is consumed even while the shutter is disabled.
				return true;
			default:
				break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
    private int getRoundedRotation() {
    	// For example, 44 rounds to 0, 46 to 90 and 350 to 360, which is why the next switch
    	// handles 360.
    	return Math.round((float)mRotation/90) * 90;
    }
    
	private void enableShutter() {
		mShutter.setBackgroundResource(R.drawable.camera_button);
		mEnabled = true;
	}
	
	private void disableShutter() {
		mEnabled = false;
		mShutter.setBackgroundResource(R.drawable.ic_btn_camera_disabled);
	}

	/**
	 * One-shot callback: it removes itself on the first frame.
	 */
	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback()
	{
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) 
		{
			// first frame arrived; stop listening and enable the shutter
			mCamera.setPreviewCallback(null);
			enableShutter();
		}
	};
	
	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			
			savePicture(data);
			data = null;
			
			// after taking a picture, the preview stops; we need to restart it
			// we also need to reassign our preview callback; this ensures
			// we are getting a first frame, then enabling the shutter
			mCamera.setPreviewCallback(previewCallback);
			mCamera.startPreview();
		}
	};
	
	public void takePicture(View view) {
		// The shutter stays disabled until the next preview frame, which blocks a second capture
		// while one is in progress.
		if(mCamera != null && mEnabled) {
			disableShutter();
			if(mUseAutoFocus) {
				mCamera.autoFocus(new Camera.AutoFocusCallback() {				
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						// The focus result is ignored, so the picture is taken even if focusing
						// fails.
						mCamera.takePicture(null, null, jpegCallback);
					}
				});
			}
			else {
				mCamera.takePicture(null, null, jpegCallback);	
			}
		}
	}
	
	private void savePicture(byte[] data) {

		GenericPhoto photo = createPhoto();
		
		try {
			
			// write the data to disk; we know the entire filename at this point
			FileOutputStream outStream = new FileOutputStream(photo.getLocalPath());
			try {
				outStream.write(data);
				outStream.flush();
			}
			finally {
				outStream.close();
			}
			photo.setFileSize(data.length);
			
			// set the photo orientation and geolocation metadata
			setExifData(photo);
			
			beginPostPicture(photo);
			
		} catch (Exception e) {
			Alert.show(this, R.string.msg_error, e);
		}

	}
	
	private void setExifData(GenericPhoto photo) {
		
		try {
			
			// With either orientation unknown, no EXIF data is written at all, and that includes
			// GPS.
			if(mPreview == null || mRotation == OrientationEventListener.ORIENTATION_UNKNOWN || mDefaultOrientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
				return;
			}
			
			int docOrientation = mPreview.getRequestedOrientation();
			if(docOrientation == -1) {
				return;
			}
			
			// orientation of the image to write to file
			int imageOrientation = ExifInterface.ORIENTATION_NORMAL;
			
			// device rotation rounded to the nearest quarter turn
			int zoomRotation = getRoundedRotation();
			Log.d(getClass().getName(), "mRotation: " + mRotation);
			Log.d(getClass().getName(), "Rounded rotation: " + zoomRotation);
			
			// if the preview's requested orientation differs from the device's
			// natural orientation, shift the rotation by a quarter turn
			if(mDefaultOrientation != docOrientation) {
				switch(zoomRotation) {
				case 0: zoomRotation = 90; break;
				case 90: zoomRotation = 180; break;
				case 180: zoomRotation = 270; break;
				case 270: zoomRotation = 0; break;
				// With no shift, 360 reaches the next switch unmatched and stays NORMAL.
				case 360: zoomRotation = 90; break;
				}
			}

			switch(zoomRotation) {
			case 0: imageOrientation = ExifInterface.ORIENTATION_NORMAL; break;
			case 90: imageOrientation = ExifInterface.ORIENTATION_ROTATE_90; break;
			case 180: imageOrientation = ExifInterface.ORIENTATION_ROTATE_180; break;
			case 270: imageOrientation = ExifInterface.ORIENTATION_ROTATE_270; break;
			}
			
			Log.d(getClass().getName(), "Exif rotation: " + imageOrientation);
			
			ExifInterface exif = new ExifInterface(photo.getLocalPath());
			// A normal orientation writes no tag.
			if(imageOrientation != ExifInterface.ORIENTATION_NORMAL) {
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(imageOrientation));
			}
			
			if(mLastLocation != null) {
				double lat = mLastLocation.getLatitude();
				double lng = mLastLocation.getLongitude();
				// The hemisphere letter carries the sign, and the value written is absolute.
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, (lat >= 0.0 ? "N" : "S"));
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, formatLatLong(lat));
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, (lng >= 0.0 ? "E" : "W"));
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, formatLatLong(lng));
			}
			else {
				// This may be okay in case the GPS/network location providers are unsupported.
				Log.e(getClass().getName(), "No GPS info available.");
			}
	
			exif.saveAttributes();
			
		}
		catch(Exception e) {
			Log.e(getClass().getName(), e.toString());
		}
		
	}
	
	/**
	 * This builds an EXIF rational string of whole degrees, minutes and seconds. For example,
	 * 37.7749 gives 37, 46.494 and 29.64, so the result is "37/1,46/1,30/1".
	 */
	private String formatLatLong(double value) {
		
		double d = Math.abs(value);
		int degrees = (int)Math.floor(d);
		double minute = (d - degrees) * 60;
		int firstPlace = (int)Math.floor(minute);
		double second = (minute - firstPlace) * 60;
		int secondPlace = (int)Math.round(second);
		
		return String.format("%s/1,%s/1,%s/1", degrees, firstPlace, secondPlace);
		
		
	}

}
