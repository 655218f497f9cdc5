/*
 * Handles home-screen widget update broadcasts by passing each widget id to LauncherWidgetService,
 * one call per id, so an empty id array does nothing.
 */
package com.lanvelix.micasa;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.lanvelix.micasa.services.LauncherWidgetService;

/**
 * Home-screen launcher widget: its service builds each widget's views.
 */
public class LauncherWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			LauncherWidgetService.invoke(context, appWidgetId);
		}
	}
}
