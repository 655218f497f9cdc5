package com.lanvelix.micasa.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanvelix.micasa.managers.LocalPhotoScanManager;

/**
 * Receives the device boot event and calls LocalPhotoScanManager.checkStatus() method.
 */
public class BootReceiver extends BroadcastReceiver {

    /**
     * Call LocalPhotoScanManager.checkStatus().
     * @param context Context instance
     * @param intent Intent instance
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Any exception is logged and swallowed, so a failing status check cannot crash the boot
        // broadcast.
        try {
            LocalPhotoScanManager.getInstance().checkStatus(context);
        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());
        }

    }

}
