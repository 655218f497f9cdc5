/*
 * Keeps one repeating wakeup alarm that broadcasts to FileScanAlarmReceiver, in step with the
 * setting for uploading photos from other apps. A single shared instance records in mEnabled
 * whether it scheduled the alarm, and checkStatus compares that flag with the setting to call
 * enable or disable. The flag lives only in memory, so it starts as false in a new process.
 */
package com.lanvelix.micasa.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.lanvelix.micasa.receivers.FileScanAlarmReceiver;

public class LocalPhotoScanManager {
    private static LocalPhotoScanManager mInstance = null;
    private boolean mEnabled = false;
    
    private LocalPhotoScanManager() {
        
    }
    
    public static LocalPhotoScanManager getInstance() {
        if(mInstance == null) {
            mInstance = new LocalPhotoScanManager();
            
        }
        
        return mInstance;
    }
    
    /**
     * Built the same way in enable and disable, so cancel matches the alarm that enable scheduled
     * and a second enable replaces it.
     */
    private PendingIntent getPendingIntent(Context context) {
	    Intent i = new Intent(context, FileScanAlarmReceiver.class);
	    PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
	    
	    return pi;
    }
    
    public void enable(Context context, int interval) { 
	    AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    
	    PendingIntent pi = getPendingIntent(context);
	    // The first enable fires after 20 seconds. A later call while enabled waits a full
	    // interval, so 30 minutes gives 30*60*1000 = 1,800,000 ms. The repeat period always uses
	    // the interval.
	    long triggerAtTime = SystemClock.elapsedRealtime() + (mEnabled ? interval*60*1000: 20*1000);

	    mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
	                     triggerAtTime, interval * 60 * 1000, pi);
	    
	    mEnabled = true;
    }
    
    public void enable(Context context) 
    {   
    	int interval = SettingsManager.getScanUploadInterval(context); 	
    	enable(context, interval);
    }

    public void disable(Context context) {
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
   
        PendingIntent pi = getPendingIntent(context);
        mgr.cancel(pi);
        
        mEnabled = false;
    }
    
    public void checkStatus(Context context)
    {
		boolean isAutoUpload = SettingsManager.getUploadPhotosFromOtherApps(context);
		
		if(isAutoUpload) {
			if(!mEnabled) {
				enable(context);
			}
		}
		else if (mEnabled) {
			disable(context);
		}    	
    }

}
