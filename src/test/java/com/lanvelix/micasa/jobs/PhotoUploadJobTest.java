package com.lanvelix.micasa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.services.PhotoUploadService;
import com.lanvelix.micasa.testing.Device;
import com.lanvelix.micasa.testing.Host;
import com.lanvelix.micasa.testing.StandinServer;
import com.lanvelix.micasa.ui.activities.PhotoUploadQueueRenderer;
import com.lanvelix.micasa.ui.activities.SelectorContainer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

/** Job 4: uploading photos from the selection and from other apps' shares. */
public class PhotoUploadJobTest extends MediaJobBase {

	/**
	 * Two albums exist, so the picker must list 2 rows and the photo goes to the one picked by
	 * title rather than by position.
	 */
	@Test
	public void userUploadsSelectedPhotoToTheAlbumChosen() throws Exception {
		mServer.addAlbum(EMAIL, "Trip", "private");
		mServer.addAlbum(EMAIL, "Home", "private");
		// The photo is stamped with the current time so that it falls in the Today group that
		// openToday opens.
		int id = Device.addPhoto(mContext, mTemp.newFolder("DCIM", "Camera"), "a.jpg", System.currentTimeMillis(), 0, 0);

		SelectorContainer selector = openToday(R.string.menu_local_photos);
		GridView photos = grid(selector, 1);
		// A long click starts selection mode with the grid's single photo selected.
		photos.getOnItemLongClickListener().onItemLongClick(photos, photos.getChildAt(0), 0, 0);
		// The upload action is looked up through the window's decor view rather than the
		// activity's content view.
		selector.getWindow().getDecorView().findViewById(R.id.action_upload).performClick();
		pickAlbum(selector, "Trip", 2);
		// run returns only after the service has called stopSelf for start id 1, so the checks
		// below see the finished upload.
		PhotoUploadService service = run(PhotoUploadService.class, shadowOf(selector).getNextStartedService());

		Properties trip = serverAlbum("Trip");
		// The server keys each photo's title by the picasa ID that the app wrote into the photo's
		// media store row, so the ID links the local photo to the uploaded one.
		assertEquals("a", trip.getProperty(picasaId(id) + ".title"));
		NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// The service's notification with id 1 must end its title with "(100%)", meaning the
		// progress it last reported was complete.
		assertTrue(shadowOf(shadowOf(notifications).getNotification(1)).getContentTitle().toString().endsWith("(100%)"));
	}

