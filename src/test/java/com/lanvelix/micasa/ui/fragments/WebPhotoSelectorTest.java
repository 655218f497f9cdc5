/*
 * Drives one album's photo grid, reached from the album list through openAlbum, against a server
 * that setUp seeds with Garden holding Rose and Tulip. One test selects both photos and checks
 * link sharing, image sharing and link copying through the action mode. The other checks how
 * clicks toggle the selection and when a click opens the viewer. openAlbum and start are static,
 * so WebPhotoBrowserTest and WebPhotoInfoTest reach the grid the same way.
 */
package com.lanvelix.micasa.ui.fragments;

import static com.lanvelix.micasa.ui.fragments.WebAlbumSelectorTest.EMAIL;
import static com.lanvelix.micasa.ui.fragments.WebAlbumSelectorTest.find;
import static com.lanvelix.micasa.ui.fragments.WebAlbumSelectorTest.grid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.view.View;
import android.widget.GridView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.net.PhotoListProxy;
import com.lanvelix.micasa.testing.Host;
import com.lanvelix.micasa.testing.StandinServer;
import com.lanvelix.micasa.ui.activities.BrowserContainer;
import com.lanvelix.micasa.ui.activities.MainActivity;
import com.lanvelix.micasa.ui.activities.SelectorContainer;
import com.lanvelix.micasa.ui.fragments.base.BrowserFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import standin.server.WebAlbumServer;

