/*
 * End-to-end camera tests. One covers the in-app camera with caption and album prompts and the
 * device location. Two use the native camera intent with resizing, covering both the local file
 * being deleted after upload and a failed upload leaving no gallery entry under the cache path.
 * One runs the launcher on a device without a camera. backCamera registers a camera, launch opens
 * the launcher from the drawer, and shoot plays the native camera app's part.
 */
package com.lanvelix.micasa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.services.PhotoUploadService;
import com.lanvelix.micasa.testing.Host;
import com.lanvelix.micasa.testing.StandinServer;
import com.lanvelix.micasa.ui.activities.CameraLauncher;
import com.lanvelix.micasa.ui.activities.CameraManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;

import javax.imageio.ImageIO;

/** Job 6: taking a photo with the camera and uploading it. */
public class CameraJobTest extends MediaJobBase {

	@Test
	public void userTakesAPhotoInTheAppCaptionsItAndItReachesTheAlbumWithItsPlace() throws Exception {
		// With both prompts on, the shutter is followed by a caption dialog and then an album
		// choice.
		settings().putBoolean("cameraPromptCaption", true).putBoolean("cameraPromptForAlbum", true).commit();
		mServer.addAlbum(EMAIL, "Trip", "private");
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.5);
		here.setLongitude(2.25);
		// Location permission plus a simulated GPS fix. The server later stores it as latitude
		// then longitude, "48.5 2.25".
		shadowOf(mContext).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		backCamera();

		CameraLauncher launcher = launch();
		// The launcher finishes after starting CameraManager for a result, and that intent builds
		// the camera activity.
		Host.runUntil(launcher::isFinishing, Duration.ofSeconds(5));
		CameraManager camera = Robolectric.buildActivity(CameraManager.class,
				shadowOf(launcher).getNextStartedActivityForResult().intent).setup().get();
		// The activity's private mCamera field is read by reflection, to reach the shadow camera
		// behind it.
		Field field = CameraManager.class.getDeclaredField("mCamera");
		field.setAccessible(true);
		Camera device = (Camera) field.get(camera);
		ShadowCamera shadow = Shadow.extract(device);
		// Delivers one preview frame, an empty byte array, before the shutter is pressed.
		shadow.invokePreviewCallback(new byte[0]);
		camera.findViewById(R.id.shutter).performClick();
		// Reports autofocus success after the shutter click; the caption dialog is expected to be
		// up afterwards.
		shadow.invokeAutoFocusCallback(true, device);
		AlertDialog caption = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(caption).getView()).setText("Sunset");
		click(caption, AlertDialog.BUTTON_POSITIVE);
		// Chooses the Trip album in the picker shown next.
		pickAlbum(camera, "Trip", 1);
		run(PhotoUploadService.class, shadowOf(camera).getNextStartedService());

		Properties trip = serverAlbum("Trip");
		// Server keys read "<id>.<field>", so the photo id is the part before the first dot of the
		// first summary key.
		String id = trip.stringPropertyNames().stream().filter(key -> key.endsWith(".summary")).findFirst().get().split("\\.")[0];
		assertEquals("Sunset", trip.getProperty(id + ".summary"));
		assertEquals("48.5 2.25", trip.getProperty(id + ".pos"));
	}

	@Test
	public void aNativeCameraPhotoIsResizedUploadedAndNotKept() throws Exception {
		// Uploads are resized to 32 pixels. The shot from shoot is 64x48, so the uploaded width
		// must be 32.
		settings().putBoolean("cameraUseNative", true).putBoolean("photoUploadResize", true)
				.putString("photoUploadSize", "32").commit();
		backCamera();

		CameraLauncher activity = launch();
		ShadowActivity.IntentForResult capture = shoot(activity);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// Listed after the camera app wrote the photo but before the result arrives; exactly one
		// file is expected, and it must be gone after the upload.
		File[] taken = new File(SettingsManager.getLocalPhotoDirectory()).listFiles();
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
		run(PhotoUploadService.class, shadowOf(activity).getNextStartedService());

		File dir = new File(serverAlbum("Drop Box").getProperty("dir"));
		File[] uploaded = dir.listFiles((d, name) -> name.endsWith(".jpg"));
		assertEquals(32, ImageIO.read(uploaded[0]).getWidth());
		assertEquals(1, taken.length);
		assertFalse(taken[0].exists());
		// After a photo is handled, the launcher starts the capture intent again for the next
		// shot.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void aNativeCameraPhotoThatCannotBeUploadedLeavesNoCacheCopyInTheGallery() throws Exception {
		settings().putBoolean("cameraUseNative", true).putBoolean("photoUploadResize", true)
				.putString("photoUploadSize", "32").commit();
		backCamera();

		CameraLauncher activity = launch();
		ShadowActivity.IntentForResult capture = shoot(activity);
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
		Intent upload = shadowOf(activity).getNextStartedService();
		// The server is stopped before the upload runs, so the upload fails.
		mServer.stop();
		run(PhotoUploadService.class, upload);

		// Counts media rows whose file path starts with the root cache path; none may be left
		// behind.
		try (Cursor cached = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data LIKE ?",
				new String[] { SettingsManager.getRootCachePath(mContext, false) + "%" }, null)) {
			assertEquals(0, cached.getCount());
		}
	}

	@Test
	public void withoutACameraTheLauncherSaysSoAndCloses() throws Exception {
		// backCamera is not called, so the device reports no camera.
		CameraLauncher activity = launch();
		// The account chooser from opening the app may still be the latest dialog for a while.
		String failed = mContext.getString(R.string.title_camera_failed);
		assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& failed.equals(((ShadowDialog) shadowOf(ShadowAlertDialog.getLatestAlertDialog())).getTitle()), Duration.ofSeconds(5)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Dismissing the failure dialog is what finishes the launcher, once the main looper has
		// run.
		dialog.dismiss();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	private static void backCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Registers a single back-facing camera with id 0.
		ShadowCamera.addCameraInfo(0, info);
	}

	/** The user picks Camera in the drawer, which starts the camera launcher. */
	private CameraLauncher launch() throws Exception {
		Activity main = open(R.string.menu_camera);
		// Waits until the main activity has started the launcher for a result, then builds the
		// launcher from that intent.
		Host.runUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null, Duration.ofSeconds(5));
		return Robolectric.buildActivity(CameraLauncher.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
	}

	/** The launcher starts the device's camera app, which writes a 64x48 photo to the output it was given. */
	private ShadowActivity.IntentForResult shoot(CameraLauncher activity) throws Exception {
		Host.runUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, Duration.ofSeconds(5));
		ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
		// A 64x48 JPEG written into the EXTRA_OUTPUT uri the capture intent carries, as the camera
		// app would.
		File photo = StandinServer.jpeg(mTemp.newFile("shot.jpg"), 64, 48);
		try (OutputStream out = mContext.getContentResolver().openOutputStream((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			out.write(Files.readAllBytes(photo.toPath()));
		}
		return capture;
	}
}
