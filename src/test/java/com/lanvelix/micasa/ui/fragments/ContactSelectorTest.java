package com.lanvelix.micasa.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.testing.Device;
import com.lanvelix.micasa.testing.Host;
import com.lanvelix.micasa.testing.StandinServer;
import com.lanvelix.micasa.ui.activities.MainActivity;
import com.lanvelix.micasa.ui.activities.ModalContainer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import standin.server.WebAlbumServer;

@RunWith(RobolectricTestRunner.class)
public class ContactSelectorTest {

	private static final String EMAIL = "ann@example.com";

	private WebAlbumServer mServer;

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void listsFavouriteOrAllContactsAndShowsAContactsPublicAlbums() throws Exception {
		mServer = StandinServer.start();
		mServer.addAlbum("bob@example.com", "Bob's trip", "public");
		mServer.addAlbum("bob@example.com", "Bob's secrets", "private");
		Application app = RuntimeEnvironment.getApplication();
		Host.signIn(app, mServer, EMAIL);
		Device.register();
		Device.addContact(app, "Zoe Park", "zoe@example.com", false);
		Device.addContact(app, "Bob Ray", "bob@example.com", true);
		// The same contact twice is listed once.
		Device.addContact(app, "Cy Hart", "cy@example.com", false);
		Device.addContact(app, "Cy Hart", "cy@example.com", false);

		Intent start = new Intent(app, MainActivity.class).setAction(MainActivity.STARTUP_OPTION + "." + R.string.menu_contacts);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
		ListView contacts = (ListView) main.findViewById(R.id.list);
		assertTrue(Host.runUntil(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 1, Duration.ofSeconds(5)));

		shadowOf(main).clickMenuItem(R.id.filter);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 0);
		assertTrue(Host.runUntil(() -> contacts.getAdapter().getCount() == 3 && contacts.getChildCount() == 3, Duration.ofSeconds(5)));
		assertEquals("Bob Ray", ((TextView) contacts.getChildAt(0).findViewById(R.id.title)).getText().toString());
		assertEquals("Cy Hart", ((TextView) contacts.getChildAt(1).findViewById(R.id.title)).getText().toString());
		assertEquals("zoe@example.com", ((TextView) contacts.getChildAt(2).findViewById(R.id.description)).getText().toString());

		contacts.performItemClick(contacts.getChildAt(0), 0, 0);
		ModalContainer albums = Robolectric.buildActivity(ModalContainer.class, shadowOf(main).getNextStartedActivity()).setup().get();
		GridView grid = (GridView) albums.findViewById(R.id.grid);
		assertTrue(Host.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, Duration.ofSeconds(5)));
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("Bob's trip", ((WebAlbum) grid.getAdapter().getItem(0)).getTitle());
	}
}
