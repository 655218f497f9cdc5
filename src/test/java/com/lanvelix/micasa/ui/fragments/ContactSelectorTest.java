/*
 * Robolectric tests of the contacts list, which the main activity opens on through a startup
 * action. They cover filtering between favourite and all contacts, how rows are named and ordered,
 * and which of a contact's albums are listed. They also add device photos to a contact's
 * collaborative album and delete one. Each test starts its own local album server and signs in as
 * EMAIL, and Device adds contacts and photos before the activity starts. Screens opened by taps
 * are captured as started intents and built by hand. Upload and delete jobs run directly through
 * MediaJobBase.run so the album folder can be checked on disk.
 */
package com.lanvelix.micasa.ui.fragments;

import static com.lanvelix.micasa.ui.fragments.WebAlbumSelectorTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.jobs.MediaJobBase;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.services.PhotoUploadService;
import com.lanvelix.micasa.services.WebPhotoDeleteService;
import com.lanvelix.micasa.testing.Device;
import com.lanvelix.micasa.testing.Host;
import com.lanvelix.micasa.testing.StandinServer;
import com.lanvelix.micasa.ui.activities.MainActivity;
import com.lanvelix.micasa.ui.activities.ModalContainer;
import com.lanvelix.micasa.ui.activities.SelectorContainer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

import standin.server.WebAlbumServer;

@RunWith(RobolectricTestRunner.class)
public class ContactSelectorTest {

	/**
	 * The signed-in user; the contacts and their albums belong to others.
	 */
	private static final String EMAIL = "ann@example.com";

	/**
	 * Folders for server data and device photos, removed after each test.
	 */
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();
	private WebAlbumServer mServer;

	@After
	public void tearDown() throws Exception {
		// Waits up to ten seconds for background work to end; the wait's outcome is not asserted,
		// so the server is stopped either way.
		Host.runUntil(WebAlbumSelectorTest::idle, Duration.ofSeconds(10));
		mServer.stop();
	}

