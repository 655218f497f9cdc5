/*
 * End-to-end tests of automatic upload. Each test turns on scan settings and adds media dated
 * relative to photoScannerStartTime. It then fires the boot broadcast, the scan alarm or the scan
 * receiver, runs the upload services that get started, and inspects the server's Drop Box album
 * through helpers inherited from MediaJobBase.
 */
package com.lanvelix.micasa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.LocalPhotoScanManager;
import com.lanvelix.micasa.receivers.FileScanAlarmReceiver;
import com.lanvelix.micasa.services.PhotoUploadService;
import com.lanvelix.micasa.services.VideoUploadService;
import com.lanvelix.micasa.testing.Device;
import com.lanvelix.micasa.testing.Host;
import com.lanvelix.micasa.ui.activities.AutoUploadFolderSelector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.time.Duration;
import java.util.Properties;

/** Job 7: new media uploaded on their own, after boot, from the folders the user keeps in. */
public class AutoUploadJobTest extends MediaJobBase {

	@Test
	public void afterBootTheAlarmUploadsNewPhotosOutsideExcludedFolders() throws Exception {
		long now = System.currentTimeMillis();
		// The scanner start is one hour back, so only media newer than that count as new.
		settings().putBoolean("scanUpload", true).putLong("photoScannerStartTime", now - 3600000).commit();
		File camera = mTemp.newFolder("DCIM", "Camera");
		// Two hours old, so it predates the scanner start and is expected never to get a Picasa
		// id.
		int old = Device.addPhoto(mContext, camera, "old.jpg", now - 7200000, 0, 0);
		int fresh = Device.addPhoto(mContext, camera, "new.jpg", now - 60000, 0, 0);
		int shot = Device.addPhoto(mContext, mTemp.newFolder("Screenshots"), "shot.jpg", now - 60000, 0, 0);
		// scanUploadVideo is not set here, so the video must not add a second title to Drop Box.
		Device.addVideo(mContext, camera, "clip.mp4", now - 60000);
		open(R.string.menu_local_photos);
		AutoUploadFolderSelector folders = Robolectric.buildActivity(AutoUploadFolderSelector.class).setup().get();
		ListView list = (ListView) folders.findViewById(R.id.list);
		Host.runUntil(() -> list.getAdapter() != null, Duration.ofSeconds(5));
		// Clicks the second folder row. The assertions below expect shot.jpg to be left out while
		// new.jpg goes up.
		shadowOf(list).performItemClick(1);

		// The scan manager is turned off before the boot broadcast, so the alarm checked next has
		// to come from boot handling.
		LocalPhotoScanManager.getInstance().disable(mContext);
		mContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		// The alarm repeats every 3 minutes (180000 ms) and first fires within 20 seconds of now.
		assertEquals(3 * 60 * 1000, alarm.interval);
		assertTrue(alarm.triggerAtTime <= SystemClock.elapsedRealtime() + 20 * 1000);
		// Firing the alarm's pending intent and idling the main looper delivers it, which starts
		// the photo service and then the video service, in that order.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent photos = shadowOf(mContext).getNextStartedService();
		Intent videos = shadowOf(mContext).getNextStartedService();
		run(PhotoUploadService.class, photos);
		run(VideoUploadService.class, videos);

		Properties dropBox = serverAlbum("Drop Box");
		// Exactly one title, new, taken from new.jpg without its extension.
		assertEquals("new", dropBox.getProperty(picasaId(fresh) + ".title"));
		assertEquals(1, dropBox.stringPropertyNames().stream().filter(key -> key.endsWith(".title")).count());
		// The excluded screenshot's Picasa id is expected to read -1, while the old photo has
		// none.
		assertEquals("-1", picasaId(shot));
		assertNull(picasaId(old));
	}

	@Test
	public void newVideosGoWhenVideoUploadIsOn() throws Exception {
		long now = System.currentTimeMillis();
		// Only video upload is on; old.mp4 at two hours predates the one-hour start time.
		settings().putBoolean("scanUploadVideo", true).putLong("photoScannerStartTime", now - 3600000).commit();
		File camera = mTemp.newFolder("DCIM", "Camera");
		Device.addVideo(mContext, camera, "old.mp4", now - 7200000);
		Device.addVideo(mContext, camera, "clip.mp4", now - 60000);
		open(R.string.menu_local_videos);

		// scan returns the photo service, which is not needed here; the video service is the next
		// one started.
		scan();
		run(VideoUploadService.class, shadowOf(mContext).getNextStartedService());
		Properties dropBox = serverAlbum("Drop Box");
		assertTrue(dropBox.containsValue("clip"));
		assertEquals(1, dropBox.stringPropertyNames().stream().filter(key -> key.endsWith(".title")).count());
	}

	@Test
	public void wifiOnlyUploadWaitsForWifiAndBootLeavesNoAlarmWhenOff() throws Exception {
		// A start time of 0 makes every photo new, and wifi-only is on without a wifi connection.
		settings().putBoolean("scanUploadWifi", true).putLong("photoScannerStartTime", 0).commit();
		Device.addPhoto(mContext, mTemp.newFolder("DCIM", "Camera"), "new.jpg", System.currentTimeMillis(), 0, 0);
		open(R.string.menu_local_photos);

		PhotoUploadService service = run(PhotoUploadService.class, scan());
		NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// The photo service posts notification 1 with the no-wifi title instead of uploading.
		assertEquals(mContext.getString(R.string.title_scan_no_wifi),
				shadowOf(shadowOf(notifications).getNotification(1)).getContentTitle().toString());
		// With nothing sent, no Drop Box album exists on the server.
		assertNull(serverAlbum("Drop Box"));

		LocalPhotoScanManager.getInstance().disable(mContext);
		mContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// scanUpload is not set in this test, so, unlike the first test, boot schedules no alarm.
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
	}

	/** The scan alarm goes off; returns the photo upload service it starts (the video one is next). */
	private Intent scan() {
		// An explicit broadcast to the scan receiver, standing for the alarm going off.
		mContext.sendBroadcast(new Intent(mContext, FileScanAlarmReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(mContext).getNextStartedService();
	}
}
