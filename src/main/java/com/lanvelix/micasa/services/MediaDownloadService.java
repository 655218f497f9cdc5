/*
 * Runs photo downloads in a background intent service. A DOWNLOAD_ALBUM intent loads the album's
 * photo list, pushes each photo into the shared MediaDownloadQueue singleton and then drains it.
 * DOWNLOAD_PHOTOS drains whatever is already queued. Each item is written under the configured
 * download folder and then passed to the queue for media scanning. The download proxy reports
 * bytes back through updateProgress, which feeds the queue's counters, refreshes the progress
 * notification and cancels the proxy once the queue is cancelled. A WiFi lock is held around the
 * work, and the queue is cleaned when a drain ends.
 */
package com.lanvelix.micasa.services;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.MediaDownloadQueue;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.Size;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.models.WebPhoto;
import com.lanvelix.micasa.models.WebPhotoDownloadInfo;
import com.lanvelix.micasa.models.WebPhotoList;
import com.lanvelix.micasa.net.AlbumPhotoListProxy;
import com.lanvelix.micasa.net.GenericProxy;
import com.lanvelix.micasa.net.MediaDownloadProxy;
import com.lanvelix.micasa.net.PhotoListProxy;
import com.lanvelix.micasa.ui.activities.MediaDownloadQueueRenderer;

import java.io.File;

