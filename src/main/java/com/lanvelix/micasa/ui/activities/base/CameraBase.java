/*
 * Runs a loop of capturing a photo, asking for a caption, asking for an album and uploading, and
 * keeps a recent location to stamp on each photo. Subclasses call readSettings and then
 * initialize, which makes the folder and the first InstantPhoto in mPhoto. When the native camera
 * returns OK, onPhotoTaken leads through promptForCaption and promptForAlbum to onPhotoComplete.
 * That method queues the photo, starts the upload service, prepares the next photo and, in native
 * mode, relaunches the camera. Location comes first from the providers' last known fix in
 * onCreate, then from updates received between onResume and onPause.
 */
package com.lanvelix.micasa.ui.activities.base;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.EditText;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.PhotoUploadQueue;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.InstantPhoto;
import com.lanvelix.micasa.services.PhotoUploadService;
import com.lanvelix.micasa.services.UploadService;
import com.lanvelix.micasa.ui.activities.DialogContainer;

import java.io.File;
import java.util.List;

public class CameraBase extends Activity implements LocationListener {

    /**
     * Request codes given to startActivityForResult and dispatched in onActivityResult; any result
     * for REQUEST_EMBEDDED_CAMERA just finishes this activity.
     */
    protected final static int REQUEST_NATIVE_CAMERA = 2;
    protected final static int REQUEST_EMBEDDED_CAMERA = 3;

    // Request code and dialog action id for picking the target album
    private final static int SELECT_TARGET_ALBUM = 41;

    /**
     * Folder where each new photo file is created; it is null until readSettings runs.
     */
    protected File mTargetPath;
    /**
     * The photo in progress; prepareNewPhoto replaces it after each completion or cancel, and the
     * dialogs and results always act on the current one.
     */
    protected InstantPhoto mPhoto;

    /**
     * Flags loaded in readSettings; they stay false until then.
     */
    protected boolean mUseNativeCamera = false;
    protected boolean mPromptForCaption = false;
    protected boolean mPromptForAlbum = false;

