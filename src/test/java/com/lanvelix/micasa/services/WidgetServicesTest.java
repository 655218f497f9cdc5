/*
 * Checks that the launcher and camera home-screen widgets, once updated, send taps to the expected
 * activities, and that the camera shortcut activity returns a complete shortcut. Each test creates
 * a widget, takes the service intent its provider started, and runs that service's handler
 * directly so the widget views are filled in. It then clicks buttons through tap.
 */
package com.lanvelix.micasa.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.lanvelix.micasa.CameraWidgetProvider;
import com.lanvelix.micasa.LauncherWidgetProvider;
import com.lanvelix.micasa.R;
import com.lanvelix.micasa.ui.CameraShortcut;
import com.lanvelix.micasa.ui.activities.CameraLauncher;
import com.lanvelix.micasa.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Home-screen widgets, built by their services, and the camera shortcut.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetServicesTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager mWidgets = shadowOf(AppWidgetManager.getInstance(mApp));

	@Test
	public void launcherWidgetButtonsOpenTheirDrawerEntries() throws Exception {
		int id = mWidgets.createWidget(LauncherWidgetProvider.class, R.layout.widget_launcher);
		// The provider's update runs in its service.
		Intent update = shadowOf(mApp).getNextStartedService();
		// onHandleIntent runs on the test thread with the exact intent the provider sent, so the
		// views are built before getViewFor reads them.
		Robolectric.buildService(LauncherWidgetService.class, update).create().get().onHandleIntent(update);
		View widget = mWidgets.getViewFor(id);
		// buttons and labels are paired by index: the button at i must open the entry whose label
		// id is at i, so both arrays need the same length and order.
		int[] buttons = { R.id.btn_online_albums, R.id.btn_local_photos, R.id.btn_local_videos, R.id.btn_contacts };
		int[] labels = { R.string.menu_web_albums, R.string.menu_local_photos, R.string.menu_local_videos, R.string.menu_contacts };
		for (int i = 0; i < buttons.length; i++) {
			Intent opened = tap(widget, buttons[i]);
			assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
			// The action is STARTUP_OPTION, a dot, then the label's resource id as a decimal
			// number, the same form MainActivityTest.start builds.
			assertEquals(MainActivity.STARTUP_OPTION + "." + labels[i], opened.getAction());
		}
	}

	@Test
	public void cameraWidgetAndShortcutOpenTheCamera() throws Exception {
		int id = mWidgets.createWidget(CameraWidgetProvider.class, R.layout.camera_widget);
		Intent update = shadowOf(mApp).getNextStartedService();
		Robolectric.buildService(CameraWidgetService.class, update).create().get().onHandleIntent(update);
		View widget = mWidgets.getViewFor(id);
		assertEquals(CameraLauncher.class.getName(), tap(widget, R.id.btn_camera).getComponent().getClassName());

		// setup takes the shortcut activity through create, start and resume, and by then it must
		// already have set its result.
		Activity shortcut = Robolectric.buildActivity(CameraShortcut.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(shortcut).getResultCode());
		Intent result = shadowOf(shortcut).getResultIntent();
		Intent launch = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(CameraLauncher.class.getName(), launch.getComponent().getClassName());
		assertEquals(mApp.getString(R.string.title_shortcut_camera), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(mApp.getResources().getResourceName(R.drawable.ic_picasa_camera), icon.resourceName);
	}

	/** A tap on the widget's button; returns the activity intent it sends. */
	private Intent tap(View widget, int button) {
		widget.findViewById(button).performClick();
		// Takes the next started activity off the shadow's queue, so each click's intent is read
		// once; a click that started nothing yields null, and the caller's getComponent then
		// fails.
		return shadowOf(mApp).getNextStartedActivity();
	}
}