public class MediaDownloadService extends GenericService implements
        GenericProxy.ProgressReceiver {

    /**
     * Intent extra key for the serialized WebAlbum. onHandleIntent reads it on every request, but
     * only DOWNLOAD_ALBUM uses it.
     */
    public static final String ALBUM = "album";
    /**
     * Values of the "requestType" int extra. Any other value, including the default of -1 when the
     * extra is missing, makes onHandleIntent do nothing.
     */
    public static final int DOWNLOAD_PHOTOS = 1;
    public static final int DOWNLOAD_ALBUM = 2;
    /**
     * Matches any character other than word characters, hyphen, dot and whitespace. downloadMedia
     * swaps each match in the album title for '_', so "Trip: A/B" becomes "Trip_ A_B" and can
     * serve as a folder name.
     */
    private final static String REGEX_INVALID_FILE = "[^\\w\\d_\\-\\.\\s]";

    /**
     * Attempts per photo in downloadPhotos. After the third failed attempt the photo is dropped
     * and the next one is popped.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * Last percentage put into the notification title. -1 means no suffix is shown; it is reset
     * for every intent so a new run does not start with an old percentage.
     */
    private int mProgress = -1;
    /**
     * Created lazily on the first download and reused for later ones. updateProgress cancels it
     * while a transfer is running.
     */
    private MediaDownloadProxy mDownloadProxy;

    public MediaDownloadService() {
        super("MediaDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            WebAlbum album = (WebAlbum) intent.getSerializableExtra(ALBUM);
            int requestType = intent.getIntExtra("requestType", -1);
            // Clears the previous run's percentage before the first notification of this run is
            // built.
            mProgress = -1;
            switch (requestType) {
            case DOWNLOAD_PHOTOS:
                this.downloadPhotos();
                break;
            case DOWNLOAD_ALBUM:
                this.downloadAlbum(album);
                break;
            }

        } catch (Exception e) {
            // Errors are only logged, so a failed request ends without retrying or rescheduling.
            Log.e(getClass().getName(), e.toString());
        }
    }

    /**
     * Fills the queue from one album and then drains it through downloadPhotos. That is why each
     * photo carries the album title that becomes its subfolder.
     */
    private void downloadAlbum(WebAlbum album) {
        MediaDownloadQueue queue = MediaDownloadQueue.getInstance();
        acquireWiFiLock();
        try {
            PicasaAccount currentUser = SettingsManager
                    .getCurrentAccount(getApplicationContext());
            Size thumbSize = SettingsManager
                    .getThumbnailSize(getApplicationContext());
            Size photoSize = SettingsManager
                    .getPhotoSize(getApplicationContext());

            PhotoListProxy.LoadInfo loadInfo = new PhotoListProxy.LoadInfo(photoSize, thumbSize);

            AlbumPhotoListProxy albumListProxy = new AlbumPhotoListProxy(
                    loadInfo, album);

            // Loads the album's photo list with the account and the album's ETag. If this throws,
            // nothing is queued and no download starts.
            WebPhotoList data = albumListProxy.load(currentUser, 2,
                    album.getETag());
            for (WebPhoto photo : data) {
                WebPhotoDownloadInfo photoInfo = new WebPhotoDownloadInfo(
                        photo, album.getTitle());
                MediaDownloadQueue.getInstance().push(photoInfo);
            }
            // Drains the whole queue, so items queued before this album are downloaded in the same
            // run.
            downloadPhotos();

        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());

        } finally {
            releaseWiFiLock();
            queue.clean();
        }

    }

    /**
     * Pops photos until the queue is empty and gives each one up to MAX_RETRIES attempts. An
     * exception from downloadMedia sends control back into the retry loop.
     */
    private void downloadPhotos() {
        showDownloadNotification();
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        MediaDownloadQueue queue = MediaDownloadQueue.getInstance();
        acquireWiFiLock();
        try {
            File targetPath = new File(
                    SettingsManager
                            .getDownloadLocation(getApplicationContext()));
            boolean canWrite = true;
            if (!targetPath.exists()) {
                if (!targetPath.mkdirs()) {
                    canWrite = false;
                }
            }
            // If the folder is missing and cannot be created, the method returns before popping
            // anything. The finally block still releases the lock and cleans the queue.
            if (!canWrite) {
                Log.e(getClass().getName(),
                        "Cannot write to " + targetPath.toString());
                return;
            }
            WebPhotoDownloadInfo photo = null;
            while ((photo = queue.pop()) != null) {
                int retry = 0;
                while (retry < MAX_RETRIES) {
                    // Resets the queue's byte count before each attempt, so bytes from a failed
                    // attempt do not add to the next attempt's progress.
                    queue.resetTransferredBytes();
                    try {
                        NetworkInfo netInfo = connectivityManager
                                .getActiveNetworkInfo();
                        // This break leaves only the retry loop. The outer loop keeps popping, so
                        // every remaining item meets this check in turn and is skipped while
                        // offline.
                        if (netInfo == null || !netInfo.isConnected()) {
                            Log.d(getClass().getName(),
                                    "downloading photos: no internet connection - exiting queue");
                            break;
                        }
                        downloadMedia(photo, targetPath);
                        break;

                    } catch (Exception e) {
                        Log.e(getClass().getName(), e.toString());
                        // With three attempts, retry values 0 and 1 log "Retrying (1)" and
                        // "Retrying (2)", and retry 2 logs giving up.
                        if (retry < MAX_RETRIES - 1) {
                            Log.d(getClass().getName(),
                                    "downloadMany: Retrying (" + (retry + 1)
                                            + ") to download photo "
                                            + photo.getPhoto().getTitle());
                        } else {
                            Log.d(getClass().getName(),
                                    "downloadMany: Giving up on photo "
                                            + photo.getPhoto().getTitle());
                        }
                    }
                    retry++;
                }
            }

        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());
        } finally {
            releaseWiFiLock();
            queue.clean();
        }

    }

    /**
     * Builds the file name from the picasa id and adds the first standard extension unless the id
     * already ends with one. For example, id "123" with extensions {"jpg","jpeg"} gives "123.jpg",
     * while "123.jpeg" stays as it is. exts must hold at least one entry. Exceptions propagate to
     * the retry loop.
     */
    private void downloadMedia(WebPhotoDownloadInfo photo, File targetPath)
            throws Exception {
        Log.d(getClass().getName(), "Starting media download");

        if (mDownloadProxy == null) {
            mDownloadProxy = new MediaDownloadProxy(this);
        }

        WebPhoto webPhoto = photo.getPhoto();
        String albumName = photo.getAlbumName();
        if (albumName != null) {
            albumName = albumName.replaceAll(REGEX_INVALID_FILE, "_");
        }

        String fileName = webPhoto.getPicasaId();
        String[] exts = webPhoto.getStandardExtensions();

        boolean addExt = true;
        for (String ext : exts) {
            if (fileName.endsWith("." + ext)) {
                addExt = false;
                break;
            }
        }

        if (addExt) {
            fileName += "." + exts[0];
        }

        // Files go into a subfolder named after the sanitized album title, if there is one.
        photo.setTargetPath(new File(albumName != null ? new File(targetPath,
                albumName) : targetPath, fileName));
        // If the download throws, scanFile is skipped, so a failed file is not registered.
        mDownloadProxy.download(webPhoto, photo.getTargetPath());
        Log.d(getClass().getName(), "Ending media download, registering file");
        MediaDownloadQueue.getInstance().scanFile(getApplicationContext(),
                photo);

    }

    /**
     * Called once when a drain starts, and again from updateProgress whenever the whole percentage
     * changes.
     */
    private void showDownloadNotification() {
        showNotification(R.drawable.stat_notify_download,
                R.string.title_download_progress,
                R.string.msg_download_progress);
    }

    private void showNotification(int icon, int titleId, int msgId) {
        String title = getString(titleId);
        String msg = getString(msgId);
        // Only values from 0 to 100 are shown. A progress of 42 turns the title into "<title>
        // (42%)", and -1 leaves it bare.
        if (mProgress >= 0 && mProgress <= 100) {
            String temp = String.format(" (%s%%)", mProgress);
            title += temp;
        }
        // The id has to match the id cancelled in onDestroy.
        showNotification(NOTIFICATION_MEDIA_DOWNLOAD, icon, title, msg,
                MediaDownloadQueueRenderer.class);
    }

    /**
     * Progress callback from the download proxy. The notification is posted again only when the
     * integer percentage changes, which keeps updates to at most one per percent. The cancel flag
     * is checked on every callback.
     */
    @Override
    public void updateProgress(long progress) {
        MediaDownloadQueue queue = MediaDownloadQueue.getInstance();
        queue.addTransferredBytes(progress);

        int perc = queue.getProgressPercent();

        if (perc != mProgress) {
            mProgress = perc;
            showDownloadNotification();
        }

        if (queue.isCancelled() && mDownloadProxy != null) {
            mDownloadProxy.cancel();
        }

    }

    @Override
    public void onDestroy() {
        // Removes the progress notification once the service stops, so it does not stay after the
        // last download.
        super.onDestroy();
        if (getNotificationManager() != null) {
            getNotificationManager().cancel(NOTIFICATION_MEDIA_DOWNLOAD);
        }
    }

}