	/**
	 * A share whose screen is recreated mid-load: the album result must still be applied once the
	 * held reload of the shared photo finally runs.
	 */
	@Test
	public void aSharedPhotoGoesToTheAlbumPickedWhileTheRecreatedScreenStillLoadsIt() throws Exception {
		mServer.addAlbum(EMAIL, "Trip", "private");
		int id = Device.addPhoto(mContext, mTemp.newFolder("DCIM", "Camera"), "a.jpg", System.currentTimeMillis(), 0, 0);
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));

		ActivityController<PhotoUploadQueueRenderer> screen = shareTo(send);
		// The recreated screen's reload of the shared photo is held until the picked album is back.
		List<Runnable> reload = new ArrayList<Runnable>();
		// From here until reset, AsyncTask work is collected into reload instead of being run, so
		// the recreated screen's load stays pending.
		ShadowPausedAsyncTask.overrideExecutor(reload::add);
		screen.recreate();
		// The executor is restored before the picker opens so that the picker's own album load
		// runs normally.
		ShadowPausedAsyncTask.reset();
		pickAlbum(screen.get(), "Trip", 1);
		// The held tasks run only after the album result has been delivered, which reverses the
		// usual order of load, then pick.
		reload.forEach(Runnable::run);
		// The test polls because the service start comes from the released work rather than from
		// pickAlbum itself.
		Host.runUntil(() -> shadowOf(screen.get()).peekNextStartedService() != null, Duration.ofSeconds(5));
		run(PhotoUploadService.class, shadowOf(screen.get()).getNextStartedService());

		assertEquals("a", serverAlbum("Trip").getProperty(picasaId(id) + ".title"));
	}

	/**
	 * Caption prompt on and album prompt off: after the account is chosen the app asks only for a
	 * caption, and the photos land in the album titled "Drop Box".
	 */
	@Test
	public void sharedPhotosGoToTheDefaultAlbumWithTheCaption() throws Exception {
		settings().putBoolean("manualUploadPromptForCaption", true).putBoolean("manualUploadPromptForAlbum", false).commit();
		File camera = mTemp.newFolder("DCIM", "Camera");
		int id = Device.addPhoto(mContext, camera, "a.jpg", System.currentTimeMillis(), 0, 0);
		// This second photo exists only as a file and is shared by a file URI, so it has no media
		// store row and no picasa ID.
		File file = StandinServer.jpeg(new File(camera, "b.jpg"), 64, 48);
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
		uris.add(Uri.fromFile(file));
		// ACTION_SEND_MULTIPLE carries both URIs in a single EXTRA_STREAM list.
		Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

		PhotoUploadQueueRenderer renderer = share(send);
		AlertDialog caption = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(caption).getView()).setText("From the beach");
		// click also idles the main looper, so the dialog's handler has run before the next step.
		click(caption, AlertDialog.BUTTON_POSITIVE);
		run(PhotoUploadService.class, shadowOf(renderer).getNextStartedService());

		Properties dropBox = serverAlbum("Drop Box");
		String picasaId = picasaId(id);
		assertEquals("a", dropBox.getProperty(picasaId + ".title"));
		assertEquals("From the beach", dropBox.getProperty(picasaId + ".summary"));
		// Two summary keys show that the one caption was stored for both photos, not just the
		// media store one.
		assertEquals(2, dropBox.stringPropertyNames().stream().filter(key -> key.endsWith(".summary")).count());
		// The file-shared photo has no ID to look up, so its presence is checked by a stored
		// value.
		assertTrue(dropBox.containsValue("b.jpg"));
		// Uploading does not remove the shared source file.
		assertTrue(file.exists());
	}

	/**
	 * Resizing is on with a size of "32", and the album prompt is off, so the single shared photo
	 * goes straight to "Drop Box".
	 */
	@Test
	public void uploadsAreResizedPerSettings() throws Exception {
		settings().putBoolean("manualUploadPromptForAlbum", false).putBoolean("photoUploadResize", true)
				.putString("photoUploadSize", "32").commit();
		File camera = mTemp.newFolder("DCIM", "Camera");
		int id = Device.addPhoto(mContext, camera, "a.jpg", System.currentTimeMillis(), 0, 0);
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));

		PhotoUploadQueueRenderer renderer = share(send);
		run(PhotoUploadService.class, shadowOf(renderer).getNextStartedService());

		// The server stores each photo's bytes as <picasa ID>.jpg inside the album's folder, which
		// serverAlbum returns as "dir".
		File uploaded = new File(serverAlbum("Drop Box").getProperty("dir"), picasaId(id) + ".jpg");
		assertEquals(32, ImageIO.read(uploaded).getWidth());
		// The local file keeps its width of 64, so resizing never rewrites the source.
		assertEquals(64, ImageIO.read(new File(camera, "a.jpg")).getWidth());
	}

	/**
	 * Two photos are selected; one can't be read, and the other must still reach the server.
	 */
	@Test
	public void aPhotoThatFailsIsGivenUpAfterRetriesAndTheRestStillGo() throws Exception {
		settings().putBoolean("manualUploadPromptForAlbum", false).commit();
		File camera = mTemp.newFolder("DCIM", "Camera");
		long now = System.currentTimeMillis();
		int lost = Device.addPhoto(mContext, camera, "a.jpg", now, 0, 0);
		int kept = Device.addPhoto(mContext, camera, "b.jpg", now - 1000, 0, 0);
		// Only the file is deleted, so the media store row remains: the grid still lists the
		// photo, but reading it fails.
		new File(camera, "a.jpg").delete();

		SelectorContainer selector = openToday(R.string.menu_local_photos);
		GridView photos = grid(selector, 2);
		photos.getOnItemLongClickListener().onItemLongClick(photos, photos.getChildAt(0), 0, 0);
		// Once the long click has started selection mode, a plain click on the second cell adds it
		// to the selection.
		photos.getOnItemClickListener().onItemClick(photos, photos.getChildAt(1), 1, 1);
		selector.getWindow().getDecorView().findViewById(R.id.action_upload).performClick();
		// With no album prompt, the upload action opens a dialog, which the test answers with its
		// positive button.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		run(PhotoUploadService.class, shadowOf(selector).getNextStartedService());

		// No picasa ID was written back for the missing photo, so it never reached the server.
		assertNull(picasaId(lost));
		assertEquals("b", serverAlbum("Drop Box").getProperty(picasaId(kept) + ".title"));
	}


	/**
	 * Only the activity is needed here, so the controller from shareTo is unwrapped.
	 */
	private PhotoUploadQueueRenderer share(Intent send) throws Exception {
		return shareTo(send).get();
	}

	/**
	 * Another app shares to this one; the user picks the device account when asked. Returns once the
	 * app shows a dialog, starts the upload or opens the album picker.
	 */
	private ActivityController<PhotoUploadQueueRenderer> shareTo(Intent send) throws Exception {
		// Setting the class makes the share intent explicit, so Robolectric builds the receiving
		// activity with the intent's action, type and stream extras.
		send.setClass(mContext, PhotoUploadQueueRenderer.class);
		ActivityController<PhotoUploadQueueRenderer> controller = Robolectric.buildActivity(PhotoUploadQueueRenderer.class, send).setup();
		PhotoUploadQueueRenderer renderer = controller.get();
		// If no dialog shows within 5 seconds, chooser below is null and the click throws.
		Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, Duration.ofSeconds(5));
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// Row 0 is the device account that setUp registered.
		chooser.getListView().performItemClick(null, 0, 0);
		// The app moves on in one of three ways, depending on the settings: a new dialog, a
		// started upload service or an album picker awaiting its result.
		Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != chooser
				|| shadowOf(renderer).peekNextStartedService() != null
				|| shadowOf(renderer).peekNextStartedActivityForResult() != null, Duration.ofSeconds(5));
		return controller;
	}
}
