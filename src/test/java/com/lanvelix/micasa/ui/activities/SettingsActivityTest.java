package com.lanvelix.micasa.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.receivers.FileScanAlarmReceiver;
import com.lanvelix.micasa.testing.Host;
import com.lanvelix.micasa.testing.StandinServer;
import com.lanvelix.micasa.ui.activities.base.AuthenticatedActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import standin.server.WebAlbumServer;

/**
 * Settings: what the screen stores is what SettingsManager reads back; the auto-upload alarm,
 * clearing the cache, the slideshow interval rule and the screens opened from here.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private Application mApp;
	private MainActivity mMain;
	/**
	 * The intent the main activity started for settings, kept as the request key when the settings
	 * result is handed back to the main activity.
	 */
	private Intent mRequest;
	private SettingsActivity mSettings;
	private WebAlbumServer mServer;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		// Each test gets a fresh server, stopped in tearDown; the two accounts own different
		// albums, so a switch of account shows up as a different album title.
		mServer = StandinServer.start();
		mServer.addAlbum("demo@example.com", "Garden", "private");
		mServer.addAlbum("ann@example.com", "Family Picnic", "public");
		Host.signIn(mApp, mServer, "demo@example.com");
		// The drawer's Settings entry, tapped on the album list.
		mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits up to five seconds for the signed-in account's album, so the drawer is tapped on a
		// loaded list.
		assertTrue(Host.runUntil(() -> MainActivityTest.shows(mMain.getWindow().getDecorView(), "Garden"), Duration.ofSeconds(5)));
		MainActivityTest.click(mMain, 6);
		// The settings screen is launched for a result; Robolectric only records the intent, and
		// the screen is then built by hand from that same intent.
		mRequest = shadowOf(mMain).getNextStartedActivityForResult().intent;
		mSettings = Robolectric.buildActivity(SettingsActivity.class, mRequest).setup().get();
		// Lets work the screen queued on start settle before a test touches its rows.
		Host.run(Duration.ofMillis(100));
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void preferencesStoreWhatSettingsManagerReads() throws Exception {
		// The row is a toggle; one tap flips it from its starting value to off, read back through
		// SettingsManager.
		click(mSettings, R.string.title_accounts_use_native);
		assertFalse(SettingsManager.getUseNativeAccounts(mApp));

		click(mSettings, R.string.title_thumbnail_size);
		// Picks the fifth entry of the size list, which the test expects to be stored as size spec
		// 288c.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 4, 4);
		Host.run(Duration.ofMillis(50));
		assertEquals("288c", SettingsManager.getThumbnailSize(mApp).getSizeSpec());

		enter(R.string.title_slideshow_interval, "7");
		// The row takes seconds; 7 is stored as 7000 milliseconds.
		assertEquals(7000, SettingsManager.getSlideShowInterval(mApp));
		// The interval must lie in 1..30 seconds.
		enter(R.string.title_slideshow_interval, "31");
		// 31 is one past the upper bound, so a toast appears and the stored value stays at 7000.
		assertEquals(mApp.getString(R.string.msg_slideshow_interval_error), ShadowToast.getTextOfLatestToast());
		assertEquals(7000, SettingsManager.getSlideShowInterval(mApp));
	}

	@Test
	public void deviceAccountsOffDropsTheAccountAndTheSignInPageOpensTheNewAccountsAlbums() throws Exception {
		View decor = mMain.getWindow().getDecorView();
		click(mSettings, R.string.title_accounts_use_native);
		// Back finishes settings; its result code and intent are then handed to the main activity
		// by hand.
		mSettings.onBackPressed();
		shadowOf(mMain).receiveResult(mRequest, shadowOf(mSettings).getResultCode(), shadowOf(mSettings).getResultIntent());
		// Turning device accounts off clears the current account, and the main activity then asks
		// for a sign-in.
		assertFalse(SettingsManager.getCurrentAccount(mApp).isSet());
		ShadowActivity.IntentForResult signIn = shadowOf(mMain).getNextStartedActivityForResult();
		assertEquals(WebAuthActivity.class.getName(), signIn.intent.getComponent().getClassName());
		// The request code the main activity uses for the sign-in page.
		assertEquals(102, signIn.requestCode);

		// On the sign-in page the user picks ann@example.com.
		WebAuthActivity auth = Robolectric.buildActivity(WebAuthActivity.class, signIn.intent).setup().get();
		WebView web = (WebView) auth.findViewById(R.id.web_view);
		// Hands the client the loaded URL plus a user parameter, with the at sign encoded as %40,
		// as a navigation the page made.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, shadowOf(web).getLastLoadedUrl() + "&user=ann%40example.com");
		// Reports the page as finished with the title the server returned for it.
		AuthenticatedActivityTest.pageFinished(auth, AuthenticatedActivityTest.page(auth));
		assertTrue(Host.runUntil(auth::isFinishing, Duration.ofSeconds(5)));
		// No result intent: only the result code tells the main activity how the sign-in ended.
		shadowOf(mMain).receiveResult(signIn.intent, shadowOf(auth).getResultCode(), null);
		assertTrue(Host.runUntil(() -> MainActivityTest.shows(decor, "Family Picnic"), Duration.ofSeconds(5)));
		// The earlier account's album is no longer on screen.
		assertFalse(MainActivityTest.shows(decor, "Garden"));
	}

	@Test
	public void autoUploadSetsAndCancelsTheScanAlarm() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
		click(mSettings, R.string.title_scan_upload);
		assertTrue(SettingsManager.getUploadPhotosFromOtherApps(mApp));
		// Turning auto-upload on schedules a repeating alarm every 3 minutes, 180000 ms, that
		// fires FileScanAlarmReceiver.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(3 * 60 * 1000, alarm.getIntervalMs());
		assertEquals(FileScanAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// A new interval while on reschedules the alarm.
		click(mSettings, R.string.title_scan_upload_interval);
		// The second interval entry, expected to be 10 minutes, 600000 ms, replacing the earlier
		// alarm.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		Host.run(Duration.ofMillis(50));
		assertEquals(10 * 60 * 1000, alarms.getNextScheduledAlarm().getIntervalMs());

		click(mSettings, R.string.title_scan_upload);
		assertFalse(SettingsManager.getUploadPhotosFromOtherApps(mApp));
		// Turning it off cancels the alarm, so none is left scheduled.
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void clearsTheCacheAndOpensTheQueueAndFolderScreens() throws Exception {
		// Plants a 1000-byte file a few folders deep under the cache root, so clearing must remove
		// nested content.
		File cached = new File(SettingsManager.getRootCachePath(mApp, false), "all/media/1024u/photo.jpg");
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), new byte[1000]);
		click(mSettings, R.string.title_browsing_clear_cache);
		// Clearing finishes asynchronously, so the file's removal and the toast are each polled
		// for up to two seconds.
		assertTrue(Host.runUntil(() -> !cached.exists(), Duration.ofSeconds(2)));
		assertTrue(Host.runUntil(() -> mApp.getString(R.string.msg_browsing_clear_cache).equals(ShadowToast.getTextOfLatestToast()), Duration.ofSeconds(2)));

		// Parallel arrays: row title i must open screen i.
		int[] titles = { R.string.photo_upload_queue, R.string.video_upload_queue, R.string.download_queue, R.string.title_upload_folders };
		Class<?>[] screens = { PhotoUploadQueueRenderer.class, VideoUploadQueueRenderer.class, MediaDownloadQueueRenderer.class, AutoUploadFolderSelector.class };
		for (int i = 0; i < titles.length; i++) {
			click(mSettings, titles[i]);
			Intent started = shadowOf(mSettings).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			// Builds each started screen from the intent settings sent, to show it starts;
			// asSubclass fails if the class is not an Activity.
			Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), started).setup();
		}
	}

	/** A tap on the row whose title starts with the string. */
	static void click(SettingsActivity settings, int title) throws Exception {
		// Walks the rows in adapter order; the first title that starts with the string wins.
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Preference preference = (Preference) adapter.getItem(i);
			if (preference.getTitle().toString().startsWith(settings.getString(title))) {
				// The row view from getView is passed so the list's click handling gets an item
				// view, as a real tap would.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				// Gives a dialog or stored value 50 ms of host time to appear before the caller
				// checks.
				Host.run(Duration.ofMillis(50));
				return;
			}
		}
		// No matching row fails the test, naming the title text.
		throw new AssertionError("no row " + settings.getString(title));
	}

	/** Types the text into the row's edit dialog and presses OK. */
	private void enter(int title, String text) throws Exception {
		click(mSettings, title);
		// The dialog that click just opened is the latest one.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < mSettings.getListView().getAdapter().getCount(); i++) {
			Object item = mSettings.getListView().getAdapter().getItem(i);
			// Finds the edit-text row that owns this dialog by identity and types into its field.
			if (item instanceof EditTextPreference && ((EditTextPreference) item).getDialog() == dialog)
				((EditTextPreference) item).getEditText().setText(text);
		}
		// OK commits the typed text; the 50 ms run lets any toast or stored value appear.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(Duration.ofMillis(50));
	}
}
