/*
 * Drives the photo viewer and both slideshows against a server whose data folder the test keeps,
 * so stored() can read back what the server saved. setUp seeds Garden with Rose, captioned Red,
 * and Tulip, with no caption. openPhoto reaches the viewer as a user does: it goes through
 * WebPhotoSelectorTest.openAlbum, clicks a grid cell and builds BrowserContainer from the intent
 * that click started. The tests page and read captions, confirm the cover and wallpaper dialogs,
 * and run slideshows at an interval put into shared preferences.
 */
package com.lanvelix.micasa.ui.fragments;

import static com.lanvelix.micasa.ui.fragments.WebAlbumSelectorTest.EMAIL;
import static com.lanvelix.micasa.ui.fragments.WebAlbumSelectorTest.find;
import static com.lanvelix.micasa.ui.fragments.WebAlbumSelectorTest.grid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.SlideshowManager;
import com.lanvelix.micasa.testing.Host;
import com.lanvelix.micasa.testing.StandinServer;
import com.lanvelix.micasa.ui.activities.BrowserContainer;
import com.lanvelix.micasa.ui.activities.MainActivity;
import com.lanvelix.micasa.ui.activities.SlideShowContainer;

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
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import standin.server.WebAlbumServer;

/**
 * Job: the photo viewer (WebPhotoBrowser in BrowserContainer, opened from the album's grid) and
 * the slideshow of all albums (WebAlbumSlideshow in SlideShowContainer, from the album list).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPhotoBrowserTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();
	/**
	 * Data folder the server writes to; stored() reads album.properties files from it.
	 */
	private File mData;
	private WebAlbumServer mServer;
	/**
	 * mTulip is the photo the cover test expects in the album's cover property.
	 */
	private String mGarden, mTulip;

	@Before
	public void setUp() throws Exception {
		mData = mTemp.newFolder();
		mServer = StandinServer.start(mData);
		mGarden = mServer.addAlbum(EMAIL, "Garden", "private");
		mServer.addPhoto(EMAIL, mGarden, "Rose", "Red", jpeg("rose.jpg"));
		mTulip = mServer.addPhoto(EMAIL, mGarden, "Tulip", null, jpeg("tulip.jpg"));
	}

	@After
	public void tearDown() throws Exception {
		// SlideshowManager is a singleton whose state outlives the activity; stopping it keeps one
		// test's slideshow from running into the next.
		SlideshowManager.getInstance().stop();
		Host.runUntil(WebAlbumSelectorTest::idle, Duration.ofSeconds(10));
		mServer.stop();
	}

	@Test
	public void pagesWithCaptionsThenSetsTheAlbumCoverAndTheWallpaper() throws Exception {
		// The grid lists Tulip at 0 and Rose at 1, so this opens Rose, whose caption is Red.
		Activity browser = openPhoto(mServer, 1);
		TextView caption = (TextView) browser.findViewById(R.id.caption);
		assertTrue(Host.runUntil(() -> "Red".equals(caption.getText().toString()), Duration.ofSeconds(10)));
		// a photo without a caption shows its title
		find(browser.getWindow().getDecorView(), ViewPager.class).setCurrentItem(0);
		assertEquals("Tulip", caption.getText().toString());

		shadowOf(browser).clickMenuItem(R.id.action_set_thumbnail);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The cover is set on the photo on screen, Tulip, and the server is expected to write its
		// id to the album's cover property.
		assertTrue(Host.runUntil(() -> mTulip.equals(stored(mData, mGarden).getProperty("cover")), Duration.ofSeconds(10)));

		// once the photo on screen has loaded
		WallpaperManager wallpaper = WallpaperManager.getInstance(browser);
		assertTrue(Host.runUntil(WebAlbumSelectorTest::idle, Duration.ofSeconds(10)));
		shadowOf(browser).clickMenuItem(R.id.set_wallpaper);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The wallpaper is set in the background, so the test polls until a system bitmap exists.
		assertTrue(Host.runUntil(() -> shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM) != null, Duration.ofSeconds(10)));
		Bitmap bitmap = shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertEquals(40, bitmap.getWidth());
		// The wallpaper must keep the 40x30 size of the source JPEG.
		assertEquals(30, bitmap.getHeight());
	}

	@Test
	public void theSlideshowGoesOnFromThePageSwipedTo() throws Exception {
		mServer.addPhoto(EMAIL, mGarden, "Lily", "White", jpeg("lily.jpg"));
		Application app = RuntimeEnvironment.getApplication();
		// Shared preference read as the slideshow interval; the waits below allow 5 seconds for a
		// page change.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.SLIDESHOW_INTERVAL), "1").commit();
		Activity browser = openPhoto(mServer, 1);
		ViewPager pager = find(browser.getWindow().getDecorView(), ViewPager.class);
		// Three pages: Rose, Tulip and the added Lily.
		assertTrue(Host.runUntil(() -> WebAlbumSelectorTest.idle() && pager.getAdapter().getCount() == 3, Duration.ofSeconds(10)));
		pager.setCurrentItem(0);
		shadowOf(browser).clickMenuItem(R.id.slideshow);
		assertTrue(Host.runUntil(() -> pager.getCurrentItem() != 0, Duration.ofSeconds(5)));
		// The viewer was opened at page 1 but moved to 0, so landing on 1 shows the slideshow went
		// on from the page swiped to rather than the page opened, which would give 2.
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void theSlideshowShowsThePhotosOfEveryAlbum() throws Exception {
		// A second album, Coast, with Wave captioned Blue, so the slideshow has photos from two
		// albums.
		mServer.addPhoto(EMAIL, mServer.addAlbum(EMAIL, "Coast", "private"), "Wave", "Blue", jpeg("wave.jpg"));
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.SLIDESHOW_INTERVAL), "1").commit();
		MainActivity activity = WebPhotoSelectorTest.start(mServer);
		GridView albums = grid(activity);
		assertTrue(Host.runUntil(() -> albums.getChildCount() == 2, Duration.ofSeconds(10)));
		shadowOf(activity).clickMenuItem(R.id.slideshow);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Checks the action id the slideshow item put on the intent before SlideShowContainer is
		// built from it.
		assertEquals(28, intent.getIntExtra(BrowserContainer.ACTION_ID, 0));
		Activity slideshow = Robolectric.buildActivity(SlideShowContainer.class, intent).setup().get();

		TextView caption = (TextView) slideshow.findViewById(R.id.caption);
		Set<String> seen = new HashSet<>();
		assertTrue(Host.runUntil(() -> {
			seen.add(caption.getText().toString());
			// Collects every caption seen while polling; Red and Blue are captions and Tulip,
			// having none, shows its title, so all three mean photos from both albums appeared.
			return seen.containsAll(Set.of("Red", "Tulip", "Blue"));
		}, Duration.ofSeconds(10)));
		assertTrue(SlideshowManager.getInstance().isRunning());
	}

	/**
	 * Opens the first album's grid and clicks the photo at the index, as the user does.
	 */
	static Activity openPhoto(WebAlbumServer server, int index) throws Exception {
		Activity container = WebPhotoSelectorTest.openAlbum(server);
		GridView grid = (GridView) container.findViewById(R.id.grid);
		// Waits for more cells than the index, so the cell to click exists.
		assertTrue(Host.runUntil(() -> grid.getChildCount() > index, Duration.ofSeconds(10)));
		grid.performItemClick(grid.getChildAt(index), index, 0);
		Intent intent = shadowOf(container).getNextStartedActivity();
		// Checks the action id the click put on the intent before BrowserContainer is built from
		// it.
		assertEquals(22, intent.getIntExtra(BrowserContainer.ACTION_ID, 0));
		return Robolectric.buildActivity(BrowserContainer.class, intent).setup().get();
	}

	/**
	 * What the server keeps of the album in its data folder.
	 */
	static Properties stored(File data, String albumId) {
		Properties properties = new Properties();
		// The server keeps each album's data in EMAIL/albumId/album.properties under its data
		// folder.
		try (FileInputStream in = new FileInputStream(new File(data, EMAIL + "/" + albumId + "/album.properties"))) {
			properties.load(in);
		} catch (IOException e) {
			// Wrapped unchecked so stored() can be called inside runUntil's lambda.
			throw new UncheckedIOException(e);
		}
		return properties;
	}

	/**
	 * Writes a 40x30 JPEG into the temp folder and returns its bytes; each name must be unused,
	 * since newFile fails on an existing file.
	 */
	private byte[] jpeg(String name) throws Exception {
		return Files.readAllBytes(StandinServer.jpeg(mTemp.newFile(name), 40, 30).toPath());
	}
}
