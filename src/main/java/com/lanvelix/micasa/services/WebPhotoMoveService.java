/*
 * Moves queued web photos to other albums with the current account, draining the shared move queue
 * one item at a time under a move notification. Each photo is first refreshed and its album id is
 * copied into the move info as the source; then the move is sent. Both calls log failures and
 * continue, and a data change is announced once the queue is empty.
 */
package com.lanvelix.micasa.services;

import android.content.Intent;
import android.util.Log;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.managers.WebPhotoMoveQueue;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.WebPhoto;
import com.lanvelix.micasa.models.WebPhotoMoveInfo;
import com.lanvelix.micasa.net.PhotoMoveProxy;
import com.lanvelix.micasa.net.PhotoRefreshProxy;

public class WebPhotoMoveService extends GenericService {
    public WebPhotoMoveService() {
		super("WebPhotoMoveService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		showNotification(NOTIFICATION_PHOTO_MOVE,
                R.drawable.ic_stat_move,
		        R.string.msg_web_photo_move_progress,
				R.string.msg_web_photo_move_progress, null);
				
		PicasaAccount account = SettingsManager.getCurrentAccount(getApplicationContext());
		WebPhotoMoveQueue queue = WebPhotoMoveQueue.getInstance();
		WebPhotoMoveInfo info;
		
		while ((info = queue.pop()) != null) {
			try {
				WebPhoto photo = info.getPhoto();
				// The source album id is read only after this refresh call, so it comes from the
				// refreshed photo.
				PhotoRefreshProxy.refresh(account, photo);
				info.setSourceAlbumId(photo.getAlbumId());
			} catch (Exception e) {
				Log.e(this.getClass().getName(), e.toString());
			}
			
			// A separate try: if the refresh fails, the move is still tried with whatever source
			// album id the info already held.
			try {
			    PhotoMoveProxy.move(account, info);
			} catch (Exception e) {
				Log.e(this.getClass().getName(), e.toString());
			}
		}
		
		// Sent once for the whole queue, even when moves failed.
		notifyDataChange("com.lanvelix.micasa.ACTION_WEB_DATA_CHANGE");
	}

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the notification posted at the start of onHandleIntent.
        if (getNotificationManager() != null) {
            getNotificationManager().cancel(NOTIFICATION_PHOTO_MOVE);
        }
    }
}
