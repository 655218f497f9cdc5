/*
 * Shared base activity that turns a captured image into a web-album upload. onCreate caches the
 * camera settings, and onResume/onPause register and drop a location listener whose latest fix is
 * stamped onto photos built by createPhoto. A subclass hands a photo to beginPostPicture, which
 * gets an auth token, optionally asks for a caption, optionally fetches the album list so the user
 * can pick a target or create a new album, and then starts PhotoUploadService. Creating an album
 * detours through WebAlbumEditor and resumes in onActivityResult under request code 301. Every
 * upload path, and cancelling either dialog, relaunches the native camera when that setting is on.
 */
package com.lanvelix.micasa.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.AuthenticationCallback;
import com.lanvelix.micasa.callbacks.WebAlbumCallback;
import com.lanvelix.micasa.managers.AuthenticationManager;
import com.lanvelix.micasa.managers.MediaStoreManager;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.managers.WebAlbumManager;
import com.lanvelix.micasa.managers.WebPhotoManager;
import com.lanvelix.micasa.models.GenericPhoto;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.net.proxies.AuthenticationResult;
import com.lanvelix.micasa.net.proxies.WebAlbumResult;
import com.lanvelix.micasa.services.PhotoUploadService;
import com.lanvelix.micasa.ui.misc.Alert;

import java.io.File;
import java.util.ArrayList;

public class CameraBase extends Activity implements LocationListener {