    /**
     * Becomes the target album of every new photo, unless the album picker later sets another id.
     */
    private String mDefaultAlbumId;
    /**
     * Coordinates applied to photos; null means no location is set, and onProviderDisabled resets
     * it to null.
     */
    protected Location mLastLocation;
    /**
     * Assigned only in readSettings; the tracking methods return at once while it is null.
     */
    private LocationManager mLocationManager;
    /**
     * Provider currently registered for updates; onProviderDisabled compares against it.
     */
    private String mBestLocationProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Seeds a location before any update arrives; readLastLocation gets its own
        // LocationManager because readSettings has not set mLocationManager yet.
        readLastLocation();
    }

    /**
     * Must run before initialize and before tracking can start, since it sets mTargetPath and
     * mLocationManager.
     */
    protected void readSettings() {

        mUseNativeCamera = SettingsManager.getCameraUseNativeApp(this);
        mDefaultAlbumId = SettingsManager.getDefaultAlbumId(this);
        mPromptForCaption = SettingsManager.getPromptForDescriptionOnCameraUpload(this);
        mPromptForAlbum = SettingsManager.getCameraPromptForAlbum(this);
        mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        mTargetPath = new File(SettingsManager.getLocalPhotoDirectory());
    }

    protected void initialize() {
        // mkdirs returns false both when the folder already exists and when creation fails, so the
        // warning covers both cases and setup continues.
        boolean pathCreated = mTargetPath.mkdirs();
        if (!pathCreated) {
            Log.w(getClass().getName(), "Path cannot be created or already exists.");
        }

        prepareNewPhoto();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            // OK stores the chosen album id and completes the photo; any other result replaces the
            // photo with a fresh one without uploading it, then relaunches the native camera if it
            // is in use.
            case SELECT_TARGET_ALBUM:
                if (resultCode == RESULT_OK) {
                    String albumId = data.getStringExtra("targetAlbumId");
                    mPhoto.setTargetAlbumId(albumId);
                    onPhotoComplete();
                } else {
                    prepareNewPhoto();
                    if (mUseNativeCamera) launchNativeCamera();
                }
                break;

            case REQUEST_EMBEDDED_CAMERA:
                finish();
                break;


            // The native camera writes to the EXTRA_OUTPUT file, so OK starts the caption step;
            // any other result finishes the activity.
            case REQUEST_NATIVE_CAMERA:
                if (resultCode == RESULT_OK) {
                    onPhotoTaken();
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Updates are wanted only while in the foreground; onPause removes them.
        beginLocationTracking();
    }

    @Override
    protected void onPause() {
        super.onPause();
        endLocationTracking();
    }

    /**
     * Entry to the caption, album and upload chain; it is protected so subclasses can start the
     * chain after their own capture.
     */
    protected void onPhotoTaken() {
        promptForCaption();
    }

    /**
     * The current mPhoto must be queued before prepareNewPhoto replaces it; relaunching the camera
     * lets the user take the next shot.
     */
    private void onPhotoComplete() {
        uploadPhoto();
        prepareNewPhoto();
        if (mUseNativeCamera) launchNativeCamera();
    }

    private void onPhotoCancelled() {

        // Cancelling deletes the captured file; a failed delete is only logged and the loop goes
        // on.
        boolean success = mPhoto.getSourceFile().delete();
        if(!success) {
            Log.w(getClass().getName(), "Failed to remove cancelled photo.");
        }

        prepareNewPhoto();
        if (mUseNativeCamera) launchNativeCamera();
    }

    protected void prepareNewPhoto() {
        // The name from settings is also the title; setPhotoLocation attaches whatever fix is
        // known at this moment.
        String fileName = SettingsManager.getLocalPhotoName();
        mPhoto = new InstantPhoto(new File(mTargetPath, fileName), mDefaultAlbumId);
        mPhoto.setTitle(fileName);
        setPhotoLocation();
    }

    private void setPhotoLocation() {
        if (mLastLocation != null) {
            mPhoto.setLocation(mLastLocation.getLatitude(), mLastLocation.getLongitude());
        }
    }

    protected void launchNativeCamera() {

        Uri targetUri = Uri.fromFile(mPhoto.getSourceFile());

        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, targetUri);

        startActivityForResult(intent, REQUEST_NATIVE_CAMERA);
    }

    private void promptForCaption() {

        // Upload stores the typed text as the description and moves to the album step; Cancel
        // deletes the photo. When the prompt is off, it goes straight to the album step.
        if(mPromptForCaption) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle(getString(R.string.title_photo_caption_prompt));
            final EditText input = new EditText(this);
            input.setHint(getString(R.string.title_photo_caption_hint));
            alert.setView(input);

            alert.setPositiveButton(getString(R.string.action_upload), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    mPhoto.setDescription(input.getText().toString());
                    promptForAlbum();
                }
            });

            alert.setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    onPhotoCancelled();
                }
            });

            alert.show();
        } else {
            promptForAlbum();
        }
    }

    /**
     * Either opens the picker, with completion going on in onActivityResult, or completes at once.
     */
    private void promptForAlbum() {
        if(mPromptForAlbum) {
            pickAlbum();
        } else {
            onPhotoComplete();
        }
    }

    private void uploadPhoto() {
        // Applies the location again so a fix that arrived while dialogs were open is used; when
        // mLastLocation is null, the coordinates set earlier stay.
        setPhotoLocation();
        PhotoUploadQueue queue = PhotoUploadQueue.getInstance();
        // Pushes the photo onto the shared queue, then starts the upload service with request type
        // UPLOAD_MANY.
        queue.push(mPhoto);

        Intent intent = new Intent(this, PhotoUploadService.class);
        intent.putExtra("requestType", UploadService.UPLOAD_MANY);
        startService(intent);
    }

    private boolean canReadLocation() {

        // Runtime checks exist only from API 23; below that the method returns true. Either the
        // fine or the coarse permission is enough.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                Log.d(getClass().getName(), "Location access denied");
                return false;
            }
        }

        return true;
    }

    protected void readLastLocation() {

        if(!canReadLocation()) {
            return;
        }

        try {
            LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            List<String> enabledProviders = locationManager.getProviders(true);

            Location bestLocation = null;
            // Take the first last known location found by iterating
            // through the enabled providers in reverse order of appearance
            for (int index = enabledProviders.size() - 1; index >= 0; index--) {
                // getProviders(true) lists only enabled providers; scanning from the last one to
                // the first, the loop stops at the first non-null fix.
                bestLocation = locationManager.getLastKnownLocation(enabledProviders.get(index));

                if (bestLocation != null) {
                    break;
                }
            }

            // Set only when no location is held yet, so an earlier fix is not overwritten by a
            // possibly older cached one.
            if (bestLocation != null && mLastLocation == null) {
                mLastLocation = bestLocation;
                Log.d(getClass().getName(), "Location: " + bestLocation);
            }
        } catch (SecurityException sex) {
            // Permission can still be refused at call time, so the SecurityException is logged
            // rather than thrown.
            Log.w(getClass().getName(), "Location access denied", sex);
        }
    }

    protected void beginLocationTracking() {

        if(mLocationManager == null) return;

        if(!canReadLocation()) {
            return;
        }

        try {
            // Repeated calls from onResume, onProviderEnabled and onStatusChanged first remove the
            // old registration, so the listener is not registered twice.
            if (mBestLocationProvider != null) {
                endLocationTracking();
            }

            // Tracking happens only when the user's camera location setting is on.
            if(getUploadCurrentLocation()) {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                criteria.setAltitudeRequired(false);

                // With enabledOnly true, the result is an enabled provider or null; on null no
                // updates are requested, though "ON" is still logged.
                mBestLocationProvider = mLocationManager.getBestProvider(criteria, true);

                if (mBestLocationProvider != null) {
                    // Updates arrive at most every 10000 ms and only after moving 20 metres.
                    mLocationManager.requestLocationUpdates(mBestLocationProvider, 10000, 20, this);
                }
                Log.d(getClass().getName(), "Location tracking ON");
            }
        } catch (SecurityException sex) {
            Log.w(getClass().getName(), "Location access denied", sex);
        }
    }

    private void endLocationTracking() {
        if(mLocationManager == null) return;

        if(!canReadLocation()) {
            return;
        }

        try {
            // removeUpdates(this) drops every registration of this listener.
            mLocationManager.removeUpdates(this);
            Log.d(getClass().getName(), "Location tracking OFF");
        } catch (SecurityException sex) {
            Log.w(getClass().getName(), "Location access denied", sex);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each update replaces the stored fix; prepareNewPhoto and uploadPhoto pick it up.
        mLastLocation = location;
        Log.d(getClass().getName(), "Location: " + location);
    }

    @Override
    public void onProviderDisabled(String s) {
        // Reacts only to the provider in use; clearing the location means photos prepared later
        // get none until tracking yields a new fix.
        if(s.equals(mBestLocationProvider)) {
            endLocationTracking();
            mLastLocation = null;
            Log.d(getClass().getName(), "Location provider disabled.");
        }
    }

    @Override
    public void onProviderEnabled(String s) {
        // Runs provider selection again, since a better provider may now be on.
        beginLocationTracking();
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        // A status change also re-selects the provider; beginLocationTracking removes the old
        // registration first.
        beginLocationTracking();
    }

    private boolean getUploadCurrentLocation() {
        return SettingsManager.getCameraUploadLocation(this);
    }

    /**
     * The dialog activity gets SELECT_TARGET_ALBUM as actionId, and its result returns a
     * "targetAlbumId" extra to onActivityResult.
     */
    private void pickAlbum() {

        Intent intent = new Intent(this, DialogContainer.class);
        intent.putExtra("actionId", SELECT_TARGET_ALBUM);
        intent.putExtra(DialogContainer.TITLE, getString(R.string.title_upload_to));

        startActivityForResult(intent, SELECT_TARGET_ALBUM);
    }

}
