/*
 * Rebuilds thumbnails for local media queued in the MediaRescanQueue singleton. For each popped
 * item it deletes the stored thumbnail and requests it again, closing what getThumbnail returns.
 * It broadcasts a local data change once the queue is empty. A rescan notification stays up while
 * the queue drains and is removed in onDestroy.
 */
package com.lanvelix.micasa.services;

import android.content.Intent;
import android.util.Log;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.db.LocalPhotoHelper;
import com.lanvelix.micasa.managers.MediaRescanQueue;
import com.lanvelix.micasa.models.LocalMedia;

public class MediaRescanService extends GenericService {

    public MediaRescanService() {
        super("MediaRescanService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        showNotification(NOTIFICATION_MEDIA_RESCAN, R.drawable.ic_stat_rescan,
                R.string.action_rescan, R.string.action_rescan, null);
        MediaRescanQueue queue = MediaRescanQueue.getInstance();
        LocalMedia media;
        while ((media = queue.pop()) != null) {
            try {
                // A failure on one item is logged, and the loop moves on to the next item.
                LocalPhotoHelper.deleteThumbnail(getApplicationContext(),
                        media.getMediaStoreId());
                LocalPhotoHelper.getThumbnail(getApplicationContext(),
                        media.getMediaStoreId()).close();
            } catch (Exception e) {
                Log.e(getClass().getName(), e.toString());
            }
        }
        // Sent once after the whole queue is drained, not once per item.
        notifyDataChange("com.lanvelix.micasa.ACTION_LOCAL_DATA_CHANGE");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getNotificationManager() != null) {
            // Must match the id used in onHandleIntent.
            getNotificationManager().cancel(NOTIFICATION_MEDIA_RESCAN);
        }
    }

}
