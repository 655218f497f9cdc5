/*
 * Tests features of web albums held on the local album server: the recent photos list across
 * albums, the map of an album's or a photo's located photos, opening a photo from a map marker,
 * and playing an album video from its web address. Each test writes album folders into mData with
 * album(), then start() launches the server and signs in. Screens are built from the intents
 * earlier screens started, and mMap holds the last map activity so the intents it starts can be
 * read.
 */
package com.lanvelix.micasa.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.AsyncTask;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.lanvelix.micasa.R;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.models.WebPhoto;
import com.lanvelix.micasa.testing.Host;
import com.lanvelix.micasa.testing.StandinServer;
import com.lanvelix.micasa.ui.activities.BrowserContainer;
import com.lanvelix.micasa.ui.activities.MainActivity;
import com.lanvelix.micasa.ui.activities.SelectorContainer;
import com.lanvelix.micasa.ui.activities.WebMapActivity;
import com.lanvelix.micasa.ui.activities.WebVideoPlayer;
import com.lanvelix.micasa.ui.fragments.WebAlbumSelectorTest;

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
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import standin.server.WebAlbumServer;

/**
 * Recent photos, the map of located photos and web video playback, over albums put into the
 * stand-in server's data folder (which carries photo positions and videos).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocatedPhotosAndVideosTest {

	/**
	 * Account under which album() stores folders and start() signs in.
	 */
	private static final String EMAIL = "ann@example.com";

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();
	private File mData;
	private WebAlbumServer mServer;
	private Application mApp;
	/**
	 * Set by map() or by the race test; marker taps start the browser from this activity.
	 */
	private WebMapActivity mMap;

	@Before
	public void setUp() throws Exception {
		mData = mTemp.newFolder("server");
		mApp = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// Every test calls start(), so the server is set by the time this runs.
		mServer.stop();
	}

	@Test
	public void listsRecentPhotosOfAllAlbumsAndMapsTheOneShown() throws Exception {
		// Item properties are id.key=value lines; pos gives latitude then longitude separated by a
		// space, and summary becomes the caption.
		StandinServer.jpeg(new File(album("7001", "title=Trip\n7101.title=Cliff\n7101.summary=Over the sea\n7101.pos=43.5 7.25\n"), "7101.jpg"), 64, 48);
		StandinServer.jpeg(new File(album("7002", "title=Home\n7201.title=Door\n"), "7201.jpg"), 64, 48);
		start();

		// The startup action is STARTUP_OPTION, a dot and the menu string's resource id, which
		// here selects the recent list.
		Intent start = new Intent(mApp, MainActivity.class).setAction(MainActivity.STARTUP_OPTION + "." + R.string.menu_recent);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
		GridView grid = (GridView) main.findViewById(R.id.grid);
		assertTrue(Host.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2, Duration.ofSeconds(5)));
		// The order of the recent list is not fixed, so Cliff's position is looked up.
		grid.performItemClick(null, "Cliff".equals(((WebPhoto) grid.getAdapter().getItem(0)).getTitle()) ? 0 : 1, 0);

		BrowserContainer browser = Robolectric.buildActivity(BrowserContainer.class, shadowOf(main).getNextStartedActivity()).setup().get();
		TextView caption = (TextView) browser.findViewById(R.id.caption);
		assertTrue(Host.runUntil(() -> "Over the sea".equals(caption.getText().toString()), Duration.ofSeconds(5)));
		shadowOf(browser).clickMenuItem(R.id.action_map);

		GoogleMap map = map(shadowOf(browser).getNextStartedActivity());
		// Only the photo on screen is mapped, so there is one marker.
		assertTrue(Host.runUntil(() -> map.getMarkers().size() == 1, Duration.ofSeconds(5)));
		assertEquals("Cliff", map.getMarkers().get(0).getTitle());
	}

	@Test
	public void mapsTheLocatedPhotosOfAnAlbumAndOpensOneFromItsMarker() throws Exception {
		// Inn has no position, so only Cliff and Pier can get markers.
		File trip = album("7001", "title=Trip\n7101.title=Cliff\n7101.pos=43.5 7.25\n7102.title=Inn\n7103.title=Pier\n7103.pos=43.75 7.5\n");
		for (String id : new String[] { "7101", "7102", "7103" })
			StandinServer.jpeg(new File(trip, id + ".jpg"), 64, 48);
		StandinServer.jpeg(new File(album("7002", "title=Home\n"), "7201.jpg"), 64, 48);
		start();
		ConfigurationInfo gl = new ConfigurationInfo();
		gl.reqGlEsVersion = 0x20000;
		// Reports GL ES 2 so the map fragment can draw.
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The map is offered only for an album with located photos.
		SelectorContainer home = open(main, "Home", 1);
		assertFalse(shadowOf(home).getOptionsMenu().findItem(R.id.action_map).isVisible());
		SelectorContainer album = open(main, "Trip", 3);
		// Awaited because the map item appears only after the album's photos are loaded.
		assertTrue(Host.runUntil(() -> shadowOf(album).getOptionsMenu().findItem(R.id.action_map).isVisible(), Duration.ofSeconds(5)));
		shadowOf(album).clickMenuItem(R.id.action_map);

		Intent intent = shadowOf(album).getNextStartedActivity();
		GoogleMap map = map(intent);
		assertTrue(Host.runUntil(() -> map.getMarkers().size() == 2, Duration.ofSeconds(5)));
		// The map uses each item's title as its marker title.
		Marker pier = map.getMarkers().stream().filter(m -> m.getTitle().equals("Pier")).findFirst().get();
		assertEquals(43.75, pier.getPosition().latitude, 0);
		assertEquals(7.5, pier.getPosition().longitude, 0);
		// Tapping the info window opens that photo in a browser started by mMap.
		map.performInfoWindowClick(pier);

		BrowserContainer browser = Robolectric.buildActivity(BrowserContainer.class, shadowOf(mMap).getNextStartedActivity()).setup().get();
		TextView caption = (TextView) browser.findViewById(R.id.caption);
		// Pier is on screen, so the marker opened the right item.
		assertTrue(Host.runUntil(() -> "Pier".equals(caption.getText().toString()), Duration.ofSeconds(5)));
	}

	@Test
	public void aMapLoadedAfterItsPhotoListDrawsEachPhotoOnceAndOpensIt() throws Exception {
		// Two located photos, so exactly two markers are expected whatever the load order.
		File trip = album("7001", "title=Trip\n7101.title=Cliff\n7101.pos=43.5 7.25\n7102.title=Pier\n7102.pos=43.75 7.5\n");
		for (String id : new String[] { "7101", "7102" })
			StandinServer.jpeg(new File(trip, id + ".jpg"), 64, 48);
		start();
		ConfigurationInfo gl = new ConfigurationInfo();
		gl.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
		SelectorContainer album = open(Robolectric.buildActivity(MainActivity.class).setup().get(), "Trip", 2);
		assertTrue(Host.runUntil(() -> shadowOf(album).getOptionsMenu().findItem(R.id.action_map).isVisible(), Duration.ofSeconds(5)));
		shadowOf(album).clickMenuItem(R.id.action_map);
		Intent intent = shadowOf(album).getNextStartedActivity();

		// The map's loaded callback waits on the main looper while the list loads from the album's cache.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Starts with no task running on the pool, so the completed count read next marks a known
		// point.
		assertTrue(Host.runUntil(() -> pool.getActiveCount() == 0, Duration.ofSeconds(5)));
		long done = pool.getCompletedTaskCount();
		// Calls only create(), so the map activity exists but has not started yet.
		ActivityController<WebMapActivity> controller = Robolectric.buildActivity(WebMapActivity.class, intent).create();
		// Polls for up to 500 × 10 ms, five seconds, until one more pool task has finished, so the
		// photo list has loaded before the map's loaded callback can run.
		for (int i = 0; i < 500 && pool.getCompletedTaskCount() == done; i++)
			Thread.sleep(10);
		mMap = controller.start().resume().visible().get();
		GoogleMap map = ((SupportMapFragment) mMap.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// Waits until background work has finished before counting markers.
		assertTrue(Host.runUntil(WebAlbumSelectorTest::idle, Duration.ofSeconds(5)));
		// Two markers, not four: a map that loads late must not draw a photo twice.
		assertEquals(2, map.getMarkers().size());
		GridView photos = (GridView) album.findViewById(R.id.grid);
		for (Marker marker : map.getMarkers()) {
			map.performInfoWindowClick(marker);
			// The browser intent carries the photo's position in the album list; -1 means the
			// extra is missing.
			int index = shadowOf(mMap).getNextStartedActivity().getIntExtra("itemIndex", -1);
			// Each marker must open the photo that has its own title.
			assertEquals(marker.getTitle(), ((WebPhoto) photos.getAdapter().getItem(index)).getTitle());
		}
	}

	@Test
	public void playsAnAlbumsVideoFromItsWebAddress() throws Exception {
		// The start of an MP4 file: a 320x240 video track's header, then the media data.
		byte[] video = ByteBuffer.allocate(2048).putInt(92).put("tkhd".getBytes()).putInt(84, 320 << 16).putInt(88, 240 << 16).array();
		Files.write(new File(album("7001", "title=Trip\n"), "7101.mp4").toPath(), video);
		start();

		SelectorContainer album = open(Robolectric.buildActivity(MainActivity.class).setup().get(), "Trip", 1);
		((GridView) album.findViewById(R.id.grid)).performItemClick(null, 0, 0);
		BrowserContainer browser = Robolectric.buildActivity(BrowserContainer.class, shadowOf(album).getNextStartedActivity()).setup().get();
		// The play button may not exist until the page is built, hence the null check.
		assertTrue(Host.runUntil(() -> browser.findViewById(R.id.play) != null && browser.findViewById(R.id.play).getVisibility() == View.VISIBLE, Duration.ofSeconds(5)));
		browser.findViewById(R.id.play).performClick();

		WebVideoPlayer player = Robolectric.buildActivity(WebVideoPlayer.class, shadowOf(browser).getNextStartedActivity()).setup().get();
		ShadowVideoView videoView = shadowOf((VideoView) player.findViewById(R.id.video));
		// The player starts playing the video's web address at once.
		assertEquals(ShadowVideoView.START, videoView.getCurrentVideoState());
		try (InputStream in = new URL(videoView.getVideoURIString()).openStream()) {
			// Reading that address returns exactly the bytes written to the album folder.
			assertArrayEquals(video, in.readAllBytes());
		}
		TextView status = (TextView) player.findViewById(R.id.status);
		// Buffering shows until the video is prepared, and completion then closes the player.
		assertEquals(mApp.getString(R.string.msg_buffering), status.getText().toString());
		videoView.getOnPreparedListener().onPrepared(null);
		assertEquals("", status.getText().toString());
		videoView.getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());
	}

	private GoogleMap map(Intent intent) {
		// Kept in mMap so the intents started by marker taps can be read.
		mMap = Robolectric.buildActivity(WebMapActivity.class, intent).setup().get();
		return ((SupportMapFragment) mMap.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** Writes an album folder with its properties into the server's data folder. */
	private File album(String id, String properties) throws Exception {
		// Returns the album's folder, where the tests then write its media files.
		return StandinServer.album(mData, EMAIL, id, properties);
	}

	private void start() throws Exception {
		mServer = StandinServer.start(mData);
		// Signs the app in to the running server as EMAIL, so the web album screens load from it.
		Host.signIn(mApp, mServer, EMAIL);
	}

	/** Taps the album in the web album list and waits for its photos. */
	private static SelectorContainer open(MainActivity main, String title, int photos) throws Exception {
		GridView albums = (GridView) main.findViewById(R.id.grid);
		assertTrue(Host.runUntil(() -> albums.getAdapter() != null && albums.getAdapter().getCount() > 0, Duration.ofSeconds(5)));
		// Album titles are distinct in these tests, so exactly one album is tapped.
		for (int i = 0; i < albums.getAdapter().getCount(); i++)
			if (title.equals(((WebAlbum) albums.getAdapter().getItem(i)).getTitle()))
				albums.performItemClick(null, i, 0);
		SelectorContainer album = Robolectric.buildActivity(SelectorContainer.class, shadowOf(main).getNextStartedActivity()).setup().get();
		GridView grid = (GridView) album.findViewById(R.id.grid);
		// Waits for the exact photo count, so callers also check how many photos the album shows.
		assertTrue(Host.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == photos, Duration.ofSeconds(5)));
		return album;
	}
}