/**
 * Job: the album photo grid (WebPhotoSelector in SelectorContainer, opened from the album list).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPhotoSelectorTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();
	private WebAlbumServer mServer;
	/**
	 * Ids from the server, used to build the expected share links.
	 */
	private String mGarden, mRose, mTulip;

	@Before
	public void setUp() throws Exception {
		mServer = StandinServer.start();
		mGarden = mServer.addAlbum(EMAIL, "Garden", "private");
		mRose = mServer.addPhoto(EMAIL, mGarden, "Rose", "Red", jpeg("rose.jpg"));
		mTulip = mServer.addPhoto(EMAIL, mGarden, "Tulip", "Yellow", jpeg("tulip.jpg"));
	}

	@After
	public void tearDown() throws Exception {
		Host.runUntil(WebAlbumSelectorTest::idle, Duration.ofSeconds(10));
		mServer.stop();
	}

	@Test
	public void showsTheAlbumsPhotosThenSharesAndCopiesTheSelected() throws Exception {
		Activity container = openAlbum(mServer);
		GridView grid = (GridView) container.findViewById(R.id.grid);
		assertTrue(Host.runUntil(() -> grid.getChildCount() == 2
				&& WebAlbumSelectorTest.hasImage(grid.getChildAt(1)), Duration.ofSeconds(10)));
		// The grid lists Tulip before Rose, so the expected text has Tulip's link first, each link
		// followed by a newline.
		String links = url(mTulip) + "\n" + url(mRose) + "\n";

		// Each action starts from a fresh selection of both photos.
		select(grid);
		action(container, R.id.action_share);
		// Item 0 of the share choice sends the links as text, with the album title as subject.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		Intent text = shadowOf(container).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, text.getAction());
		assertEquals(links, text.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Garden", text.getStringExtra(Intent.EXTRA_SUBJECT));

		select(grid);
		action(container, R.id.action_share);
		// Item 1 shares the image files, which are fetched first, so the test waits for the
		// started activity.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 0);
		assertTrue(Host.runUntil(() -> shadowOf(container).peekNextStartedActivity() != null, Duration.ofSeconds(10)));
		Intent images = shadowOf(container).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, images.getAction());
		ArrayList<Uri> files = images.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, files.size());
		// Each shared entry is a local file path; the second must point at a non-empty file.
		assertTrue(new File(files.get(1).getPath()).length() > 0);

		select(grid);
		action(container, R.id.action_copy_link);
		assertEquals(links, ((ClipboardManager) container.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void aClickWhileSelectingTogglesAPhotoAndOpensItOnlyWithNoneSelected() throws Exception {
		Activity container = openAlbum(mServer);
		GridView grid = (GridView) container.findViewById(R.id.grid);
		assertTrue(Host.runUntil(() -> grid.getChildCount() == 2, Duration.ofSeconds(10)));
		select(grid);
		assertEquals(View.VISIBLE, marker(grid, 0));
		assertEquals(View.VISIBLE, marker(grid, 1));
		// With both selected, a click on photo 0 clears only its marker and opens nothing.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals(View.INVISIBLE, marker(grid, 0));
		assertEquals(View.VISIBLE, marker(grid, 1));
		assertNull(shadowOf(container).getNextStartedActivity());

		grid.performItemClick(grid.getChildAt(1), 1, 0);
		assertEquals(View.INVISIBLE, marker(grid, 1));
		// Photo 1 was the last one selected, so after it is cleared the next click opens the
		// viewer at item index 1.
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		Intent browser = shadowOf(container).getNextStartedActivity();
		assertEquals(22, browser.getIntExtra(BrowserContainer.ACTION_ID, 0));
		assertEquals(1, browser.getIntExtra(BrowserFragment.ITEM_INDEX, 0));
	}

	private static int marker(GridView grid, int position) {
		// Idles the main looper first, so the marker reflects the last click.
		shadowOf(Looper.getMainLooper()).idle();
		return grid.getChildAt(position).findViewById(R.id.selection).getVisibility();
	}

	/**
	 * Starts the album list and opens the album as the user's click there does.
	 */
	public static Activity openAlbum(WebAlbumServer server) throws Exception {
		MainActivity activity = start(server);
		GridView albums = grid(activity);
		assertTrue(Host.runUntil(() -> albums.getChildCount() > 0, Duration.ofSeconds(10)));
		albums.performItemClick(albums.getChildAt(0), 0, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Checks the action id the album click put on the intent before SelectorContainer is built
		// from it.
		assertEquals(3, intent.getIntExtra(SelectorContainer.ACTION_ID, 0));
		return Robolectric.buildActivity(SelectorContainer.class, intent).setup().get();
	}

	/**
	 * Starts the album list on the device's account, made current with no token yet.
	 */
	static MainActivity start(WebAlbumServer server) {
		Application app = RuntimeEnvironment.getApplication();
		// Registers the device account, then makes a PicasaAccount with only the email current, so
		// there is no token and no auth time.
		Host.deviceAccount(app, server, EMAIL);
		PicasaAccount account = new PicasaAccount();
		account.setEmail(EMAIL);
		SettingsManager.setCurrentAccount(app, account);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Selects both photos: a long press on the first, then a click on the second.
	 */
	private static void select(GridView grid) {
		// Calls the long-click listener directly to start selecting at photo 0; the plain click
		// then adds photo 1.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		grid.performItemClick(grid.getChildAt(1), 1, 0);
	}

	/**
	 * Clicks an item of the action mode's menu.
	 */
	static void action(Activity activity, int itemId) {
		// The action mode shows its items in a context bar; the menu view inside it runs the item
		// by id as a tap would.
		ActionBarContextView bar = find(activity.getWindow().getDecorView(), ActionBarContextView.class);
		find(bar, ActionMenuView.class).getMenu().performIdentifierAction(itemId, 0);
	}

	private String url(String photoId) {
		// Media path for email, album and photo, with SHARE_LINK_SIZE as the s query parameter.
		return "https://localhost:" + mServer.getPort() + "/media/" + EMAIL + "/" + mGarden + "/" + photoId + "?s=" + PhotoListProxy.SHARE_LINK_SIZE;
	}

	private byte[] jpeg(String name) throws Exception {
		return Files.readAllBytes(StandinServer.jpeg(mTemp.newFile(name), 40, 30).toPath());
	}
}
