/*
 * Drives MainActivity's album grid under Robolectric against a WebAlbumServer that setUp seeds for
 * EMAIL with two albums, Garden holding one 40x30 JPEG and Coast left empty. The tests check what
 * the grid shows and what the card menus, the quota item, the album list cache and a refused token
 * lead to. Each test registers a device account through Host, makes an account current with
 * current(), and starts MainActivity. It then polls with Host.runUntil until the asynchronous
 * loads reach the grid. The static helpers grid, hasImage, text, popup, find and idle are reused
 * by the other fragment tests in this package.
 */
package com.lanvelix.micasa.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.db.DefaultAlbumHelper;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.Size;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.net.AlbumListProxy;
import com.lanvelix.micasa.testing.Host;
import com.lanvelix.micasa.testing.StandinServer;
import com.lanvelix.micasa.ui.activities.MainActivity;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import standin.server.WebAlbumServer;

/**
 * Job: the web album list (WebAlbumSelector in MainActivity's master frame).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebAlbumSelectorTest {

	/**
	 * Account email shared by every test in this package; the other classes import it statically,
	 * so the server's albums and the app's current account use the same email.
	 */
	static final String EMAIL = "ann@example.com";

	/**
	 * Holds the JPEG files made for the server's photos; JUnit removes it after each test.
	 */
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();
	/**
	 * Started in setUp, but the locked album test replaces it with a server started on a prepared
	 * data folder, so tearDown stops whichever one is current.
	 */
	private WebAlbumServer mServer;
	private Application mApp;
	/**
	 * Album ids returned by addAlbum; Garden gets one photo and Coast stays empty, which the
	 * delete test relies on.
	 */
	private String mGarden, mCoast;

	@Before
	public void setUp() throws Exception {
		mServer = StandinServer.start();
		mApp = RuntimeEnvironment.getApplication();
		mGarden = mServer.addAlbum(EMAIL, "Garden", "private");
		// The photo gives Garden an item count of 1 and a thumbnail for hasImage to find.
		mServer.addPhoto(EMAIL, mGarden, "Rose", null, Files.readAllBytes(StandinServer.jpeg(mTemp.newFile("rose.jpg"), 40, 30).toPath()));
		mCoast = mServer.addAlbum(EMAIL, "Coast", "public");
	}

	@After
	public void tearDown() throws Exception {
		// Lets background tasks and the main looper settle before the server stops; the result is
		// ignored, so a timeout here does not fail the test.
		Host.runUntil(WebAlbumSelectorTest::idle, Duration.ofSeconds(10));
		mServer.stop();
	}

	@Test
	public void showsAlbumsThumbnailsQuotaAndActsOnAnAlbum() throws Exception {
		Host.deviceAccount(mApp, mServer, EMAIL);
		// An empty token becomes null in current(), so the account starts with no token and an
		// auth time of 0.
		current("", 0);
		MainActivity activity = start().get();
		GridView grid = grid(activity);
		// Albums and thumbnails arrive asynchronously, so the wait covers both cards and the first
		// card's bitmap.
		assertTrue(Host.runUntil(() -> grid.getChildCount() == 2 && hasImage(grid.getChildAt(0)), Duration.ofSeconds(10)));
		assertEquals("Garden", text(grid.getChildAt(0), R.id.title));
		// One, from the single photo setUp added to Garden.
		assertEquals("1", text(grid.getChildAt(0), R.id.item_count));
		assertEquals("Coast", text(grid.getChildAt(1), R.id.title));

		shadowOf(activity).clickMenuItem(R.id.quota);
		AlertDialog quota = ShadowAlertDialog.getLatestAlertDialog();
		// The message must be msg_quota formatted with 0, 0.0 and 1024, the figures this server is
		// expected to report for the account.
		assertEquals(String.format(activity.getString(R.string.msg_quota), 0L, 0.0f, 1024L),
				shadowOf(quota).getMessage().toString());

		popup(grid.getChildAt(1), R.id.action_set_default);
		// Setting Coast as default must store its id for EMAIL in DefaultAlbumHelper and color its
		// title with default_album.
		assertEquals(mCoast, new DefaultAlbumHelper(mApp).get(EMAIL));
		assertEquals(activity.getResources().getColor(R.color.default_album),
				((TextView) grid.getChildAt(1).findViewById(R.id.title)).getCurrentTextColor());

		// Expected link, built from the server's port, the user's email and the album id under the
		// data/feed/api path.
		String link = "https://localhost:" + mServer.getPort() + "/data/feed/api/user/" + EMAIL + "/albumid/" + mCoast;
		popup(grid.getChildAt(1), R.id.action_share_link);
		// The started intent carries the actual send intent in EXTRA_INTENT, so the test unwraps
		// it before checking action and text.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));
		popup(grid.getChildAt(1), R.id.action_copy_link);
		// Copying must put the same link as the first clip item.
		assertEquals(link, ((ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void aSecondStartShowsTheCacheAndKeepsItOnNotModified() throws Exception {
		Host.deviceAccount(mApp, mServer, EMAIL);
		current("", 0);
		ActivityController<MainActivity> first = start();
		assertTrue(Host.runUntil(() -> grid(first.get()).getChildCount() == 2, Duration.ofSeconds(10)));
		first.pause().stop().destroy();
		// Cache file of the album list for the current account, written by the first start.
		File cache = SettingsManager.getAlbumListCacheFile(mApp, SettingsManager.getCurrentAccount(mApp), true);
		// Backdates the cache to 1000 ms so any rewrite during the next start would show as a
		// changed timestamp.
		cache.setLastModified(1000);

		// unchanged on the server: the cached list stays and is not written again
		ActivityController<MainActivity> second = start();
		assertTrue(Host.runUntil(() -> grid(second.get()).getChildCount() == 2, Duration.ofSeconds(10)));
		// Taken while the cached list is on screen, before the server check has finished.
		Object cached = grid(second.get()).getAdapter().getItem(0);
		assertTrue(Host.runUntil(WebAlbumSelectorTest::idle, Duration.ofSeconds(10)));
		// The same object still at position 0 and the unchanged timestamp show the list was
		// neither rebuilt nor rewritten.
		assertSame(cached, grid(second.get()).getAdapter().getItem(0));
		assertEquals(1000, cache.lastModified());
		second.pause().stop().destroy();

		// changed on the server: the new list replaces the cached one
		mServer.addAlbum(EMAIL, "Forest", "private");
		ActivityController<MainActivity> third = start();
		// Forest makes three albums, so a third card proves the server's list replaced the cached
		// two.
		assertTrue(Host.runUntil(() -> grid(third.get()).getChildCount() == 3, Duration.ofSeconds(10)));
		assertEquals("Forest", text(grid(third.get()).getChildAt(2), R.id.title));
	}

	@Test
	public void aRefusedTokenAuthenticatesAgainOnce() throws Exception {
		Account account = Host.deviceAccount(mApp, mServer, EMAIL);
		// A token the server refuses, with a current auth time.
		current("stale", System.currentTimeMillis());
		MainActivity activity = start().get();
		assertTrue(Host.runUntil(() -> grid(activity).getChildCount() == 2, Duration.ofSeconds(10)));
		// After retrying, the current account holds the same token the account manager has for the
		// account.
		assertEquals(AccountManager.get(mApp).peekAuthToken(account, "lh2"), SettingsManager.getCurrentAccount(mApp).getAuthToken());

		// the account manager's token is refused too: no second retry, the error shows
		AccountManager.get(mApp).setAuthToken(account, "lh2", "revoked");
		current("stale", System.currentTimeMillis());
		start();
		// Polls until the latest dialog shows the server's refusal text followed by the refresh
		// hint.
		assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog())
				.getMessage().toString().equals("Forbidden\n Please try pressing the 'Refresh' button."), Duration.ofSeconds(10)));
		// The failed token from the account manager is still stored as the current one.
		assertEquals("revoked", SettingsManager.getCurrentAccount(mApp).getAuthToken());

		// the refused token is the app's own: invalidated, the account manager hands out a new one
		current("revoked", System.currentTimeMillis());
		MainActivity again = start().get();
		assertTrue(Host.runUntil(() -> grid(again).getChildCount() == 2, Duration.ofSeconds(10)));
		// The load succeeds and the current account again matches the account manager's token.
		assertEquals(AccountManager.get(mApp).peekAuthToken(account, "lh2"), SettingsManager.getCurrentAccount(mApp).getAuthToken());
	}

	@Test
	public void deletesAnEmptyAlbumFromTheServer() throws Exception {
		Host.deviceAccount(mApp, mServer, EMAIL);
		current("", 0);
		MainActivity activity = start().get();
		GridView grid = grid(activity);
		assertTrue(Host.runUntil(() -> grid.getChildCount() == 2, Duration.ofSeconds(10)));
		// Coast has no photos, so delete is offered and the confirmation dialog opens.
		popup(grid.getChildAt(1), R.id.action_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits on the adapter count, since the removal reaches the grid asynchronously.
		assertTrue(Host.runUntil(() -> grid.getAdapter().getCount() == 1, Duration.ofSeconds(10)));
		assertEquals("Garden", ((WebAlbum) grid.getAdapter().getItem(0)).getTitle());
		AlbumListProxy proxy = new AlbumListProxy(new AlbumListProxy.LoadInfo(new Size("1024u"), new Size("160c")));
		// Loads the list straight from the server through AlbumListProxy to prove the album is
		// gone there too, not only in the grid.
		assertEquals(1, proxy.load(SettingsManager.getCurrentAccount(mApp), 1, null).size());
	}

	@Test
	public void aLockedAlbumIsNeitherEditedNorDeletedAndAFullOneIsNotDeleted() throws Exception {
		mServer.stop();
		File data = mTemp.newFolder();
		// Album 9001 comes from a properties file whose type is InstantUpload; the test expects
		// the app to treat it as locked.
		StandinServer.album(data, EMAIL, "9001", "title=Auto Backup\ntype=InstantUpload\n");
		mServer = StandinServer.start(data);
		mServer.addAlbum(EMAIL, "Garden", "private");
		// Garden stays empty and Full gets one photo, so only Full is refused for not being empty.
		mServer.addPhoto(EMAIL, mServer.addAlbum(EMAIL, "Full", "private"), "Rose", null, Files.readAllBytes(StandinServer.jpeg(mTemp.newFile("full.jpg"), 40, 30).toPath()));
		Host.deviceAccount(mApp, mServer, EMAIL);
		current("", 0);
		MainActivity activity = start().get();
		GridView grid = grid(activity);
		assertTrue(Host.runUntil(() -> grid.getChildCount() == 3, Duration.ofSeconds(10)));
		// The prepared album is listed first, then Garden, then Full at position 2.
		assertEquals("Auto Backup", text(grid.getChildAt(0), R.id.title));

		popup(grid.getChildAt(0), R.id.action_edit);
		assertEquals(activity.getString(R.string.msg_web_album_locked), ShadowToast.getTextOfLatestToast());
		popup(grid.getChildAt(0), R.id.action_delete);
		// Both edit and delete on the locked album show msg_web_album_locked instead of acting.
		assertEquals(activity.getString(R.string.msg_web_album_locked), ShadowToast.getTextOfLatestToast());
		popup(grid.getChildAt(2), R.id.action_delete);
		assertEquals(activity.getString(R.string.msg_web_album_not_empty), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// No activity or dialog was started, and all three albums remain in the grid.
		assertEquals(3, grid.getAdapter().getCount());
	}

	@Test
	public void anAccountWithNoAlbumsShowsNothingToShow() throws Exception {
		// Not in touch mode, as with a keyboard or D-pad (native graphics starts in touch mode).
		// The second start shows the cached empty list and restores the grid's scroll position on it.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
		// Signs in an account that has no albums on the server.
		Host.signIn(mApp, mServer, "bea@example.com");
		ActivityController<MainActivity> first = start();
		View firstEmpty = first.get().getCurrentFragment().getView().findViewById(R.id.empty);
		// Waits for the empty view and for all work to settle, so the first start is finished
		// before it is torn down.
		assertTrue(Host.runUntil(() -> firstEmpty.isShown() && idle(), Duration.ofSeconds(10)));
		first.pause().stop().destroy();
		TextView empty = (TextView) start().get().getCurrentFragment().getView().findViewById(R.id.empty);
		assertTrue(Host.runUntil(() -> empty.isShown() && idle(), Duration.ofSeconds(10)));
		// Gives posted work such as the scroll restore 200 ms more before the text is read.
		Host.run(Duration.ofMillis(200));
		assertEquals("Nothing to show", empty.getText().toString());
	}

	/**
	 * Makes a new PicasaAccount for EMAIL current; "" stands for no token and becomes null, and
	 * authTime is stored as passed.
	 */
	private void current(String token, long authTime) {
		PicasaAccount account = new PicasaAccount();
		account.setEmail(EMAIL);
		account.setAuthToken(token.isEmpty() ? null : token);
		account.setAuthTime(authTime);
		SettingsManager.setCurrentAccount(mApp, account);
	}

	private ActivityController<MainActivity> start() {
		// setup() runs create, start, post-create, resume and visible, so the fragment's views
		// exist on return.
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	static GridView grid(MainActivity activity) {
		// Looks up the grid inside the view of the fragment MainActivity currently shows.
		return (GridView) activity.getCurrentFragment().getView().findViewById(R.id.grid);
	}

	/**
	 * The card's image shows a picture.
	 */
	static boolean hasImage(View card) {
		Drawable image = ((ImageView) card.findViewById(R.id.image)).getDrawable();
		// A null drawable, a non-bitmap placeholder or a bitmap drawable without a bitmap all
		// count as no image.
		return image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap() != null;
	}

	static String text(View card, int id) {
		// The id must name a TextView inside the card, or the cast fails.
		return ((TextView) card.findViewById(id)).getText().toString();
	}

	/**
	 * Opens the card's popup menu and clicks the item with the id.
	 */
	static void popup(View card, int itemId) {
		// The expander opens the popup; idling the main looper lets it show before it is looked
		// up.
		card.findViewById(R.id.expander).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The latest popup window holds a ListView whose adapter items are the menu's MenuItems.
		ListView list = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
		// Clicks every item with a matching id; if none matches, nothing is clicked and no failure
		// is raised.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId)
				list.performItemClick(null, i, 0);
		// Runs the work the click posted, such as dialogs or toasts, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search that returns the first view of the type, the start view included, or null
	 * when there is none.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * No background task runs and the main looper has nothing left to do.
	 */
	public static boolean idle() {
		// Counts only threads running on AsyncTask's thread pool; tasks still queued there or
		// running on other executors give no active count.
		return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0
				&& shadowOf(Looper.getMainLooper()).isIdle();
	}
}
