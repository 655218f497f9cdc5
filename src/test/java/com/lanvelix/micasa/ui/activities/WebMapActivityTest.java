package com.lanvelix.micasa.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.testing.Host;
import com.lanvelix.micasa.testing.StandinServer;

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
public class WebMapActivityTest {

	private static final String EMAIL = "ann@example.com";

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();
	private WebAlbumServer mServer;

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void mapsTheLocatedPhotosOfAnAlbumAndOpensOneFromItsMarker() throws Exception {
		File album = mTemp.newFolder("server", EMAIL, "7001");
		for (String id : new String[] { "7101", "7102", "7103" })
			StandinServer.jpeg(new File(album, id + ".jpg"), 64, 48);
		Files.write(new File(album, "album.properties").toPath(), ("title=Trip\n7101.title=Cliff\n7101.pos=43.5 7.25\n"
				+ "7102.title=Inn\n7103.title=Pier\n7103.pos=43.75 7.5\n").getBytes(StandardCharsets.ISO_8859_1));
		Application app = start(album.getParentFile().getParentFile());
		ConfigurationInfo gl = new ConfigurationInfo();
		gl.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView albums = (GridView) main.findViewById(R.id.grid);
		assertTrue(Host.runUntil(() -> albums.getAdapter() != null && albums.getAdapter().getCount() == 1, Duration.ofSeconds(5)));
		albums.performItemClick(null, 0, 0);
		SelectorContainer grid = Robolectric.buildActivity(SelectorContainer.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertTrue(Host.runUntil(() -> shadowOf(grid).getOptionsMenu().findItem(R.id.action_map).isVisible(), Duration.ofSeconds(5)));
		shadowOf(grid).clickMenuItem(R.id.action_map);

		WebMapActivity map = Robolectric.buildActivity(WebMapActivity.class, shadowOf(grid).getNextStartedActivity()).setup().get();
		GoogleMap googleMap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertTrue(Host.runUntil(() -> googleMap.getMarkers().size() == 2, Duration.ofSeconds(5)));
		Marker pier = googleMap.getMarkers().stream().filter(m -> m.getTitle().equals("Pier")).findFirst().get();
		assertEquals(43.75, pier.getPosition().latitude, 0);
		assertEquals(7.5, pier.getPosition().longitude, 0);
		googleMap.performInfoWindowClick(pier);

		Intent intent = shadowOf(map).getNextStartedActivity();
		BrowserContainer browser = Robolectric.buildActivity(BrowserContainer.class, intent).setup().get();
		TextView caption = (TextView) browser.findViewById(R.id.caption);
		assertTrue(Host.runUntil(() -> "Pier".equals(caption.getText().toString()), Duration.ofSeconds(5)));
	}

	private Application start(File data) throws Exception {
		mServer = StandinServer.start(data);
		Application app = RuntimeEnvironment.getApplication();
		PicasaAccount account = new PicasaAccount();
		account.setEmail(EMAIL);
		account.setAuthToken(mServer.issueToken(EMAIL));
		account.setAuthTime(System.currentTimeMillis());
		SettingsManager.setCurrentAccount(app, account);
		return app;
	}
}
