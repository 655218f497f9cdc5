/*
 * Tests move, delete and download on one album's photos by working on the WebPhotoGridRenderer
 * fragment and its action mode directly. setUp starts the server on a data folder the test keeps
 * and signs EMAIL in, so held() can check whether a photo's file is under an album's folder.
 * Robolectric does not run started services, so run() checks the started intent names the expected
 * service class, then builds and starts it. Where work must stay in progress, a test holds the
 * server's monitor and releases it when its synchronized block ends.
 */
package com.lanvelix.micasa.ui.fragments.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.models.WebPhoto;
import com.lanvelix.micasa.services.MediaDownloadService;
import com.lanvelix.micasa.services.WebPhotoDeleteService;
import com.lanvelix.micasa.services.WebPhotoMoveService;
import com.lanvelix.micasa.testing.Host;
import com.lanvelix.micasa.testing.StandinServer;
import com.lanvelix.micasa.ui.activities.DialogContainer;
import com.lanvelix.micasa.ui.activities.MainActivity;
import com.lanvelix.micasa.ui.activities.MediaDownloadQueueRenderer;
import com.lanvelix.micasa.ui.activities.SelectorContainer;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import standin.server.WebAlbumServer;

/**
 * Jobs on the photos of an album's grid: move, delete and download, through the action mode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPhotoGridRendererTest {

	/**
	 * The test's own copy of the account email, the same value WebAlbumSelectorTest uses.
	 */
	private static final String EMAIL = "ann@example.com";

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();
	private WebAlbumServer mServer;
	private Application mApp;
	/**
	 * Server data folder; held() looks for photo files under it.
	 */
	private File mData;

	@Before
	public void setUp() throws Exception {
		mData = mTemp.newFolder("server");
		mServer = StandinServer.start(mData);
		mApp = RuntimeEnvironment.getApplication();
		Host.signIn(mApp, mServer, EMAIL);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void movesAPhotoToAnotherAlbum() throws Exception {
		String home = mServer.addAlbum(EMAIL, "Home", "private");
		String away = mServer.addAlbum(EMAIL, "Away", "private");
		String sea = mServer.addPhoto(EMAIL, home, "Sea", "Blue", jpeg("sea"));

		// Home holds the one photo Sea, and Away is the target album.
		SelectorContainer activity = openAlbum("Home", 1);
		WebPhotoGridRenderer grid = grid(activity);
		select(grid, 0, R.id.action_move);
		pick(activity, null, R.id.button_cancel);
		// Cancelling the album picker must start no service.
		assertNull(shadowOf(activity).getNextStartedService());
		// The action mode survives the cancelled pick, so the move item is invoked again without a
		// new long press.
		grid.getActionMode().getMenu().performIdentifierAction(R.id.action_move, 0);
		pick(activity, "Away", R.id.button_ok);

		run(shadowOf(activity).getNextStartedService(), WebPhotoMoveService.class);
		assertTrue(Host.runUntil(() -> held(away, sea), Duration.ofSeconds(5)));
		assertFalse(held(home, sea));
		// After the move, Sea is only in Away, and the grid of Home has no items left.
		assertEquals(0, grid.getAdapter().getCount());
	}

	@Test
	public void deletesPhotosAfterConfirmation() throws Exception {
		String home = mServer.addAlbum(EMAIL, "Home", "private");
		String sea = mServer.addPhoto(EMAIL, home, "Sea", "Blue", jpeg("sea"));
		String sand = mServer.addPhoto(EMAIL, home, "Sand", null, jpeg("sand"));

		SelectorContainer activity = openAlbum("Home", 2);
		WebPhotoGridRenderer grid = grid(activity);
		select(grid, 0, R.id.action_delete);
		answer(DialogInterface.BUTTON_NEGATIVE);
		// Answering no keeps both photos in the grid and on the server.
		assertEquals(2, grid.getAdapter().getCount());
		assertTrue(held(home, sea));

		// A click at position 1 while selecting adds Sand to Sea, which the long press selected,
		// so both are deleted.
		grid.onItemClick(grid.getGrid(), null, 1, 0);
		grid.getActionMode().getMenu().performIdentifierAction(R.id.action_delete, 0);
		answer(DialogInterface.BUTTON_POSITIVE);
		run(shadowOf(activity).getNextStartedService(), WebPhotoDeleteService.class);
		assertTrue(Host.runUntil(() -> !held(home, sea) && !held(home, sand), Duration.ofSeconds(5)));
		// Both files are gone from Home on the server, and the grid is empty.
		assertEquals(0, grid.getAdapter().getCount());
	}

	@Test
	public void downloadsSelectedPhotosIntoTheDownloadFolderWhileTheQueueShowsThem() throws Exception {
		// The title has a colon; the expected folder name below has an underscore in its place.
		String home = mServer.addAlbum(EMAIL, "Home: 2024", "private");
		byte[] bytes = jpeg("sea");
		String sea = mServer.addPhoto(EMAIL, home, "Sea", "Blue", bytes);
		File folder = mTemp.newFolder("downloads");
		SettingsManager.setDownloadLocation(mApp, folder.getPath());

		SelectorContainer activity = openAlbum("Home: 2024", 1);
		select(grid(activity), 0, R.id.action_download);
		answer(DialogInterface.BUTTON_POSITIVE);
		ListView queue;
		// The server answers nothing while the test holds it, so the download stays in progress.
		synchronized (mServer) {
			run(shadowOf(activity).getNextStartedService(), MediaDownloadService.class);
			ShadowNotificationManager notifications = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
			// The notification with the id the test expects carries the intent that opens the
			// download queue.
			assertTrue(Host.runUntil(() -> notifications.getNotification(3) != null, Duration.ofSeconds(5)));
			Intent[] opens = shadowOf(notifications.getNotification(3).contentIntent).getSavedIntents();
			// The last saved intent of that notification builds MediaDownloadQueueRenderer, whose
			// list shows the queue.
			queue = (ListView) Robolectric.buildActivity(MediaDownloadQueueRenderer.class, opens[opens.length - 1]).setup().get().findViewById(R.id.list);
			assertTrue(Host.runUntil(() -> queue.getChildCount() == 1, Duration.ofSeconds(5)));
			// The held download is listed by the photo's title.
			assertEquals("Sea", ((TextView) queue.getChildAt(0).findViewById(R.id.title)).getText().toString());
		}
		// Expected file: the photo id plus .jpg, inside the folder named after the album.
		File file = new File(folder, "Home_ 2024/" + sea + ".jpg");
		assertTrue(Host.runUntil(() -> file.exists() && queue.getAdapter().getCount() == 0, Duration.ofSeconds(5)));
		assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
		// Once the hold ends, the bytes must match the server's copy, the queue must be empty, and
		// the path must have been passed to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
	}

	@Test
	public void cancellingAnImageShareSharesNothingAndGivesTheCacheItsFilesBack() throws Exception {
		String home = mServer.addAlbum(EMAIL, "Home", "private");
		byte[] bytes = jpeg("sea");
		mServer.addPhoto(EMAIL, home, "Sea", null, bytes);
		mServer.addPhoto(EMAIL, home, "Sand", null, jpeg("sand"));

		SelectorContainer activity = openAlbum("Home", 2);
		WebPhotoGridRenderer grid = grid(activity);
		// The first photo is in the media cache already, as after viewing it.
		File cache = SettingsManager.getMediaCachePath(mApp, SettingsManager.getCurrentAccount(mApp), true, SettingsManager.getPhotoSize(mApp));
		File first = new File(cache, ((WebPhoto) grid.getAdapter().getItem(0)).getPicasaId());
		cache.mkdirs();
		Files.write(first.toPath(), bytes);
		grid.getGrid().getOnItemLongClickListener().onItemLongClick(grid.getGrid(), null, 0, 0);
		// Long-press on 0 and click on 1 select both photos.
		grid.onItemClick(grid.getGrid(), null, 1, 0);
		grid.getActionMode().getMenu().performIdentifierAction(R.id.action_share, 0);
		// The server answers nothing while the test holds it, so the second photo stays loading.
		synchronized (mServer) {
			// Item 1 of the share choice picks image sharing, which shows a progress dialog.
			ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 0);
			ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
			// Progress reaches 1 from the cached photo alone, and the dialog is cancelled while
			// the second is still pending.
			assertTrue(Host.runUntil(() -> progress.getProgress() == 1, Duration.ofSeconds(5)));
			progress.cancel();
		}
		// Waits until the first file is back under its plain id or an activity was started; the
		// result is ignored, and the assertions that follow decide.
		Host.runUntil(() -> first.exists() || shadowOf(activity).peekNextStartedActivity() != null, Duration.ofSeconds(5));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Nothing is shared, and no .jpg file is left in the cache.
		assertEquals(0, cache.listFiles((dir, name) -> name.endsWith(".jpg")).length);
	}

	private static void run(Intent intent, Class<? extends android.app.Service> service) {
		assertEquals(service.getName(), intent.getComponent().getClassName());
		// Creates the service and delivers the intent once, with flags 0 and start id 1.
		Robolectric.buildService(service, intent).create().startCommand(0, 1);
	}

	/** Picks the album (by title, or none) in the album picker the grid opened, then the button. */
	private static void pick(SelectorContainer activity, String title, int button) throws Exception {
		// The grid started the album picker for a result; its intent builds DialogContainer.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		DialogContainer dialog = Robolectric.buildActivity(DialogContainer.class, pick).setup().get();
		GridView albums = (GridView) dialog.findViewById(R.id.grid);
		// Waits for Away to appear whether a title is picked or not, so the picker has loaded
		// before a cancel too.
		assertTrue(Host.runUntil(() -> position(albums, "Away") >= 0, Duration.ofSeconds(5)));
		if (title != null)
			albums.performItemClick(null, position(albums, title), 0);
		dialog.findViewById(button).performClick();
		// Hands the picker's result back to the grid's activity, as Robolectric does not deliver
		// it between separately built activities.
		shadowOf(activity).receiveResult(pick, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
	}

	/** Presses a button of the dialog on screen. */
	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Runs the work the button posted before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static WebPhotoGridRenderer grid(SelectorContainer activity) {
		// The renderer is the fragment in frame_content.
		return (WebPhotoGridRenderer) activity.getSupportFragmentManager().findFragmentById(R.id.frame_content);
	}

	/** Long-presses the item and picks the action from the action mode's menu. */
	private static void select(WebPhotoGridRenderer grid, int position, int action) {
		// Long-presses through the listener with no view, which starts the action mode whose menu
		// is then used.
		grid.getGrid().getOnItemLongClickListener().onItemLongClick(grid.getGrid(), null, position, 0);
		grid.getActionMode().getMenu().performIdentifierAction(action, 0);
	}

	/** Opens the album from the web album list, as a user taps it, and waits for its photos. */
	private SelectorContainer openAlbum(String title, int photos) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The album list is the grid in the fragment in frame_master of MainActivity.
		GridView albums = (GridView) main.getSupportFragmentManager().findFragmentById(R.id.frame_master).getView().findViewById(R.id.grid);
		assertTrue(Host.runUntil(() -> position(albums, title) >= 0, Duration.ofSeconds(5)));
		albums.performItemClick(null, position(albums, title), 0);
		// Builds SelectorContainer from the intent the album click started.
		SelectorContainer activity = Robolectric.buildActivity(SelectorContainer.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Waits until the grid holds the expected number of photos.
		assertTrue(Host.runUntil(() -> grid(activity).getAdapter().getCount() == photos, Duration.ofSeconds(5)));
		return activity;
	}

	private boolean held(String albumId, String photoId) {
		// A photo is held by an album while EMAIL/albumId/photoId.jpg exists in the server's data
		// folder.
		return new File(mData, EMAIL + "/" + albumId + "/" + photoId + ".jpg").exists();
	}

	private static int position(GridView grid, String title) {
		// Returns -1 while the adapter is null or no album has the title, so runUntil can poll it
		// until the list loads.
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++)
			if (title.equals(((WebAlbum) grid.getAdapter().getItem(i)).getTitle()))
				return i;
		return -1;
	}

	private byte[] jpeg(String name) throws Exception {
		// Makes a 64x48 JPEG named name.jpg at the temp root and returns its bytes.
		return Files.readAllBytes(StandinServer.jpeg(new File(mTemp.getRoot(), name + ".jpg"), 64, 48).toPath());
	}
}
