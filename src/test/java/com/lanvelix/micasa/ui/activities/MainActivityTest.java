package com.lanvelix.micasa.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.testing.Device;
import com.lanvelix.micasa.testing.Host;
import com.lanvelix.micasa.testing.StandinServer;
import com.lanvelix.micasa.ui.fragments.ContactSelector;
import com.lanvelix.micasa.ui.fragments.LocalPhotoAlbumSelector;
import com.lanvelix.micasa.ui.fragments.LocalVideoAlbumSelector;
import com.lanvelix.micasa.ui.fragments.RecentOnlineSelector;
import com.lanvelix.micasa.ui.fragments.WebAlbumSelector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import standin.server.WebAlbumServer;

/**
 * Start and drawer: the entry MainActivity opens on, what each drawer entry opens, and how a
 * restored position and the startup action pick the entry.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();
	private WebAlbumServer mServer;

	@Before
	public void setUp() throws Exception {
		// The user's albums on the server: a special (Blogger) one, and Holiday below.
		StandinServer.album(mTemp.getRoot(), "me@example.com", "9001", "title=Blog\ntype=Blogger\n");
		// The server starts over the temporary folder once the Blog album is written there;
		// Holiday is added afterwards through the running server.
		mServer = StandinServer.start(mTemp.getRoot());
		Device.register();
		// A user who signed in before: the current account holds a fresh token.
		Host.signIn(RuntimeEnvironment.getApplication(), mServer, "me@example.com");
		mServer.addAlbum("me@example.com", "Holiday", "private");
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void opensOnWebAlbumsAndEachDrawerEntryOpensItsScreen() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits up to five real seconds for the Holiday title to be visible, which means the album
		// list has loaded; the default entry is row 0.
		assertTrue(Host.runUntil(() -> shows(activity.getWindow().getDecorView(), "Holiday"), Duration.ofSeconds(5)));
		assertEntry(activity, WebAlbumSelector.class, 0);

		assertEquals(LocalPhotoAlbumSelector.class, click(activity, 1).getClass());
		assertEquals(LocalVideoAlbumSelector.class, click(activity, 2).getClass());
		// Camera, Settings, Help and About start their activities and leave the highlight.
		click(activity, 3);
		// Camera is started for a result, and the check after it shows the highlight stays on the
		// last screen entry, row 2.
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(CameraLauncher.class.getName(), camera.intent.getComponent().getClassName());
		assertEntry(activity, LocalVideoAlbumSelector.class, 2);
		assertEquals(ContactSelector.class, click(activity, 4).getClass());
		assertEquals("Contacts", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals(RecentOnlineSelector.class, click(activity, 5).getClass());
		click(activity, 6);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
		// 103 is the request code MainActivity is expected to pass when it starts settings for a
		// result.
		assertEquals(103, settings.requestCode);
		click(activity, 7);
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://help.example/picasa/android/help/", help.getDataString());
		click(activity, 8);
		Intent about = shadowOf(activity).getNextStartedActivity();
		// About, at row 8, only starts an activity, so the highlight stays on Recent at row 5; its
		// intent then builds AboutActivity to read the version text.
		assertEntry(activity, RecentOnlineSelector.class, 5);

		AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		assertEquals("Version 1.0", ((TextView) aboutActivity.findViewById(R.id.version)).getText().toString());
	}

	@Test
	public void hidingSpecialAlbumsInSettingsReloadsTheAlbumList() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View window = activity.getWindow().getDecorView();
		assertTrue(Host.runUntil(() -> shows(window, "Blog") && shows(window, "Holiday"), Duration.ofSeconds(5)));
		click(activity, 6);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request).setup().get();
		SettingsActivityTest.click(settings, R.string.title_hide_special_albums);
		// Back ends SettingsActivity, and whatever result code and intent it set are delivered to
		// MainActivity against the original request intent.
		settings.onBackPressed();
		shadowOf(activity).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		// Blog, the Blogger-type album, must vanish while Holiday stays, so the list was reloaded
		// with the new setting.
		assertTrue(Host.runUntil(() -> !shows(window, "Blog") && shows(window, "Holiday"), Duration.ofSeconds(5)));
	}

	@Test
	public void restoredPositionAndStartupActionPickTheEntry() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		click(controller.get(), 2);
		// recreate rebuilds the activity from its saved state; row 2 and its video screen must
		// come back.
		controller.recreate();
		Host.run(Duration.ofMillis(200));
		assertEntry(controller.get(), LocalVideoAlbumSelector.class, 2);

		// The launcher widget's action for an entry; one naming no drawer entry keeps the default.
		assertEntry(start(R.string.menu_recent), RecentOnlineSelector.class, 5);
		// menu_featured names no drawer entry, so the web albums at row 0 stay.
		assertEntry(start(R.string.menu_featured), WebAlbumSelector.class, 0);
	}

	private static MainActivity start(int label) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		intent.setAction(MainActivity.STARTUP_OPTION + "." + label);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		Host.run(Duration.ofMillis(200));
		return activity;
	}

	/** A tap on the drawer row; returns the fragment then in the master frame. */
	static Fragment click(MainActivity activity, int position) throws Exception {
		ListView list = drawer(activity);
		// The row view is taken by child index equal to position, which holds only while every row
		// is laid out from the top without scrolling.
		list.performItemClick(list.getChildAt(position), position, position);
		Host.run(Duration.ofMillis(200));
		return activity.getSupportFragmentManager().findFragmentById(R.id.frame_master);
	}

	/** The master frame shows the fragment and only the row at position is highlighted. */
	private static void assertEntry(MainActivity activity, Class<?> fragment, int position) {
		assertEquals(fragment, activity.getSupportFragmentManager().findFragmentById(R.id.frame_master).getClass());
		ListView list = drawer(activity);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// The selected row's background must come from bg_list_item_selected, and every other
			// laid-out row must have none.
			if (i == position)
				assertEquals(R.drawable.bg_list_item_selected, shadowOf(row.getBackground()).getCreatedFromResId());
			else
				assertNull(row.getBackground());
		}
	}

	/** The drawer's list (fragments hold lists with the same id). */
	private static ListView drawer(MainActivity activity) {
		// Child 1 of the drawer is taken to be the list, so reordering the drawer's children
		// breaks this cast.
		return (ListView) ((ViewGroup) activity.findViewById(R.id.drawer)).getChildAt(1);
	}

	/**
	 * Searches depth-first for a TextView whose text equals the given text exactly; a match that
	 * is hidden gives false, and the search continues among its siblings.
	 */
	static boolean shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view.isShown();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (shows(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}
}
