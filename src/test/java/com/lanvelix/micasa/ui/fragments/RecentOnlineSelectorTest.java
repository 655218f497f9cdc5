package com.lanvelix.micasa.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.WebPhoto;
import com.lanvelix.micasa.testing.Host;
import com.lanvelix.micasa.testing.StandinServer;
import com.lanvelix.micasa.ui.activities.BrowserContainer;
import com.lanvelix.micasa.ui.activities.MainActivity;
import com.lanvelix.micasa.ui.activities.WebMapActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import standin.server.WebAlbumServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecentOnlineSelectorTest {

	private static final String EMAIL = "ann@example.com";

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();
	private WebAlbumServer mServer;

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void listsRecentPhotosOfAllAlbumsAndMapsTheOneShown() throws Exception {
		File trip = mTemp.newFolder("server", EMAIL, "7001"), home = mTemp.newFolder("server", EMAIL, "7002");
		StandinServer.jpeg(new File(trip, "7101.jpg"), 64, 48);
		StandinServer.jpeg(new File(home, "7201.jpg"), 64, 48);
		Files.write(new File(trip, "album.properties").toPath(), "title=Trip\n7101.title=Cliff\n7101.summary=Over the sea\n7101.pos=43.5 7.25\n".getBytes(StandardCharsets.ISO_8859_1));
		Files.write(new File(home, "album.properties").toPath(), "title=Home\n7201.title=Door\n".getBytes(StandardCharsets.ISO_8859_1));
		mServer = StandinServer.start(trip.getParentFile().getParentFile());
		Application app = RuntimeEnvironment.getApplication();
		PicasaAccount account = new PicasaAccount();
		account.setEmail(EMAIL);
		account.setAuthToken(mServer.issueToken(EMAIL));
		account.setAuthTime(System.currentTimeMillis());
		SettingsManager.setCurrentAccount(app, account);

		Intent start = new Intent(app, MainActivity.class).setAction(MainActivity.STARTUP_OPTION + "." + R.string.menu_recent);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
		GridView grid = (GridView) main.findViewById(R.id.grid);
		assertTrue(Host.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2, Duration.ofSeconds(5)));
		int cliff = "Cliff".equals(((WebPhoto) grid.getAdapter().getItem(0)).getTitle()) ? 0 : 1;
		grid.performItemClick(null, cliff, 0);

		BrowserContainer browser = Robolectric.buildActivity(BrowserContainer.class, shadowOf(main).getNextStartedActivity()).setup().get();
		TextView caption = (TextView) browser.findViewById(R.id.caption);
		assertTrue(Host.runUntil(() -> "Over the sea".equals(caption.getText().toString()), Duration.ofSeconds(5)));
		shadowOf(browser).clickMenuItem(R.id.action_map);

		WebMapActivity map = Robolectric.buildActivity(WebMapActivity.class, shadowOf(browser).getNextStartedActivity()).setup().get();
		GoogleMap googleMap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertTrue(Host.runUntil(() -> googleMap.getMarkers().size() == 1, Duration.ofSeconds(5)));
		assertEquals("Cliff", googleMap.getMarkers().get(0).getTitle());
	}
}
