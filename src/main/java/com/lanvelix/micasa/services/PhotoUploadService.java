/*
 * Uploads local photos to the current account. UPLOAD_MANY drains the PhotoUploadQueue as callers
 * filled it and retries each item up to three times. UPLOAD_AUTO first checks the network and the
 * WiFi-only setting. It then lists photos taken since the scanner start time that have no picasa
 * id, skipping folders listed by AutoUploadFolderHelper, and queues them for the default album
 * with a single attempt each. putImage optionally resizes to a temp file, uploads through
 * MediaUploadProxy and handles instant photos, after which the callers store the returned picasa
 * id. Proxy progress feeds updateProgress, which updates the notification and honours queue
 * cancellation.
 */
package com.lanvelix.micasa.services;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.lanvelix.imaging.Resizer;
import com.lanvelix.micasa.R;
import com.lanvelix.micasa.db.AutoUploadFolderHelper;
import com.lanvelix.micasa.db.LocalPhotoHelper;
import com.lanvelix.micasa.managers.PhotoUploadQueue;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.managers.ThumbnailCache;
import com.lanvelix.micasa.models.InstantPhoto;
import com.lanvelix.micasa.models.LocalMedia;
import com.lanvelix.micasa.models.LocalMediaUploadInfo;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.net.GenericProxy;
import com.lanvelix.micasa.net.MediaUploadProxy;
import com.lanvelix.micasa.ui.activities.PhotoUploadQueueRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class PhotoUploadService extends UploadService implements
        GenericProxy.ProgressReceiver {

    /**
     * Attempts per item in manualUpload only. autoUpload tries each photo once per run.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * Last percentage shown in the notification title. -1 means none, and it is reset for every
     * intent.
     */
    private int mProgress = -1;
    private MediaUploadProxy mUploadProxy;
    /**
     * Read at the start of each intent. authIfNeeded re-authenticates before each item once the
     * account reports it is expired.
     */
    private PicasaAccount mUser;
    /**
     * Decides what happens to an uploaded unrestricted InstantPhoto: when true the file is
     * registered through scanFile, when false it is deleted.
     */
    private boolean mSaveLocally;

    /**
     * Resize settings, filled by readResizeSettings before each drain. mPhotoSize is a count in
     * mPhotoSizeUnit.
     */
    private boolean mPhotoResize = false;
    private long mPhotoSize = 1024;
    private String mPhotoSizeUnit;

    public PhotoUploadService() {
        super("PhotoUploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            mUser = SettingsManager
                    .getCurrentAccount(getApplicationContext());
            mSaveLocally = SettingsManager
                    .getCameraSaveLocally(getApplicationContext());

            // Without an account or token, an auth error is shown and the method returns before
            // any queue is touched.
            if (mUser == null || mUser.getAuthToken() == null) {
                showAuthenticationError();
                return;
            }

            int requestType = intent.getIntExtra("requestType", -1);
            mProgress = -1;

            switch (requestType) {
            case UPLOAD_MANY:
                manualUpload();
                break;
            case UPLOAD_AUTO:
                checkConnectivity();
                break;

            }

        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());
        }

    }

    /**
     * Gate for auto upload. An exception thrown during the network or WiFi checks is only logged,
     * and the scan and upload still run.
     */
    private void checkConnectivity() {
        Log.d(getClass().getName(), "Auto upload: start");
        try {
            if (!isNetworkAvailable()) {
                Log.d(getClass().getName(),
                        "Auto upload: no internet, exiting.");
                return;
            }

            // When WiFi-only scanning is set and WiFi is off, a notification explains why nothing
            // was uploaded.
            if (SettingsManager.getScanUploadWiFi(this) && !isWiFiOn()) {
                showNoWiFiNotification();
                Log.d(getClass().getName(), "Auto upload: no WiFi, exiting.");
                return;
            }

        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());
        }

        try {
            showScanNotification();
            autoUpload();

        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());
        }
        Log.d(getClass().getName(), "Auto upload: end");

    }

    private void autoUpload() {
        PhotoUploadQueue queue = PhotoUploadQueue.getInstance();
        acquireWiFiLock();
        try {
            // Caps the batch at ten times the scan interval setting. An interval of 6 allows at
            // most 60 photos per run.
            int MAX_BATCH_SIZE = SettingsManager
                    .getScanUploadInterval(getApplicationContext()) * 10;
            long startTime = SettingsManager
                    .getPhotoScannerStartTime(getApplicationContext());
            ArrayList<LocalMedia> data = listNotAutoUploaded(
                    getApplicationContext(), startTime, MAX_BATCH_SIZE);
            // An empty list only logs. No upload notification is shown and nothing is queued.
            if (data.size() > 0) {
                String targetAlbumId = SettingsManager.getDefaultAlbumId(getApplicationContext());
                for (LocalMedia photo : data) {
                    queue.push(new LocalMediaUploadInfo(photo, targetAlbumId));
                }

                showUploadNotification();
                LocalMediaUploadInfo photo = null;
                readResizeSettings();
                // Each photo gets one attempt. On failure this loop writes no picasa id for it,
                // and the loop goes on.
                while ((photo = queue.pop()) != null) {
                    queue.resetTransferredBytes();
                    // Checked before every item, so a long batch can renew an expired login
                    // partway through.
                    authIfNeeded();
                    LocalMedia media = photo.getMedia();
                    if (media == null)
                        continue;

                    Log.d(getClass().getName(),
                            "Uploading photo: " + media.getMediaStoreId());
                    try {
                        putImage(photo);

                        // Stores the id taken from the media after upload. This takes the photo
                        // out of the "picasa_id IS NULL" selection on later scans.
                        LocalPhotoHelper.updatePicasaId(getApplicationContext(),
                                media.getMediaStoreId(), media.getPicasaId());
                        Log.d(getClass().getName(),
                                "Uploaded photo: " + media.getMediaStoreId());

                    } catch (Exception e) {
                        Log.e(getClass().getName(), e.toString());
                    }
                }
                clearCache();

            } else {
                Log.d(getClass().getName(), "No new photos found");
            }

        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());

        } finally {
            releaseWiFiLock();
            queue.clean();
        }

    }

    /**
     * Drains the queue as callers filled it, with up to MAX_RETRIES attempts per item. A
     * data-change broadcast follows when the loop finishes without an escaping exception.
     */
    private void manualUpload() {
        showUploadNotification();
        ConnectivityManager connection = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        PhotoUploadQueue queue = PhotoUploadQueue.getInstance();
        acquireWiFiLock();
        try {
            LocalMediaUploadInfo photo = null;
            readResizeSettings();
            while ((photo = queue.pop()) != null) {
                authIfNeeded();
                int retry = 0;
                while (retry < MAX_RETRIES) {
                    queue.resetTransferredBytes();
                    try {
                        NetworkInfo netInfo = connection
                                .getActiveNetworkInfo();
                        // Offline: items without LocalMedia that are not restricted are passed to
                        // scanFile. The break leaves only the retry loop, so each following item
                        // hits this check too.
                        if (netInfo == null || !netInfo.isConnected()) {
                            if (photo.getMedia() == null
                                    && !photo.isRestricted()) {
                                registerPhoto(photo);
                            }
                            Log.d(getClass().getName(),
                                    "uploading photos: no internet connection - exiting queue");
                            break;
                        }
                        putImage(photo);
                        if (photo.getMedia() != null) {
                            // A separate try means a database failure here is logged without
                            // counting as a failed upload, so the photo is not uploaded again.
                            try {
                                LocalMedia media = photo.getMedia();

                                LocalPhotoHelper.updatePicasaId(
                                        getApplicationContext(),
                                        media.getMediaStoreId(),
                                        media.getPicasaId());
                            } catch (Exception e) {
                                Log.e(getClass().getName(), e.toString());
                            }
                        }
                        break;

                    } catch (Exception e) {
                        Log.e(getClass().getName(), e.toString());
                        String photoId;
                        // Label for the logs: the source file path for items without LocalMedia,
                        // otherwise the MediaStore id.
                        if (photo.getMedia() == null)
                            photoId = photo.getSourceFile().toString();
                        else
                            photoId = Integer
                                    .toString(photo.getMedia().getMediaStoreId());

                        if (retry < MAX_RETRIES - 1) {
                            Log.d(getClass().getName(),
                                    "uploadMany: Retrying (" + (retry + 1)
                                            + ") to upload photo " + photoId);
                        } else {
                            Log.d(getClass().getName(),
                                    "uploadMany: Giving up on photo " + photoId);
                            // After the final attempt fails, items without LocalMedia that are not
                            // restricted get the same scanFile handling as in the offline case.
                            if (photo.getMedia() == null
                                    && !photo.isRestricted()) {
                                registerPhoto(photo);
                            }
                        }
                    }
                    retry++;
                }
            }
            clearCache();
            notifyDataChange("com.lanvelix.micasa.ACTION_WEB_DATA_CHANGE");

        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());

        } finally {
            releaseWiFiLock();
            queue.clean();
        }

    }

    /**
     * Uploads the resized copy when resizing is on and removes that copy after a successful
     * upload; the photo's own file is its source again afterwards.
     */
    private void putImage(LocalMediaUploadInfo photo) throws Exception {
        // The resized copy lives at getResizePath, which is keyed by MediaStore id. Deleting it is
        // skipped when the upload throws, because the exception leaves the method first.
        Log.d(getClass().getName(), "Starting photo upload");
        File source = photo.getSourceFile();
        if (mPhotoResize)
            resizePhoto(photo);

        if (mUploadProxy == null) {
            mUploadProxy = new MediaUploadProxy(this);
        }
        try {
            mUploadProxy.upload(mUser, photo);
        } finally {
            photo.setSourceFile(source);
        }
        if (mPhotoResize)
            getResizePath(photo).delete();

        // Only unrestricted InstantPhoto items reach this branch. Their file is either registered
        // through scanFile or deleted, depending on mSaveLocally.
        if (InstantPhoto.class.isInstance(photo) && !photo.isRestricted()) {
            if (mSaveLocally) {
                registerPhoto(photo);
            } else {
                photo.getSourceFile().delete();
            }
        }
        Log.d(getClass().getName(), "Ending photo upload");
    }

    private void registerPhoto(LocalMediaUploadInfo photo) {
        PhotoUploadQueue.getInstance().scanFile(getApplicationContext(), photo);
    }

    /**
     * Queries up to MAX_BATCH_SIZE rows taken at or after startTime with no picasa id, passing
     * "_id" as the last argument. It then drops rows whose parent folder is in the
     * AutoUploadFolderHelper list and marks each dropped row "-1", so the NULL check stops
     * matching them. The returned list can therefore be shorter than the cap. If filtering throws,
     * the partly filtered list is returned.
     */
    public static ArrayList<LocalMedia> listNotAutoUploaded(Context context,
            long startTime, int MAX_BATCH_SIZE) {
        String selection = "datetaken >= ? AND picasa_id IS NULL";
        String[] selectionArgs = new String[] { Long.toString(startTime) };
        ArrayList<LocalMedia> data = LocalPhotoHelper.list(context, selection,
                selectionArgs, MAX_BATCH_SIZE, "_id");

        try {
            AutoUploadFolderHelper autoUploadFolderHelper = new AutoUploadFolderHelper(
                    context);
            HashSet<String> folders = autoUploadFolderHelper.list();
            LocalMedia photo;
            File path;
            // Walking backwards means removing index i never shifts the indexes still to be
            // visited.
            for (int i = data.size() - 1; i >= 0; i--) {
                photo = data.get(i);
                path = new File(photo.getLocalPath());
                // Compares the exact parent path. "/storage/Pictures/Trip/a.jpg" matches
                // "/storage/Pictures/Trip" but not "/storage/Pictures", so subfolders are not
                // covered.
                if (folders.contains(path.getParent())) {
                    data.remove(i);

                    // mark photos from excluded folders so later scans skip them
                    LocalPhotoHelper.updatePicasaId(context,
                            photo.getMediaStoreId(), "-1");
                }
            }

        } catch (Exception e) {
            Log.e(LocalPhotoHelper.class.getName(), e.toString());
        }
        return data;
    }

    private void showUploadNotification() {
        showNotification(R.drawable.stat_notify_upload,
                R.string.title_upload_progress, R.string.msg_upload_progress);
    }

    private void showScanNotification() {
        showNotification(R.drawable.stat_notify_sync,
                R.string.title_scan_progress, R.string.msg_scan_progress);
    }

    private void showNoWiFiNotification() {
        showNotification(R.drawable.stat_notify_sync,
                R.string.title_scan_no_wifi, R.string.msg_scan_no_wifi);
    }

    private void showNotification(int icon, int titleId, int msgId) {
        String title = getString(titleId);
        String msg = getString(msgId);
        // Values from 0 to 100 add a suffix. A progress of 75 gives "<title> (75%)".
        if (mProgress >= 0 && mProgress <= 100) {
            String temp = String.format(" (%s%%)", mProgress);
            title += temp;
        }
        // The id has to match the id cancelled in onDestroy.
        showNotification(NOTIFICATION_PHOTO_UPLOAD, icon, title, msg,
                PhotoUploadQueueRenderer.class);
    }

    @Override
    public void updateProgress(long progress) {
        PhotoUploadQueue queue = PhotoUploadQueue.getInstance();
        queue.addTransferredBytes(progress);

        int perc = queue.getProgressPercent();

        if (perc != mProgress) {
            mProgress = perc;
            showUploadNotification();
        }

        if (queue.isCancelled() && mUploadProxy != null) {
            mUploadProxy.cancel();
        }
    }

    private void authIfNeeded() {
        if (mUser.isExpired()) {
            authenticate();
        }
    }

    @Override
    public void onDestroy() {
        // Removes the upload notification when the service stops.
        super.onDestroy();
        if (getNotificationManager() != null) {
            getNotificationManager().cancel(NOTIFICATION_PHOTO_UPLOAD);
        }
    }

    /**
     * Parses "size[:unit]". "1600:px" gives 1600 and "px", and "800" gives 800 with the default
     * "px". A non-numeric size makes parseLong throw before any item is popped, and the caller's
     * catch ends the run.
     */
    private void readResizeSettings() {
        mPhotoResize = SettingsManager.getPhotoUploadResize(this);
        String[] settings = SettingsManager.getPhotoUploadSize(this)
                .split(":");
        mPhotoSize = Long.parseLong(settings[0]);
        mPhotoSizeUnit = settings.length == 2 ? settings[1] : "px";
    }

    private File getResizePath(LocalMediaUploadInfo photo) {
        return SettingsManager.getTempPath(
                this, photo.getMediaStoreId());
    }

    private void resizePhoto(LocalMediaUploadInfo photo) {
        // Prefers the MediaStore file path and falls back to the item's source file when it has no
        // LocalMedia.
        File source = photo.getMedia() == null ? null : new File(photo.getMedia().getLocalPath());
        if(source == null) source = photo.getSourceFile();
        File target = getResizePath(photo);
        File result = source;
        Resizer resizer = new Resizer();
        try {
            // If scaleDown writes no file or throws, the original is uploaded. On OutOfMemoryError
            // the thumbnail cache is emptied to free memory and the original is used as well.
            resizer.scaleDown(source, target, mPhotoSize, mPhotoSizeUnit);
            if (target.exists()) {
                result = target;
                // Updates the recorded size to the resized file's length, so the upload reports
                // the bytes actually sent.
                photo.setFileSize(result.length());
            } else {
                result = source;
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());

        } catch (OutOfMemoryError err) {
            ThumbnailCache.evictAll();
            Log.e(getClass().getName(), err.toString());
        }

        photo.setSourceFile(result);
    }

    private void clearCache() {
    }
}
