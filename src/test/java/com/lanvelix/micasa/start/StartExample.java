package com.lanvelix.micasa.start;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.testing.Device;
import com.lanvelix.micasa.testing.Host;
import com.lanvelix.micasa.testing.StandinServer;
import com.lanvelix.micasa.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;

import standin.server.WebAlbumServer;

/**
 * The start (README, ./start): does the host's part of launching the app, then lets the app's own
 * classes run. It starts the stand-in web-album server on localhost over a copy of stubs/data,
 * makes the device trust its key, gives the device a Google account with a token from that server,
 * photos, a video and a contact,
 * launches MainActivity (on the drawer entry named by -Dstart.entry, e.g. menu_local_photos),
 * picks the device account when the app asks for one, prints the texts on screen and writes a
 * screenshot of the window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartExample {

	private static final String EMAIL = "demo@example.com";

	@Test
	public void start() throws Exception {
		WebAlbumServer server = StandinServer.start(copy(Paths.get("stubs", "data"), Paths.get("target", "start-data")));
		Application app = RuntimeEnvironment.getApplication();

		Host.deviceAccount(app, server, EMAIL);

		Device.register();
		File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		camera.mkdirs();
		long now = System.currentTimeMillis();
		for (int i = 1; i <= 3; i++)
			Device.addPhoto(app, camera, "IMG_000" + i + ".jpg", now - i * 3600000L, 0, 0);
		Device.addVideo(app, camera, "VID_0001.mp4", now - 7200000L);
		Device.addContact(app, "Ann Lee", "ann@example.com", true);

		Intent intent = new Intent(app, MainActivity.class);
		String entry = System.getProperty("start.entry", "");
		if (!entry.isEmpty())
			intent.setAction(MainActivity.STARTUP_OPTION + "." + R.string.class.getField(entry).getInt(null));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

		Host.run(Duration.ofSeconds(1));
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		if (chooser != null && chooser.isShowing())
			chooser.getListView().performItemClick(null, 0, 0);
		Host.run(Duration.ofSeconds(5));

		View window = activity.getWindow().getDecorView();
		print(window);
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("start.screenshot", "target/screenshot.png"));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
		server.stop();
	}

	private static void print(View view) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}

	private static File copy(Path from, Path to) throws Exception {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(path));
				if (Files.isDirectory(path))
					Files.createDirectories(target);
				else
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return to.toFile();
	}
}
