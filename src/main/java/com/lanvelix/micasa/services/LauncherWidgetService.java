/*
 * Fills launcher widgets with four buttons, each opening MainActivity with an action that names
 * the screen to show. onHandleIntent reads the widget id extra: 0 refreshes every widget placed
 * for LauncherWidgetProvider, and any other value refreshes just that widget. createViews inflates
 * the layout, attaches the click intents through setOnClickIntents and pushes the views to
 * AppWidgetManager. invoke is the static entry point that starts the service for a given widget
 * id.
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

import com.lanvelix.micasa.LauncherWidgetProvider;
import com.lanvelix.micasa.R;
import com.lanvelix.micasa.ui.activities.MainActivity;

/**
 * Populate launcher appwidget views.
 */
public class LauncherWidgetService extends IntentService {


    public LauncherWidgetService() {
        super("LauncherWidgetService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        // A missing extra gives 0, the same value as AppWidgetManager.INVALID_APPWIDGET_ID, and
        // this is handled as "all widgets".
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        Log.d(getClass().getName(), "onHandleIntent, widgetId=" + widgetId);

        if(widgetId == 0) {

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            ComponentName thisWidget =
                    new ComponentName(this, LauncherWidgetProvider.class.getName());
            for(int id : appWidgetManager.getAppWidgetIds(thisWidget)) {
                createViews(id);
            }

        }
        else {
            createViews(widgetId);
        }

    }


    private RemoteViews createViews(int widgetId) {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // The layout is loaded under a package name fixed in the code.
        RemoteViews views = new RemoteViews("com.lanvelix.micasa", R.layout.widget_launcher);
        setOnClickIntents(views, widgetId);
        appWidgetManager.updateAppWidget(widgetId, views);
        
        return views;
    }


    private void setOnClickIntents(RemoteViews views, int widgetId) {

        setOnClickIntent(views, widgetId, R.id.btn_online_albums, R.string.menu_web_albums);
        setOnClickIntent(views, widgetId, R.id.btn_local_photos, R.string.menu_local_photos);
        setOnClickIntent(views, widgetId, R.id.btn_local_videos, R.string.menu_local_videos);
        setOnClickIntent(views, widgetId, R.id.btn_contacts, R.string.menu_contacts);
    }


    private void setOnClickIntent(RemoteViews views, int widgetId, int viewId, int tag) {

        Intent newIntent = new Intent(this, MainActivity.class);
        newIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The action ends with the label's resource id as a number, for example tag 42 gives
        // "com.lanvelix.micasa.startup.42". Differing actions keep each button's PendingIntent
        // distinct, because extras alone do not make PendingIntents differ.
        newIntent.setAction("com.lanvelix.micasa.startup." + tag);

        // keep the launched activity out of the history stack and the recents list
        newIntent.setFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
        );
        // Using the widget id as the request code keeps the intents of different widgets apart.
        // With flags 0, an existing matching PendingIntent is returned as it is, with its original
        // extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, widgetId, newIntent, 0);
        views.setOnClickPendingIntent(viewId, pendingIntent);
    }


    /**
     * Pass 0 as the widget id to refresh every widget of this provider.
     */
    public static void invoke(Context context, int widgetId) {
        Intent intent = new Intent(context, LauncherWidgetService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        context.startService(intent);
    }


}
