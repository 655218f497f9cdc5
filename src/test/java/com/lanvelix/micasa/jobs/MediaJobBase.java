package com.lanvelix.micasa.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.PhotoUploadQueue;
import com.lanvelix.micasa.managers.VideoUploadQueue;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.testing.Device;
import com.lanvelix.micasa.testing.Host;
import com.lanvelix.micasa.testing.StandinServer;
import com.lanvelix.micasa.ui.activities.DialogContainer;
import com.lanvelix.micasa.ui.activities.MainActivity;
import com.lanvelix.micasa.ui.activities.SelectorContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Properties;

import standin.server.WebAlbumServer;

/**
 * What the media job tests share: the stand-in server (keeping its albums in a folder the tests
 * read), the device's account and media store, and the user's and device's steps: opening the app
 * on a drawer entry, waiting for a grid, picking an album, running a started service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class MediaJobBase {

	static final String EMAIL = "me@example.com";

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();
	Application mContext;
	WebAlbumServer mServer;
	private File mData;

	@Before
	public void setUp() throws Exception {
		mContext = RuntimeEnvironment.getApplication();
		mData = mTemp.newFolder("server");
		mServer = StandinServer.start(mData);
		Host.deviceAccount(mContext, mServer, EMAIL);
		Device.register();
		PhotoUploadQueue.getInstance().cancel();
		VideoUploadQueue.getInstance().cancel();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	SharedPreferences.Editor settings() {
		return PreferenceManager.getDefaultSharedPreferences(mContext).edit();
	}

	/** Opens the app on a drawer entry and picks the device account when asked. */
	MainActivity open(int label) {
		Intent intent = new Intent(mContext, MainActivity.class).setAction(MainActivity.STARTUP_OPTION + "." + label);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		if (chooser != null && chooser.isShowing())
			chooser.getListView().performItemClick(null, 0, 0);
		return activity;
	}

	/** Opens the app on the photos or videos entry, then its first group (Today). */
	SelectorContainer openToday(int label) throws Exception {
		MainActivity main = open(label);
		shadowOf(grid(main, 5)).performItemClick(0);
		return Robolectric.buildActivity(SelectorContainer.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
	}

	/** Waits until the activity's grid shows count items. */
	static GridView grid(Activity activity, int count) throws Exception {
		Host.runUntil(() -> {
			GridView grid = (GridView) activity.findViewById(R.id.grid);
			return grid != null && grid.isShown() && grid.getAdapter() != null && grid.getAdapter().getCount() == count;
		}, Duration.ofSeconds(5));
		return (GridView) activity.findViewById(R.id.grid);
	}

	static String text(GridView grid, int position, int id) {
		return ((TextView) grid.getChildAt(position).findViewById(id)).getText().toString();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Chooses a row of a single-choice dialog the last menu item opened. */
	static void choose(int row) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(row);
	}

	/** The user picks the album with this title in the album picker the activity opened. */
	static void pickAlbum(Activity activity, String title, int albums) throws Exception {
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		DialogContainer picker = Robolectric.buildActivity(DialogContainer.class, request.intent).setup().get();
		GridView list = grid(picker, albums);
		for (int row = 0; row < albums; row++)
			if (title.equals(((WebAlbum) list.getAdapter().getItem(row)).getTitle()))
				shadowOf(list).performItemClick(row);
		picker.findViewById(R.id.button_ok).performClick();
		shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** The device runs the service to its end. */
	public static <T extends Service> T run(Class<T> service, Intent intent) throws Exception {
		ServiceController<T> controller = Robolectric.buildService(service, intent).create().startCommand(0, 1);
		Host.runUntil(() -> shadowOf(controller.get()).getStopSelfId() == 1, Duration.ofSeconds(10));
		return controller.get();
	}

	/** What the server keeps of the user's album with this title (per photo: ID.title, ID.summary). */
	Properties serverAlbum(String title) throws Exception {
		for (File dir : new File(mData, EMAIL).listFiles()) {
			Properties album = new Properties();
			try (InputStream in = new FileInputStream(new File(dir, "album.properties"))) {
				album.load(in);
			}
			if (title.equals(album.getProperty("title"))) {
				album.setProperty("dir", dir.getPath());
				return album;
			}
		}
		return null;
	}

	String picasaId(int mediaId) {
		try (Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.PICASA_ID }, "_id = ?", new String[] { "" + mediaId }, null)) {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}
}
