/*
 * On each alarm broadcast, starts the photo upload service and then the video upload service, each
 * with request type UPLOAD_AUTO in the REQUEST_TYPE extra. Each start has its own try block, so a
 * failure to start the photo service does not stop the video service from being started.
 * Exceptions are only logged and are never rethrown to the broadcast framework.
 */
package com.lanvelix.micasa.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanvelix.micasa.services.GenericService;
import com.lanvelix.micasa.services.PhotoUploadService;
import com.lanvelix.micasa.services.UploadService;
import com.lanvelix.micasa.services.VideoUploadService;

/**
 * Receiver for local file scan alarm.
 */
public class FileScanAlarmReceiver extends BroadcastReceiver {


    /**
     * Start the photo and video upload services.
     * @param context Context instance
     * @param intent Intent instance
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(getClass().getName(), "onReceive:start");

        try {
            Intent i = new Intent(context, PhotoUploadService.class);
            // UPLOAD_AUTO marks this as an alarm-driven run, as opposed to a request made directly
            // by the user.
            i.putExtra(GenericService.REQUEST_TYPE, UploadService.UPLOAD_AUTO);
            context.startService(i);
            Log.d(getClass().getName(), "Launched photo uploader");
        }
        catch(Exception e) {
            Log.e(getClass().getName(), e.toString());
        }

        try {
            Intent i = new Intent(context, VideoUploadService.class);
            i.putExtra(GenericService.REQUEST_TYPE, UploadService.UPLOAD_AUTO);
            context.startService(i);
            Log.d(getClass().getName(), "Video uploader will exit if not enabled");
        }
        catch(Exception e){
            Log.e(getClass().getName(), e.toString());
        }

        Log.d(getClass().getName(), "onReceive:end");

    }

}
