/*
 * Uploads device videos through a shared upload queue, either by scanning the media store for new
 * videos (auto request) or by draining whatever the queue already holds (manual request).
 * onHandleIntent checks the video upload setting and the stored account, then routes to
 * checkConnectivity and autoUpload or to manualUpload. Both paths hold the WiFi lock, pop queue
 * items one at a time and send each through putVideo's single, lazily built proxy. The proxy
 * reports bytes back through updateProgress, which feeds the queue's counters, refreshes the
 * notification title with a percentage and cancels the proxy once the queue is marked cancelled.
 */
package com.lanvelix.micasa.services;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.util.Log;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.db.LocalVideoHelper;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.managers.VideoUploadQueue;
import com.lanvelix.micasa.models.LocalMedia;
import com.lanvelix.micasa.models.LocalMediaUploadInfo;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.net.GenericProxy;
import com.lanvelix.micasa.net.MediaUploadProxy;
import com.lanvelix.micasa.ui.activities.VideoUploadQueueRenderer;

import java.util.ArrayList;

public class VideoUploadService extends UploadService
		implements GenericProxy.ProgressReceiver {
	/**
	 * Number of attempts per item in manualUpload, counting the first one; with 1, an item that
	 * throws is logged as given up after a single try.
	 */
	private static final int MAX_RETRIES = 1;

	/**
	 * Last percentage shown in the notification; -1 means none yet, so showNotification leaves the
	 * percentage off the title.
	 */
	private int mProgress = -1;
	/**
	 * Set in onHandleIntent; authIfNeeded and putVideo rely on it being set before either upload
	 * path runs.
	 */
	private PicasaAccount mUser;
	private MediaUploadProxy mUploadProxy;

	public VideoUploadService() {
		super("VideoUploadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			int request = intent.getIntExtra("requestType", -1);
			// Clears the percentage left over from a previous intent, so the first notification of
			// this run shows none.
			mProgress = -1;
			// Only auto requests check the video upload setting; a manual request goes ahead even
			// when it is off.
			if (request == UPLOAD_AUTO && !SettingsManager.getScanUploadVideo(getApplicationContext())) {
			    Log.d(this.getClass().getName(), "Video upload not enabled.");
			} else {
    			mUser = SettingsManager.getCurrentAccount(getApplicationContext());
    			// A missing account or a missing token both stop here with an error notification;
    			// any other request type falls through the switch and does nothing.
    			if (mUser == null || mUser.getAuthToken() == null) {
    				showAuthenticationError();
    			} else {
    				switch (request) {
    				case UPLOAD_AUTO:
    					checkConnectivity();
    					break;
    				case UPLOAD_MANY:
    					manualUpload();
    					break;
    				}
    			}
			}
		} catch (Exception e) {
			Log.e(this.getClass().getName(), e.toString());
		}
	}
	
	private void checkConnectivity() {
		Log.d(this.getClass().getName(), "Auto upload: start");
		
		try {
    		// Any exception thrown by these checks is only logged, and the scan then goes ahead as
    		// if the network were usable.
    		if (!isNetworkAvailable()) {
    			Log.d(this.getClass().getName(), "Auto upload: no internet, exiting.");
    			return;
    		} else if (SettingsManager.getScanUploadWiFi(this) && !isWiFiOn()) {
    			showNoWiFiNotification();
    			Log.d(this.getClass().getName(), "Auto upload: no WiFi, exiting.");
    			return;
    		}			
		} catch (Exception e) {
			Log.e(this.getClass().getName(), e.toString());
		}
		
		try {
			// Show scanning notification
			showScanNotification();
			
			// Check if there are new videos to process
			autoUpload();
		} catch (Exception e) {
		  Log.e(this.getClass().getName(), e.toString());
		}
		
		Log.d(this.getClass().getName(), "Auto upload: end");
	}

	private void autoUpload() {
		VideoUploadQueue queue = VideoUploadQueue.getInstance();

		acquireWiFiLock();

		try {
			// Populate upload queue
			int MAX_BATCH_SIZE = SettingsManager.getScanUploadInterval(getApplicationContext()) * 1;
			long startTime = SettingsManager.getPhotoScannerStartTime(getApplicationContext());
			// Lists only videos taken at or after the scanner start time whose media store id is
			// above the last id saved.
			ArrayList<LocalMedia> videos = listNotAutoUploaded(getApplicationContext(), startTime, MAX_BATCH_SIZE);
			if (videos.size() > 0) {
				String defaultAlbumId = SettingsManager.getDefaultAlbumId(getApplicationContext());
				for (LocalMedia photo : videos) {
					queue.push(new LocalMediaUploadInfo(photo, defaultAlbumId));
				}
			} else {
				Log.d(this.getClass().getName(), "No new videos found");
				// The finally block still runs on this early return, releasing the WiFi lock and
				// cleaning the queue.
				return;
			}

			showUploadNotification();

			// Perform uploads
			LocalMediaUploadInfo info;
			while ((info = queue.pop()) != null) {
				// Transferred bytes are counted per item, so the notification percentage starts
				// again from zero for each video.
				queue.resetTransferredBytes();

				// Checked before every item, since a long batch can outlast the account's expiry.
				authIfNeeded();

				LocalMedia photo = info.getMedia();
				if (photo != null) {
					Log.d(this.getClass().getName(), "Uploading video: " + photo.getMediaStoreId());

					try {
					    putVideo(info);
						Log.d(this.getClass().getName(), "Uploaded video: " + photo.getMediaStoreId());
					}
					catch (Exception e) {
						Log.e(this.getClass().getName(), e.toString());
					}

					// Saved after each attempt, whether it failed or not, so the next scan starts
					// after this video and does not list it again.
					SettingsManager.setVideoScannerLastId(getApplicationContext(), photo.getMediaStoreId());
				}
			}

			// Skipped if any step above throws, because the catch returns before reaching it.
			clearCache();
		} catch (Exception e) {
			Log.e(this.getClass().getName(), e.toString());
			return;
		} finally {
		    releaseWiFiLock();
		    queue.clean();
		}
	}

	private void manualUpload() {
		showUploadNotification();

		int retries;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		VideoUploadQueue queue = VideoUploadQueue.getInstance();
        LocalMediaUploadInfo info;

        acquireWiFiLock();

		// Perform uploads
		try {
			// This path does not scan; it only uploads items already in the queue.
			while ((info = queue.pop()) != null) {
				authIfNeeded();

				retries = 0;
				while (retries < MAX_RETRIES) {
					queue.resetTransferredBytes();
					try {
			            // Connectivity is checked before each attempt rather than once for the
			            // whole queue.
			            NetworkInfo netInfo = cm.getActiveNetworkInfo();
				        if (netInfo != null && netInfo.isConnected()) {
							putVideo(info);
							break;
						} else {
							Log.d(this.getClass().getName(), "uploading videos: no internet connection - exiting queue");
							// Setting retries to the limit ends the attempt loop for this item
							// only; the outer loop then pops the next item and checks the network
							// again.
							retries = MAX_RETRIES;
							continue;
				        }
					} catch (Exception e) {
						Log.e(this.getClass().getName(), e.toString());
						String photoId;
						// Items without a media store entry are logged by their source file
						// instead of an id.
						if (info.getMedia() == null) {
					 	    photoId = info.getSourceFile().toString();
				        } else {
					 	    photoId = Integer.toString(info.getMedia().getMediaStoreId());
				        }
						// With MAX_RETRIES at 1, the first failure makes retries 1, the test 1 < 1
						// fails and the item is given up.
						if (++retries < MAX_RETRIES) {
							Log.d(this.getClass().getName(), "uploadMany: Retrying (" + retries + ") to upload video " + photoId);
						} else {
							Log.d(this.getClass().getName(), "uploadMany: Giving up on video " + photoId);
						}
					}
				}
			}

		} catch (Exception e) {
			Log.e(this.getClass().getName(), e.toString());
			return;
		} finally {
		    releaseWiFiLock();
		    queue.clean();
		}
		
		clearCache();
	}


	private void putVideo(LocalMediaUploadInfo info) throws Exception {
        Log.d(this.getClass().getName(), "Starting video upload");
		// One proxy is kept for the life of the service, so updateProgress can cancel the upload
		// that is running.
		if (mUploadProxy == null)
			mUploadProxy = new MediaUploadProxy(this);

		mUploadProxy.upload(mUser, info);
		
		Log.d(this.getClass().getName(), "Ending video upload");
	}

	private ArrayList<LocalMedia> listNotAutoUploaded(Context context, long startTime, int limit) {
               
		// With start time 1000 and last id 42, the args are "1000" and "42", filling the two
		// placeholders in order, so only rows with id 43 or higher qualify.
		long videoReadpos = SettingsManager.getVideoScannerLastId(getApplicationContext());
		String[] selectionArgs = new String[] {
			Long.toString(startTime),
			Long.toString(videoReadpos)
		};
		
		ArrayList<LocalMedia> videos = LocalVideoHelper.list(context, 
				MediaStore.Video.Media.DATE_TAKEN + " >= ? AND " + MediaStore.Video.Media._ID + " > ? ",
				selectionArgs, limit, MediaStore.Video.Media._ID);
		return videos;
	}
	
	private void showUploadNotification() {
		showNotification(R.drawable.stat_notify_upload, R.string.title_upload_progress, R.string.msg_video_upload_progress);
	}
	
	private void showScanNotification() {
		showNotification(R.drawable.stat_notify_sync, R.string.title_scan_progress, R.string.msg_scan_progress);
	}

	private void showNoWiFiNotification() {
		showNotification(R.drawable.stat_notify_sync, R.string.title_scan_no_wifi, R.string.msg_scan_no_wifi);
	}
	
	private void showNotification(int icon, int title, int content) {
		String strTitle = getString(title);
		String strContent = getString(content);
		
		// With mProgress at 37 the title becomes "Title (37%)"; the starting -1 and any value
		// above 100 leave the title plain.
		if (mProgress >= 0 && mProgress <= 100) {
			strTitle += String.format(" (%s%%)", mProgress);
		}
		
		// The notification id is the id onDestroy cancels.
		showNotification(NOTIFICATION_VIDEO_UPLOAD, icon, strTitle, strContent, VideoUploadQueueRenderer.class);
	}
	
	@Override
	public void updateProgress(long bytes) {
	    VideoUploadQueue queue = VideoUploadQueue.getInstance();
	    
	    queue.addTransferredBytes(bytes);
	    
	    // The notification is reposted only when the whole percentage changes, not on every chunk
	    // of bytes.
	    int progress = queue.getProgressPercent();
	    if (progress != mProgress) {
	        mProgress = progress;
	        showUploadNotification();
	    }

	    // Cancellation is noticed only here, so it takes effect at the next progress callback of
	    // the running upload.
	    if (queue.isCancelled() && mUploadProxy != null) {
			mUploadProxy.cancel();
		}
	}


	private void authIfNeeded() {
		if (mUser.isExpired()) {
			authenticate();
		}
	}

	private void clearCache() {
	}

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels the id that showNotification posts under, so the progress notification does not
        // outlive the service.
        if (getNotificationManager() != null) {
            getNotificationManager().cancel(NOTIFICATION_VIDEO_UPLOAD);
        }
    }
}
