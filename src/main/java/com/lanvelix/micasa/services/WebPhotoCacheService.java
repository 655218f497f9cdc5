/*
 * Downloads thumbnails and full-size images of the photos in the albums passed in the intent.
 * onHandleIntent reads the account, both sizes and the matching cache directories into fields.
 * listPhotos then loads each album's photo list, from the proxy's cache when it returns one and
 * from the network otherwise, and pushes it onto a shared queue. cachePhotos pops photos one at a
 * time, writes each image to a file named by the photo's id and refreshes a progress notification,
 * and the queue's cancel flag is checked per album and per photo.
 */
package com.lanvelix.micasa.services;

import android.content.Intent;
import android.util.Log;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.managers.WebPhotoCacheQueue;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.Size;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.models.WebPhoto;
import com.lanvelix.micasa.models.WebPhotoList;
import com.lanvelix.micasa.net.AlbumPhotoListProxy;
import com.lanvelix.micasa.net.PhotoListProxy;
import com.lanvelix.micasa.tasks.WebImageLoadTask;
import com.lanvelix.micasa.ui.activities.WebPhotoCacheRenderer;

import java.io.File;
import java.util.ArrayList;

public class WebPhotoCacheService extends GenericService {
	public static final String ALBUMS = "albums";
	
	/**
	 * These fields are filled at the start of every intent, and the helper methods read them, so
	 * they must run after onHandleIntent sets them.
	 */
	private PicasaAccount mAccount;
	private File mPhotoCachePath;
	private File mThumbnailCachePath;
	private Size mPhotoSize;
	private Size mThumbnailSize;
	
	public WebPhotoCacheService() {
		super("WebPhotoCacheService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		showProgress();
		
		mAccount = SettingsManager.getCurrentAccount(this);
		
		mPhotoSize = SettingsManager.getPhotoSize(this);

		mThumbnailSize = SettingsManager.getThumbnailSize(this);
		
		mThumbnailCachePath = SettingsManager.getMediaCachePath(this, mAccount, true, mThumbnailSize);
		mPhotoCachePath = SettingsManager.getMediaCachePath(this, mAccount, true, mPhotoSize);
		
		@SuppressWarnings("unchecked")
		ArrayList<WebAlbum> albums = (ArrayList<WebAlbum>)intent.getSerializableExtra(ALBUMS);
		listPhotos(albums);
	}

	private void listPhotos(ArrayList<WebAlbum> albums) {
		WebPhotoCacheQueue queue = WebPhotoCacheQueue.getInstance();
		queue.push(new ArrayList<WebPhoto>());
		for (WebAlbum a : albums) {
			// Returning here also skips cachePhotos and the queue.clean at its end.
			if (queue.isCancelled())
				return;
			
			PhotoListProxy proxy = getPhotoProxy(a, mAccount);
			WebPhotoList photos = proxy.loadFromCache();
			// A null result from the cache means the list is fetched; a failed fetch is logged and
			// that album is skipped.
			if (photos == null) {
				try {
					authenticateIfNeeded();
					photos = proxy.load(mAccount, 2, null);
				} catch (Exception e) {
					Log.e(this.getClass().getName(), e.toString());
				}
			}
			
			if (photos != null) {
				queue.push(photos);
			}
		}
		
		cachePhotos();
	}
	
	private void cachePhotos() {
		WebPhotoCacheQueue queue = WebPhotoCacheQueue.getInstance();
		WebPhoto photo;
		WebImageLoadTask task = new WebImageLoadTask();
		File target;
		WebPhoto.LoadInfo info;
		
		while ((photo = queue.pop()) != null) {
			if (queue.isCancelled()) {
				return;
			}
			
			authenticateIfNeeded();

			// The thumbnail and the full-size image have separate try blocks, so a failure on one
			// still lets the other download.
			try {
				target = new File(mThumbnailCachePath, photo.getPicasaId());
				info = photo.getThumbnailLoadInfo(mThumbnailSize, target);
				task.getImage(info);
			} catch (Exception e) {
				Log.e(this.getClass().getName(), e.toString());
			}
			
			try {
				target = new File(mPhotoCachePath, photo.getPicasaId());
				info = photo.getPhotoLoadInfo(mPhotoSize, target);
				task.getImage(info);
			} catch (Exception e) {
				Log.e(this.getClass().getName(), e.toString());
			}
				
			showProgress();
		}
		
		// Reached only when the queue runs dry; a cancel returns earlier and leaves the queue as
		// it is.
		queue.clean();
	}
	
	private PhotoListProxy getPhotoProxy(WebAlbum album, PicasaAccount account) {
		File metaCacheFile = SettingsManager.getAlbumCacheFile(this, account, album, true);
		PhotoListProxy.LoadInfo info = new PhotoListProxy.LoadInfo(mPhotoSize, mThumbnailSize);
		AlbumPhotoListProxy proxy = new AlbumPhotoListProxy(info, album);
		// Each album gets its own metadata cache file from the settings.
		proxy.getLoadInfo().setCachePath(metaCacheFile);
		return proxy;
	}
	
	private void showProgress() {
		String title = getString(R.string.msg_web_photo_cache_progress);
		String content = title;

		WebPhotoCacheQueue queue = WebPhotoCacheQueue.getInstance();
		// The percentage is added only once some progress is recorded; the content line keeps the
		// plain message.
		if (queue.getProgress() > 0) {
			title += String.format(" (%s%%)", queue.getProgressPercent());
		}
		
		showNotification(NOTIFICATION_PHOTO_CACHE,
				R.drawable.stat_notify_download, title, content, WebPhotoCacheRenderer.class);
	}

	private void authenticateIfNeeded() {
		if (mAccount.isExpired()) {
			authenticate();
		}
	}

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (getNotificationManager() != null) {
            getNotificationManager().cancel(NOTIFICATION_PHOTO_CACHE);
        }
    }
}