	@Test
	public void listsFavouriteOrAllContactsAndShowsAContactsPublicAlbums() throws Exception {
		// Each test starts its own server, since one of them needs a server built from a data
		// folder.
		mServer = StandinServer.start();
		mServer.addAlbum("bob@example.com", "Bob's trip", "public");
		// Bob's private album must not appear when his albums are listed.
		mServer.addAlbum("bob@example.com", "Bob's secrets", "private");
		Application app = RuntimeEnvironment.getApplication();
		Host.signIn(app, mServer, EMAIL);
		Device.register();
		Device.addContact(app, "Zoe Park", "zoe@example.com", false);
		// Only this contact is added with the last flag true, and the list first shows just one
		// row.
		Device.addContact(app, "Bob Ray", "bob@example.com", true);
		// The same contact twice is listed once.
		Device.addContact(app, "Cy Hart", "cy@example.com", false);
		Device.addContact(app, "Cy Hart", "cy@example.com", false);

		// The startup action names the contacts menu entry, so the main activity opens on the
		// contacts list.
		Intent start = new Intent(app, MainActivity.class).setAction(MainActivity.STARTUP_OPTION + "." + R.string.menu_contacts);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
		ListView contacts = (ListView) main.findViewById(R.id.list);
		assertTrue(Host.runUntil(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 1, Duration.ofSeconds(5)));

		shadowOf(main).clickMenuItem(R.id.filter);
		// The filter's second entry lists all contacts, three rows.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 0);
		// Waits for both the adapter count and the laid-out children, since rows are read by
		// position below.
		assertTrue(Host.runUntil(() -> contacts.getAdapter().getCount() == 3 && contacts.getChildCount() == 3, Duration.ofSeconds(5)));
		// Rows are ordered by name, Bob, Cy, then Zoe, whose row is checked by its email.
		assertEquals("Bob Ray", ((TextView) contacts.getChildAt(0).findViewById(R.id.title)).getText().toString());
		assertEquals("Cy Hart", ((TextView) contacts.getChildAt(1).findViewById(R.id.title)).getText().toString());
		assertEquals("zoe@example.com", ((TextView) contacts.getChildAt(2).findViewById(R.id.description)).getText().toString());

		contacts.performItemClick(contacts.getChildAt(0), 0, 0);
		// Tapping Bob opens his albums in a ModalContainer built from the started intent.
		ModalContainer albums = Robolectric.buildActivity(ModalContainer.class, shadowOf(main).getNextStartedActivity()).setup().get();
		GridView grid = (GridView) albums.findViewById(R.id.grid);
		assertTrue(Host.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, Duration.ofSeconds(5)));
		// Only the public album is listed.
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("Bob's trip", ((WebAlbum) grid.getAdapter().getItem(0)).getTitle());
	}

	@Test
	public void listsAContactThatHasOnlyAnEmailBesideANamedOne() throws Exception {
		mServer = StandinServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Host.signIn(app, mServer, EMAIL);
		Device.register();
		// A contact with no name, only an email.
		Device.addContact(app, null, "zoe@example.com", true);
		Device.addContact(app, "Bob Ray", "bob@example.com", true);

		Intent start = new Intent(app, MainActivity.class).setAction(MainActivity.STARTUP_OPTION + "." + R.string.menu_contacts);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
		ListView contacts = (ListView) main.findViewById(R.id.list);
		// Polled without an assert so the count check below reports any failure.
		Host.runUntil(() -> contacts.getChildCount() == 2, Duration.ofSeconds(5));
		assertEquals(2, contacts.getChildCount());
		// The nameless contact is listed first and shown by its email.
		assertEquals("zoe@example.com", ((TextView) contacts.getChildAt(0).findViewById(R.id.description)).getText().toString());
		assertEquals("Bob Ray", ((TextView) contacts.getChildAt(1).findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void addsDevicePhotosToAContactsCollaborativeAlbumAndDeletesOne() throws Exception {
		File data = mTemp.newFolder("server");
		// Album 7001 is written into the data folder as public and collaborative before the server
		// starts on that folder.
		File album = StandinServer.album(data, "bob@example.com", "7001", "title=Picnic\naccess=public\ncollaborative=true\n");
		mServer = StandinServer.start(data);
		Application app = RuntimeEnvironment.getApplication();
		Host.signIn(app, mServer, EMAIL);
		Device.register();
		Device.addContact(app, "Bob Ray", "bob@example.com", true);
		File camera = mTemp.newFolder("DCIM");
		// Both photos go into the device media store; the returned ids build the picker's document
		// URIs.
		int a = Device.addPhoto(app, camera, "a.jpg", System.currentTimeMillis(), 0, 0);
		int b = Device.addPhoto(app, camera, "b.jpg", System.currentTimeMillis(), 0, 0);

		Intent start = new Intent(app, MainActivity.class).setAction(MainActivity.STARTUP_OPTION + "." + R.string.menu_contacts);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
		ListView contacts = (ListView) main.findViewById(R.id.list);
		assertTrue(Host.runUntil(() -> contacts.getChildCount() == 1, Duration.ofSeconds(5)));
		contacts.performItemClick(contacts.getChildAt(0), 0, 0);
		ModalContainer albums = Robolectric.buildActivity(ModalContainer.class, shadowOf(main).getNextStartedActivity()).setup().get();
		GridView cards = (GridView) albums.findViewById(R.id.grid);
		assertTrue(Host.runUntil(() -> cards.getChildCount() == 1, Duration.ofSeconds(5)));
		// The card's collaborative badge is shown.
		assertEquals(View.VISIBLE, cards.getChildAt(0).findViewById(R.id.collaborative).getVisibility());
		cards.performItemClick(cards.getChildAt(0), 0, 0);
		SelectorContainer photos = Robolectric.buildActivity(SelectorContainer.class, shadowOf(albums).getNextStartedActivity()).setup().get();

		// The add action becomes visible once the album's page has loaded.
		assertTrue(Host.runUntil(() -> shadowOf(photos).getOptionsMenu().findItem(R.id.action_add).isVisible(), Duration.ofSeconds(5)));
		shadowOf(photos).clickMenuItem(R.id.action_add);
		ShadowActivity.IntentForResult picker = shadowOf(photos).getNextStartedActivityForResult();
		// Only the low 16 bits are compared, since a request started from a support fragment
		// carries the fragment's index in the upper bits.
		assertEquals(106, picker.requestCode & 0xffff);
		// The document picker returns the two media store photos as documents.
		ClipData picked = ClipData.newRawUri(null, Uri.parse("content://com.android.providers.media.documents/document/image%3A" + a));
		picked.addItem(new ClipData.Item(Uri.parse("content://com.android.providers.media.documents/document/image%3A" + b)));
		Intent result = new Intent();
		result.setClipData(picked);
		shadowOf(photos).receiveResult(picker.intent, Activity.RESULT_OK, result);
		// The pick starts an upload service; the test waits until it is queued, then runs its job
		// directly.
		assertTrue(Host.runUntil(() -> shadowOf(photos).peekNextStartedService() != null, Duration.ofSeconds(5)));
		MediaJobBase.run(PhotoUploadService.class, shadowOf(photos).getNextStartedService());
		// Both uploads land as jpg files in the album folder.
		assertEquals(2, album.list((dir, name) -> name.endsWith(".jpg")).length);

		GridView grid = (GridView) photos.findViewById(R.id.grid);
		assertTrue(Host.runUntil(() -> grid.getChildCount() == 2, Duration.ofSeconds(5)));
		// A long press on the first photo starts the selection mode.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		// The delete action is read from the menu view inside the contextual action bar.
		Menu actions = find(find(photos.getWindow().getDecorView(), ActionBarContextView.class), ActionMenuView.class).getMenu();
		assertTrue(actions.findItem(R.id.action_delete).isVisible());
		actions.performIdentifierAction(R.id.action_delete, 0);
		// Confirming queues a delete service, run directly, which leaves one file.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		MediaJobBase.run(WebPhotoDeleteService.class, shadowOf(photos).getNextStartedService());
		assertEquals(1, album.list((dir, name) -> name.endsWith(".jpg")).length);
	}
}
