/*
 * Starts the automatic photo and video upload services, but only those that are not already
 * running. It scans the running services with ActivityManager and compares class names with
 * PhotoUploadService and VideoUploadService. Each missing service is then started with
 * REQUEST_TYPE set to UploadService.UPLOAD_AUTO. Every start has its own try block, so a failure
 * to start one service does not stop the other, and an outer catch logs any remaining error.
 */
package com.lanvelix.micasa.services;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class UploadLauncherService extends IntentService {

	public UploadLauncherService() {
		super("UploadLauncherService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(UploadLauncherService.class.getName(), "onHandleIntent");
		
		try {
			boolean photoUploadRunning = false;
			boolean videoUploadRunning = false;
			
			// Check which upload services are already running
			ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE); 
			// Integer.MAX_VALUE sets no cap on the list, so a running upload service cannot be
			// missed because of a limit on its length.
			List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
			
			for (int i = 0; i < services.size(); ++i) {
				ActivityManager.RunningServiceInfo service = services.get(i);
				
				ComponentName cn = service.service;				
				if (cn.getClassName().equals(PhotoUploadService.class.getName())) {
					photoUploadRunning = true;
					Log.d(getClass().getName(), "Photo upload in progress");
				} else if (cn.getClassName().equals(VideoUploadService.class.getName())) {
					videoUploadRunning = true;
					Log.d(getClass().getName(), "Video upload in progress");					
				}
			}
			
			if (!photoUploadRunning) {
				Log.d(getClass().getName(), "Launching PhotoUploadService...");
				try {
					Intent screenIntent = new Intent(this, PhotoUploadService.class).putExtra(GenericService.REQUEST_TYPE, UploadService.UPLOAD_AUTO);
					startService(screenIntent);			
				} catch (Exception e) {
					Log.e(getClass().getName(), e.toString());
				}
			}
			
			if (!videoUploadRunning) {
				Log.d(getClass().getName(), "Launching VideoUploadService...");
				try {
					Intent videoIntent = new Intent(this, VideoUploadService.class).putExtra(GenericService.REQUEST_TYPE, UploadService.UPLOAD_AUTO);
					startService(videoIntent);			
				} catch (Exception e) {
					Log.e(getClass().getName(), e.toString());
				}
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), e.toString());
		}
	}
}
