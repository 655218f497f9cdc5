/*
 * Deletes the web photos held in the shared delete queue, one per pop, with the current account,
 * while a delete notification is shown. A failed delete is logged and the loop moves on to the
 * next item. Once the queue is empty, a data change is announced with the web data action string.
 */
package com.lanvelix.micasa.services;

import android.content.Intent;
import android.util.Log;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.managers.WebPhotoDeleteQueue;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.WebPhotoDeleteInfo;
import com.lanvelix.micasa.net.PhotoDeleteProxy;

public class WebPhotoDeleteService extends GenericService {
    public WebPhotoDeleteService() {
        super("WebPhotoDeleteService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The same string serves as title and content, and no activity class is passed for the
        // notification.
        showNotification(NOTIFICATION_PHOTO_DELETE,
                R.drawable.ic_stat_delete,
                R.string.msg_web_photo_delete_progress,
                R.string.msg_web_photo_delete_progress, null);

        PicasaAccount account = SettingsManager.getCurrentAccount(getApplicationContext());
        WebPhotoDeleteQueue queue = WebPhotoDeleteQueue.getInstance();
        WebPhotoDeleteInfo info;

        while ((info = queue.pop()) != null) {
            try {
                PhotoDeleteProxy.delete(account, info);
            } catch (Exception e) {
                Log.e(this.getClass().getName(), e.toString());
            }
        }

        // Sent even when every delete in the queue failed.
        notifyDataChange("com.lanvelix.micasa.ACTION_WEB_DATA_CHANGE");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the notification posted at the start of onHandleIntent.
        if (getNotificationManager() != null) {
            getNotificationManager().cancel(NOTIFICATION_PHOTO_DELETE);
        }
    }
}
