/*
 * Drives the photo browser against a local album server and the Robolectric media router to check
 * casting from start to finish. setUp resets the CastManager singleton, writes an album holding a
 * photo and a video, starts the server and takes the router's first device as the TV. Each test
 * then opens the browser through open(), picks the TV through pickTv() and asserts on what the TV
 * reports: its media, player state, volume and application id. Every wait goes through run(),
 * which fails the test after five seconds, and tearDown stops the server.
 */
package com.lanvelix.micasa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.media.MediaRouter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lanvelix.cast.CastNotificationDialog;
import com.lanvelix.cast.managers.CastManager;
import com.lanvelix.micasa.R;
import com.lanvelix.micasa.models.WebPhoto;
import com.lanvelix.micasa.testing.Host;
import com.lanvelix.micasa.testing.StandinServer;
import com.lanvelix.micasa.ui.activities.BrowserContainer;
import com.lanvelix.micasa.ui.fragments.WebPhotoSelectorTest;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.server.WebAlbumServer;

/**
 * Casting a web album's photo and video to the TV from the photo browser (BrowserContainer 22).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CastTest {

	/**
	 * Account under which setUp stores the album on the server.
	 */
	private static final String EMAIL = "ann@example.com";

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();
	/**
	 * Started in setUp and stopped in tearDown after every test.
	 */
	private WebAlbumServer mServer;
	private Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * The router's first device; its getters report what the app has sent to it, and the tests
	 * assert on them.
	 */
	private CastDevice mTv;
	/**
	 * Set by open() from the album grid: Rose at position 0, Clip at position 1.
	 */
	private WebPhoto mRose, mClip;
	private BrowserContainer mActivity;

	@Before
	public void setUp() throws Exception {
		// Clears the static singleton through reflection so the next CastManager.getInstance()
		// builds a new manager, and a manager left by an earlier test, with its connection state,
		// is not reused.
		Field instance = CastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		File data = mTemp.newFolder("server");
		// Album 7001 is titled Garden, with item 7101 titled Clip and item 7102 titled Rose; only
		// Rose has a summary.
		File album = StandinServer.album(data, EMAIL, "7001", "title=Garden\n7101.title=Clip\n7102.title=Rose\n7102.summary=Red rose\n");
		// The video is 64 zero bytes; the tests check only its address, type and title on the TV,
		// never its contents.
		Files.write(new File(album, "7101.mp4").toPath(), new byte[64]);
		StandinServer.jpeg(new File(album, "7102.jpg"), 40, 30);
		mServer = StandinServer.start(data);
		// pickTv expects this device to be listed as "Living Room TV".
		mTv = MediaRouter.getInstance(mApp).getDevices().get(0);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void castsTheShownPhotoThenTheVideoAndControlsTheTv() throws Exception {
		open();
		// With a device on the router the cast item is shown; withNoTvTheCastButtonIsHidden covers
		// the opposite case.
		assertTrue(mActivity.getOptionsMenu().findItem(R.id.action_cast).isVisible());
		pickTv();
		run(() -> mTv.getMediaInfo() != null);
		assertEquals("CC1AD845", mTv.getApplicationId());
		// Rose is the page shown first, and its cast title is its summary "Red rose" rather than
		// its title.
		assertMedia(mRose.getBrowseablePhoto().getUrl(), "image/jpeg", "Red rose");

		((ViewPager) mActivity.findViewById(R.id.pager)).setCurrentItem(1);
		// Paging to Clip sends Clip to the TV without pressing play; until play is pressed it is
		// shown as a photo.
		run(() -> "Clip".equals(mTv.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE)));
		playButton().performClick();
		// A buffered stream type shows that the video, not Clip's still, has been loaded.
		run(() -> mTv.getMediaInfo().getStreamType() == MediaInfo.STREAM_TYPE_BUFFERED);
		assertMedia(mClip.getVideos().get(0).getUrl(), "video/mpeg4", "Clip");
		// A route change while connected re-announces the state; the playing video stays on.
		mApp.sendBroadcast(new Intent(CastManager.CONNECTION_STATE_CHANGE));
		// Runs the queued main-looper work so the broadcast is handled before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
		assertMedia(mClip.getVideos().get(0).getUrl(), "video/mpeg4", "Clip");

		mActivity.findViewById(R.id.pause_button).performClick();
		// Checked without waiting, so the pause reaches the TV within the click.
		assertEquals(MediaStatus.PLAYER_STATE_PAUSED, mTv.getPlayerState());
		// The resume button appears only once the pause shows in the UI, so the test waits for it
		// before clicking.
		run(() -> mActivity.findViewById(R.id.resume_button).getVisibility() == View.VISIBLE);
		mActivity.findViewById(R.id.resume_button).performClick();
		assertEquals(MediaStatus.PLAYER_STATE_PLAYING, mTv.getPlayerState());
		mActivity.findViewById(R.id.stop_button).performClick();
		// Stopping puts Clip's browseable photo back on the TV, as a JPEG under the same title.
		run(() -> "image/jpeg".equals(mTv.getMediaInfo().getContentType()));
		assertMedia(mClip.getBrowseablePhoto().getUrl(), "image/jpeg", "Clip");

		// The volume key acts on the TV, whose volume then reads 0.8.
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(0.8, mTv.getVolume(), 1e-9);
		// While connected, the cast item opens the CastNotificationDialog activity instead of the
		// chooser; the test builds it from the intent the browser started.
		shadowOf(mActivity).clickMenuItem(R.id.action_cast);
		CastNotificationDialog dialog = Robolectric.buildActivity(CastNotificationDialog.class,
				shadowOf(mActivity).getNextStartedActivity()).setup().get();
		SeekBar slider = (SeekBar) dialog.findViewById(R.id.volume_slider);
		// The slider shows the volume in percent: 0.8 gives 80, and progress 30 below gives 0.3.
		assertEquals(80, slider.getProgress());
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 30, true);
		assertEquals(0.3, mTv.getVolume(), 1e-9);
		dialog.findViewById(R.id.button_disconnect).performClick();
		// Disconnecting stops the receiver application and leaves no notification posted.
		assertNull(mTv.getApplicationId());
		assertEquals(0, shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void joinsTheReceiverTheTvAlreadyRunsAndKeepsControlAfterTheConnectionIsSuspended() throws Exception {
		// A second client connects and launches the app's receiver on the TV first, so the browser
		// has to join a receiver that is already running instead of launching its own.
		GoogleApiClient other = new GoogleApiClient.Builder(mApp).addApi(Cast.API, Cast.CastOptions.builder(mTv, null).build()).build();
		other.connect();
		// Lets the second client finish connecting before the launch call uses it.
		shadowOf(Looper.getMainLooper()).idle();
		Cast.CastApi.launchApplication(other, mApp.getString(R.string.CAST_APP_ID), false);
		open();
		pickTv();
		run(() -> mTv.getMediaInfo() != null);
		((ViewPager) mActivity.findViewById(R.id.pager)).setCurrentItem(1);
		run(() -> "Clip".equals(mTv.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE)));
		playButton().performClick();
		mActivity.findViewById(R.id.pause_button).performClick();
		run(() -> mActivity.findViewById(R.id.resume_button).getVisibility() == View.VISIBLE);

		// Play services suspends the connection, then connects again.
		Field field = CastManager.Sender.class.getDeclaredField("mConnectionCallbacks");
		field.setAccessible(true);
		// Reads the connection callbacks the sender registered, so the test can call them as Play
		// services would.
		GoogleApiClient.ConnectionCallbacks callbacks = (GoogleApiClient.ConnectionCallbacks) field.get(CastManager.getInstance().getSender());
		callbacks.onConnectionSuspended(0);
		callbacks.onConnected(null);
		// Lets the reconnect's work run before resume is pressed; the assertion then shows the
		// session is still under control.
		shadowOf(Looper.getMainLooper()).idle();
		mActivity.findViewById(R.id.resume_button).performClick();
		assertEquals(MediaStatus.PLAYER_STATE_PLAYING, mTv.getPlayerState());
	}

	@Test
	public void withNoTvTheCastButtonIsHidden() throws Exception {
		// With the device removed from the router, the cast item must be hidden.
		MediaRouter.getInstance(mApp).removeDevice(mTv);
		open();
		assertFalse(mActivity.getOptionsMenu().findItem(R.id.action_cast).isVisible());
	}

	@Test
	public void aTvThatCannotBeReachedFailsTheConnectionAndCanBePickedAgain() throws Exception {
		// The device now refuses connections, so picking it must end in STATE_FAILED.
		mTv.setReachable(false);
		open();
		AlertDialog chooser = pickTv();
		run(() -> CastManager.getInstance().getConnectionState() == CastManager.STATE_FAILED);
		assertEquals(mApp.getString(R.string.toast_connection_failed), ShadowToast.getTextOfLatestToast());
		assertNull(mTv.getApplicationId());
		assertNull(mTv.getMediaInfo());
		// A failed connection also clears the selected route, leaves nothing on the TV and posts
		// no notification.
		assertNull(CastManager.getInstance().getSelectedRoute());
		assertEquals(0, shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).size());

		shadowOf(mActivity).clickMenuItem(R.id.action_cast);
		// Tapping cast again after the failure builds a new chooser rather than reusing the first,
		// so the TV can be picked again.
		assertNotSame(chooser, ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Opens the album holding the photo "Rose" and the video "Clip" from the album list, then Rose
	 * from the album's grid, as the user does.
	 */
	private void open() throws Exception {
		// Returns the album selector activity once the album grid is on screen.
		Activity album = WebPhotoSelectorTest.openAlbum(mServer);
		GridView grid = (GridView) album.findViewById(R.id.grid);
		// Waits until both Rose and Clip are drawn.
		run(() -> grid.getChildCount() == 2);
		mRose = (WebPhoto) grid.getAdapter().getItem(0);
		mClip = (WebPhoto) grid.getAdapter().getItem(1);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// The tap only records the browser intent; Robolectric does not launch it, so the test
		// builds the activity from that intent.
		mActivity = Robolectric.buildActivity(BrowserContainer.class, shadowOf(album).getNextStartedActivity()).setup().get();
		// Waits until both items are loaded into the pager before the caller goes on.
		run(() -> ((ViewPager) mActivity.findViewById(R.id.pager)).getAdapter().getCount() == 2);
	}

	private AlertDialog pickTv() {
		// With no connection, the cast item shows a chooser dialog that lists the router's
		// devices.
		shadowOf(mActivity).clickMenuItem(R.id.action_cast);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Living Room TV", chooser.getListView().getItemAtPosition(0));
		chooser.getListView().performItemClick(null, 0, 0);
		return chooser;
	}

	private View playButton() {
		ViewPager pager = (ViewPager) mActivity.findViewById(R.id.pager);
		// The pager keeps neighbouring pages as children; returns the first page whose play button
		// is visible, or null when none is.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View play = pager.getChildAt(i).findViewById(R.id.play);
			if (play.getVisibility() == View.VISIBLE)
				return play;
		}
		return null;
	}

	private void assertMedia(String url, String type, String title) {
		MediaInfo info = mTv.getMediaInfo();
		// The content id is the media's web address.
		assertEquals(url, info.getContentId());
		assertEquals(type, info.getContentType());
		assertEquals(title, info.getMetadata().getString(MediaMetadata.KEY_TITLE));
	}

	private static void run(BooleanSupplier condition) throws InterruptedException {
		// Host.runUntil reports whether the condition became true in time, and false fails the
		// test here.
		assertTrue(Host.runUntil(condition, Duration.ofSeconds(5)));
	}
}
