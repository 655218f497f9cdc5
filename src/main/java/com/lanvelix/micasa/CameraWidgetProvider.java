/*
 * Handles home-screen widget update broadcasts by passing each widget id to CameraWidgetService,
 * one call per id, so an empty id array does nothing.
 */
package com.lanvelix.micasa;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.lanvelix.micasa.services.CameraWidgetService;

/**
 * Home-screen camera widget: its service builds each widget's views.
 */
public class CameraWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			CameraWidgetService.invoke(context, appWidgetId);
		}
	}
}