	/**
	 * Cached from settings in onCreate; when true, each upload or dialog cancel relaunches the
	 * native camera app.
	 */
	private boolean mUseNativeCamera = false;
	/**
	 * Most recent fix from the location listener, null until one arrives or after the tracked
	 * provider is disabled; createPhoto copies its coordinates.
	 */
	protected Location mLastLocation;
	/**
	 * File name given to the native camera by launchNativeCamera; protected so a subclass can
	 * build the photo from the same name when the capture returns.
	 */
	protected String mPhotoTitle;
	/**
	 * Album id given to every new photo; clearCache compares it with "default" to decide whether
	 * the album cache must be reset too.
	 */
	private String mDefaultAlbumId;
	private boolean mSaveLocally = false;
	private boolean mPromptForCaption = false;
	private boolean mPromptForAlbum = false;
	private int mAlbumSort = 0;
	private LocationManager mLocationManager;
	/**
	 * Provider chosen by beginLocationTracking, null when none was enabled; onProviderDisabled
	 * compares against it.
	 */
	private String mBestLocationProvider;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUseNativeCamera = SettingsManager.getInstance().getCameraUseNativeApp(this);
		mDefaultAlbumId = SettingsManager.getInstance().getDefaultAlbumId(this);
		mSaveLocally = SettingsManager.getInstance().getCameraSaveLocally(this);
		mPromptForCaption = SettingsManager.getInstance().getPromptForDescriptionOnCameraUpload(this);
		mPromptForAlbum = SettingsManager.getInstance().getCameraPromptForAlbum(this);
		mAlbumSort = SettingsManager.getInstance().getAlbumSort(this);
		// May be null; both location methods check for that before use.
		mLocationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
	}

	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only request code 301, the album editor opened by addAlbum, is handled here;
		// CameraLauncher forwards that code to this method.
		switch(requestCode) {
		case 301: // new album created for the photo
			if(resultCode == RESULT_OK) {
				String authToken = data.getStringExtra("authToken");
				WebAlbum album = (WebAlbum)data.getSerializableExtra("album");
				// The editor returns the array addAlbum put under photos; only its first element,
				// the single photo being posted, is used.
				Object[] photos = (Object[])data.getSerializableExtra("photos");
				GenericPhoto photo = (GenericPhoto)photos[0];
				photo.setAlbumId(album.getId());
				invokeUploadService(authToken, photo);
				if(mUseNativeCamera) {
					launchNativeCamera();
				}
				// Reset regardless of the default album id, because a new album now exists and the
				// cached list no longer includes it.
				WebAlbumManager.getInstance().reset();
			}
			break;
		}
		
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Location is tracked only while the activity is in the foreground; onPause removes the
		// listener.
		beginLocationTracking();
	}

	@Override
	protected void onPause() {
		super.onPause();
		endLocationTracking();
	}
	
	private void clearCache() {
		// clear photo cache
		WebPhotoManager.getInstance().reset();
		
		// clear web album cache; we only need to reset the cache
		// if this is the "default" album; otherwise, we don't
		// care as this album is arbitrarily selected by the user.
		if (mDefaultAlbumId.equals("default")) {
			WebAlbumManager.getInstance().reset();
		}

		
	}

	
	/**
	 * Takes a fresh name from SettingsManager each time and records it in mPhotoTitle so the
	 * handler for request code 502 can build the photo from the file the camera wrote.
	 */
	protected void launchNativeCamera() {
		mPhotoTitle = SettingsManager.getLocalPhotoName();
		File file = new File(SettingsManager.getLocalPhotoDirectory() + mPhotoTitle);
		Uri outputFileUri = Uri.fromFile(file);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		startActivityForResult(intent, 502);
	}

	protected GenericPhoto createPhoto() {
		GenericPhoto photo = createPhoto(SettingsManager.getLocalPhotoName());
		return photo;
	}
	
	/**
	 * Builds a photo in the default album titled with fileName, adding coordinates when a fix
	 * exists. If the photo reports size 0, the size is read from the file at its local path;
	 * File.length gives 0 for a missing file, so the size then stays 0.
	 */
	protected GenericPhoto createPhoto(String fileName) {
		GenericPhoto photo = new GenericPhoto(mDefaultAlbumId);
		photo.setTitle(fileName);
		if(mLastLocation != null) {
			photo.setLocation(mLastLocation.getLatitude(), mLastLocation.getLongitude());
		}
		if(photo.getFileSize() == 0) {
			photo.setFileSize(new File(photo.getLocalPath()).length());
		}
		return photo;
	}

	/**
	 * Start of the upload chain: the token from the callback is carried through promptForCaption
	 * and loadTargetAlbumList to the upload service.
	 */
	protected void beginPostPicture(final GenericPhoto photo) {
		AuthenticationManager.getInstance().getAuthToken(this, new AuthenticationCallback() {				
			@Override
			public void onAuthenticationResult(AuthenticationResult result) {
				promptForCaption(result.authToken, photo);
			}
		});
	}

	/**
	 * With captions off this goes straight to album selection. Cancel uploads nothing, but still
	 * hands the photo to the media store scanner and relaunches the native camera.
	 */
	private void promptForCaption(final String authToken, final GenericPhoto photo) {
		if(mPromptForCaption) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.title_photo_caption_prompt));
			final EditText input = new EditText(this);
			input.setHint(getString(R.string.title_photo_caption_hint));
			alert.setView(input);
			alert.setPositiveButton(getString(R.string.upload), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					photo.setDescription(input.getText().toString());
					loadTargetAlbumList(authToken, photo);
				}
			});
			alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					updateMediaStore(photo);
					if(mUseNativeCamera) {
						launchNativeCamera();
					}					
				}
			});
			alert.show();
		}
		else {
			loadTargetAlbumList(authToken, photo);
		}
	}

	/**
	 * With album prompting off, the photo uploads to its current album id. Otherwise albums are
	 * fetched asynchronously; on success a placeholder titled with the bracketed new-album string
	 * goes to index 0, and on a null result or null item list an error alert is shown and nothing
	 * is uploaded.
	 */
	private void loadTargetAlbumList(final String authToken, final GenericPhoto photo) {
		if(mPromptForAlbum) {
			WebAlbumManager.getInstance().getAlbums(this, mAlbumSort, null, new WebAlbumCallback() {
				@Override
				public void onWebAlbumResult(final WebAlbumResult result) {
					if(result != null && result.items != null) {
						WebAlbum newAlbum = new WebAlbum();
						newAlbum.setTitle("[" + getString(R.string.title_new_web_album) + "]");
						// Copies the fetched items before inserting, so the placeholder is added
						// to the copy only.
						ArrayList<WebAlbum> items  = new ArrayList<WebAlbum>(result.items);
						items.add(0, newAlbum);
						result.items = items;
						promptForTargetAlbum(authToken, photo, result);
					}
					else {
						Alert.show(CameraBase.this, R.string.msg_error, R.string.msg_web_failure);
					}
				}
			});
		}
		else {
			invokeUploadService(authToken, photo);
			if(mUseNativeCamera) {
				launchNativeCamera();
			}
		}
	}
	
	/**
	 * Dialog indices line up with result.items because names is built from it in the same order,
	 * placeholder first. Choosing an album with a null id opens the album editor; any other choice
	 * becomes the photo's target and is uploaded. Dismissing the dialog without choosing uploads
	 * nothing.
	 */
	private void promptForTargetAlbum(final String authToken, final GenericPhoto photo, final WebAlbumResult result) {
		ArrayList<CharSequence> names = new ArrayList<CharSequence>();		
		for(WebAlbum album : result.items) {
			names.add(album.getTitle());
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(CameraBase.this);
		builder.setTitle(R.string.title_upload_to);
		builder.setItems(names.toArray(new CharSequence[names.size()]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				WebAlbum target = result.items.get(which);
				if(target.getId() == null) {
					addAlbum(photo);
				}
				else {
					photo.setAlbumId(target.getId());
					invokeUploadService(authToken, photo);
					if(mUseNativeCamera) {
						launchNativeCamera();
					}
				}
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(mUseNativeCamera) {
					launchNativeCamera();
				}				
			}
		});
		builder.create().show();
	}
	
	
	/**
	 * The photo travels as a one-element array under photos; onActivityResult reads it back under
	 * code 301 and uploads it into the created album.
	 */
	private void addAlbum(GenericPhoto photo) {
		Intent i = new Intent(this, WebAlbumEditor.class);
		i.putExtra("photos", new GenericPhoto[]{photo});
		i.setAction(Intent.ACTION_INSERT);
		startActivityForResult(i, 301);
	}
	
	/**
	 * Invokes (starts) the PhotoUploadService; this service is responsible
	 * for uploading the selected photo to the web service.
	 * @param authToken - The token to authorize against the web service.
	 * @param photo - The photo to upload.
	 */
	private void invokeUploadService(String authToken, GenericPhoto photo) {
		
		// Clear our cached data before starting the upload.  This avoids stale data in the UI.
		clearCache();

		Intent intent = PhotoUploadService.createIntent(this, authToken, photo, mSaveLocally);
		startService(intent);
	}
	
	
	/**
	 * Updates the Android media store with a photo.
	 * @param photo - The photo to scan.
	 */
	private void updateMediaStore(GenericPhoto photo){
		MediaStoreManager.getInstance(this).scan(photo);
	}
	
	/**
	 * Re-registers from scratch: any earlier registration is removed first, and nothing is
	 * registered when the upload-location setting is off. Fine accuracy without altitude is
	 * requested from enabled providers only; with none enabled the provider becomes null and no
	 * updates are requested.
	 */
	protected void beginLocationTracking() {
		if(mLocationManager != null) {
			if (mBestLocationProvider != null) {
				endLocationTracking();
			}
			if(getUploadCurrentLocation()) {
				Criteria crit = new Criteria();
				crit.setAccuracy(Criteria.ACCURACY_FINE);
				crit.setAltitudeRequired(false);
				mBestLocationProvider = mLocationManager.getBestProvider(crit, true);
				if(mBestLocationProvider != null) {
					// Asks for updates spaced at least 10000 ms and 100 m apart.
					mLocationManager.requestLocationUpdates(mBestLocationProvider, 10000, 100, this);
				}
			}
		}
	}
	
	private void endLocationTracking() {
		if(mLocationManager != null) {
			// if the location manager is null, there's nothing to unregister for
			mLocationManager.removeUpdates(this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		mLastLocation = location;
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Only the provider in use matters; its stale fix is dropped so later photos carry no
		// location rather than an old one.
		if(provider.equals(mBestLocationProvider)) {
			endLocationTracking();
			mLastLocation = null;
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		// Enabling a provider and a status change both rerun provider selection, which may switch
		// to a different provider.
		beginLocationTracking();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		beginLocationTracking();
	}
	
	/**
	 * Reads the setting again instead of using the value cached in onCreate.
	 */
	protected boolean getAlwaysSaveLocally() {
		return SettingsManager.getInstance().getCameraSaveLocally(this);
	}

	private boolean getUploadCurrentLocation() {
		return SettingsManager.getInstance().getCameraUploadLocation(this);
	}	

}
