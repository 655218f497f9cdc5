package com.lanvelix.micasa.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.GridView;
import android.widget.ListView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.testing.Device;
import com.lanvelix.micasa.testing.Host;
import com.lanvelix.micasa.testing.StandinServer;
import com.lanvelix.micasa.ui.activities.MainActivity;
import com.lanvelix.micasa.ui.activities.SelectorContainer;
import com.lanvelix.micasa.ui.activities.WebPhotoCacheRenderer;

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
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.stream.Stream;

import standin.server.WebAlbumServer;

/**
 * Jobs from an album's popup in the web album list: download the whole album, keep it offline.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebAlbumTransfersTest {

	/**
	 * This address is used both for the server's albums and for the signed-in account.
	 */
	private static final String EMAIL = "ann@example.com";

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();
	private WebAlbumServer mServer;
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		// Unlike the media job tests, this server is started without a data folder, because these
		// tests read results from the device's files rather than the server's.
		mServer = StandinServer.start();
		mApp = RuntimeEnvironment.getApplication();
		// The account is signed in before any activity is built, so the album list can load
		// straight away.
		Host.signIn(mApp, mServer, EMAIL);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * Downloads a two-photo album and checks the bytes, the file names and the media store row the
	 * app fills in.
	 */
	@Test
	public void downloadsAWholeAlbum() throws Exception {
		String home = mServer.addAlbum(EMAIL, "Home", "private");
		byte[] sea = jpeg("sea"), sand = jpeg("sand");
		String seaId = mServer.addPhoto(EMAIL, home, "Sea", null, sea);
		String sandId = mServer.addPhoto(EMAIL, home, "Sand", null, sand);
		// The device is registered only after the server holds the photos.
		Device.register();
		// With no download folder chosen, downloads go to the camera folder.
		File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");

		MainActivity main = launch();
		popup(main, "Home", R.id.action_download);
		// Confirms the download dialog; the resulting service start is then taken from the
		// activity.
		answer(DialogInterface.BUTTON_POSITIVE);
		Intent service = shadowOf(main).getNextStartedService();
		// The service is created and started with id 1; unlike MediaJobBase.run, this does not
		// wait for stopSelf, so the test polls the files.
		Robolectric.buildService(MediaDownloadService.class, service).create().startCommand(0, 1);
		// The files are named <photo id>.jpg in a subfolder named after the album's title.
		File seaFile = new File(folder, "Home/" + seaId + ".jpg"), sandFile = new File(folder, "Home/" + sandId + ".jpg");
		// Each length must equal the source, so the test does not read a half-written file.
		assertTrue(Host.runUntil(() -> seaFile.length() == sea.length && sandFile.length() == sand.length, Duration.ofSeconds(5)));
		assertArrayEquals(sea, Files.readAllBytes(seaFile.toPath()));
		assertArrayEquals(sand, Files.readAllBytes(sandFile.toPath()));
		// The media scanner indexes each file, and the app writes the photo's id and title into its row.
		assertTrue(Host.runUntil(() -> (seaId + " Sea").equals(row(seaFile)), Duration.ofSeconds(5)));
	}

	/**
	 * Caches an album for offline use while the server is held, and checks that the queue screen
	 * lists both photos before the files arrive.
	 */
	@Test
	public void keepsAnAlbumOfflineWhileItsQueueShowsThePhotos() throws Exception {
		String home = mServer.addAlbum(EMAIL, "Home", "private");
		String sea = mServer.addPhoto(EMAIL, home, "Sea", null, jpeg("sea"));
		String sand = mServer.addPhoto(EMAIL, home, "Sand", null, jpeg("sand"));
		PicasaAccount account = SettingsManager.getCurrentAccount(mApp);
		// The cache has one folder per rendition size; each cached photo is expected as a file
		// named by its ID in both the thumbnail and the photo folders.
		File thumbnails = SettingsManager.getMediaCachePath(mApp, account, true, SettingsManager.getThumbnailSize(mApp));
		File photos = SettingsManager.getMediaCachePath(mApp, account, true, SettingsManager.getPhotoSize(mApp));

		// Opening the album once leaves its photo list in the cache, which the service reads.
		MainActivity main = launch();
		// performItemClick takes no view here; the position comes from the adapter's titles.
		albums(main).performItemClick(null, position(albums(main), "Home"), 0);
		SelectorContainer album = Robolectric.buildActivity(SelectorContainer.class, shadowOf(main).getNextStartedActivity()).setup().get();
		GridView grid = (GridView) album.findViewById(R.id.grid);
		// The album is open once its grid shows both photos, which is when its list is in the
		// cache.
		assertTrue(Host.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2, Duration.ofSeconds(5)));
		album.finish();

		popup(main, "Home", R.id.action_cache);
		answer(DialogInterface.BUTTON_POSITIVE);
		Intent service = shadowOf(main).getNextStartedService();
		ListView queue;
		// The server answers nothing while the test holds it, so the photos stay queued.
		synchronized (mServer) {
			// The service starts inside the lock, so its requests to the server block until the
			// block ends.
			Robolectric.buildService(WebPhotoCacheService.class, service).create().startCommand(0, 1);
			ShadowNotificationManager notifications = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
			// Notification id 9 is the one the caching service posts.
			assertTrue(Host.runUntil(() -> notifications.getNotification(9) != null, Duration.ofSeconds(5)));
			// The screen is built from the last intent saved in the notification's PendingIntent,
			// which is the one that notification opens.
			Intent[] opens = shadowOf(notifications.getNotification(9).contentIntent).getSavedIntents();
			queue = (ListView) Robolectric.buildActivity(WebPhotoCacheRenderer.class, opens[opens.length - 1]).setup().get().findViewById(R.id.list);
			// Both photos show as queue rows while no download can finish.
			assertTrue(Host.runUntil(() -> queue.getChildCount() == 2, Duration.ofSeconds(5)));
		}
		// Leaving the synchronized block lets the server answer, so the files appear in both cache
		// folders.
		assertTrue(Host.runUntil(() -> Stream.of(thumbnails, photos).allMatch(dir -> new File(dir, sea).exists() && new File(dir, sand).exists()), Duration.ofSeconds(5)));
	}

	/** Opens the web album list, taps the album's expander and picks the item from its popup. */
	private static void popup(MainActivity main, String title, int itemId) throws Exception {
		// If the title is missing, position returns -1, getChildAt gives null and the click
		// throws.
		GridView albums = albums(main);
		albums.getChildAt(position(albums, title)).findViewById(R.id.expander).performClick();
		// Idling the main looper lets the popup window attach before it is searched.
		shadowOf(Looper.getMainLooper()).idle();
		// The last root view name is the newest window, which is the popup just shown.
		String[] windows = WindowManagerGlobal.getInstance().getViewRootNames();
		ListView menu = list(WindowManagerGlobal.getInstance().getRootView(windows[windows.length - 1]));
		// Items are matched by menu item id, so their order in the popup does not matter; each
		// match is clicked.
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId)
				menu.performItemClick(null, i, 0);
		// The clicked item's handler, such as one that opens a dialog, runs here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts on the web album list and waits for the albums. */
	private static MainActivity launch() throws Exception {
		// No startup action is set, so the activity opens on its default entry, which these tests
		// treat as the web album list.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The test waits for grid children, not just adapter items, so that popup can reach the
		// expander views.
		assertTrue(Host.runUntil(() -> albums(main).getChildCount() > 0, Duration.ofSeconds(5)));
		return main;
	}

	private static GridView albums(MainActivity main) {
		// The grid lives in the fragment in frame_master, not in the activity's own content view.
		return (GridView) main.getSupportFragmentManager().findFragmentById(R.id.frame_master).getView().findViewById(R.id.grid);
	}

	/**
	 * Depth-first search that returns the first ListView found in the view tree, or null when
	 * there is none.
	 */
	private static ListView list(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		// Views that are not ViewGroups end the loop at once, so leaves return null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = list(((ViewGroup) view).getChildAt(i));
			if (list != null)
				return list;
		}
		return null;
	}

	private static void answer(int button) {
		// Clicking a dialog button posts its work, so the main looper is idled afterwards.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int position(GridView grid, String title) {
		// Returns -1 when the adapter is not set yet or when no album has this title.
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++)
			if (title.equals(((WebAlbum) grid.getAdapter().getItem(i)).getTitle()))
				return i;
		return -1;
	}

	/** The file's media store row: its picasa_id and title. */
	private String row(File file) {
		// The row is found by its _data path, which is the absolute path of the downloaded file.
		try (Cursor cursor = mApp.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
				MediaStore.Images.Media.PICASA_ID, MediaStore.Images.Media.TITLE }, "_data = ?", new String[] { file.getPath() }, null)) {
			// Returns "picasa_id title", or null until the media scanner has indexed the file.
			return cursor.moveToFirst() ? cursor.getString(0) + " " + cursor.getString(1) : null;
		}
	}

	private byte[] jpeg(String name) throws Exception {
		// Each call writes a new 64x48 JPEG named after the argument into the temp folder's root,
		// and returns its bytes for the server and for comparison.
		return Files.readAllBytes(StandinServer.jpeg(new File(mTemp.getRoot(), name + ".jpg"), 64, 48).toPath());
	}
}
