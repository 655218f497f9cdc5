/*
 * Rebuilds camera home-screen widgets in the background. A tap on each widget's camera button is
 * bound to the CameraLauncher activity. invoke starts this service for one widget id.
 * onHandleIntent updates only that widget, or every widget of CameraWidgetProvider when the id is
 * missing or invalid. For each widget, createViews inflates the layout, attaches the click intent
 * and pushes the views to AppWidgetManager.
 */
package com.lanvelix.micasa.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.lanvelix.micasa.CameraWidgetProvider;
import com.lanvelix.micasa.R;
import com.lanvelix.micasa.ui.activities.CameraLauncher;

public class CameraWidgetService extends IntentService {
	public CameraWidgetService() {
		super("CameraWidgetService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		
		Log.d(getClass().getName(), "onHandleIntent, widgetId=" + widgetId);
		
		// No specific widget requested: refresh all camera widgets
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			ComponentName name = new ComponentName(this, CameraWidgetProvider.class.getName());
			int[] ids = manager.getAppWidgetIds(name);
			 
			int count = ids.length;
			for (int i = 0; i < count; ++i)
				createViews(ids[i]);
		} else
			createViews(widgetId);
	}
	
	private RemoteViews createViews(int widgetId) {
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		
		// The package name passed here must match the package that owns R.layout.camera_widget, or
		// the home screen cannot inflate the layout.
		RemoteViews views = new RemoteViews("com.lanvelix.micasa", R.layout.camera_widget);

		setOnClickIntents(views, widgetId);

		manager.updateAppWidget(widgetId, views);
		
		return views;
	}
		
	private void setOnClickIntents(RemoteViews views, int widgetId) {
		setOnClickIntent(views, widgetId, R.id.btn_camera, CameraLauncher.class);
	}
	
	private void setOnClickIntent(RemoteViews views, int widgetId, int resourceId, Class<?> tokenClass) {
		Intent intent = new Intent(this, tokenClass);
		
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// This flag is needed because the activity is started from a widget, outside of any
		// existing activity task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// The widget id is used as the request code, so each widget gets its own PendingIntent.
		// Without it, the system would treat the intents as equal, since they differ only in
		// extras, and one widget's intent would replace another's.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, widgetId, intent, 0);
		
		views.setOnClickPendingIntent(resourceId, pendingIntent);
	}

	/**
	 * Passing AppWidgetManager.INVALID_APPWIDGET_ID makes the service refresh all camera widgets.
	 */
	public static void invoke(Context context, int appWidgetId) {
		Log.d(CameraWidgetService.class.getName(), "invoke, widgetId=" + appWidgetId);
		Intent intent = new Intent(context, CameraWidgetService.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		context.startService(intent);
	}
}
