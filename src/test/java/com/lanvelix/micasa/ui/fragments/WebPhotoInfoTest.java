/*
 * Checks the photo info screen against a server started on a data folder prepared with
 * StandinServer.album, whose properties give album 7001 one photo, 7101, with a title, summary and
 * position. The test opens that photo in the viewer and builds ModalContainer from the intent that
 * photo_edit started. It edits title and description, saves, and passes the info screen's result
 * back to the viewer by hand. It then checks both the viewer's caption and what the server stored.
 */
package com.lanvelix.micasa.ui.fragments;

import static com.lanvelix.micasa.ui.fragments.WebAlbumSelectorTest.EMAIL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.testing.Host;
import com.lanvelix.micasa.testing.StandinServer;
import com.lanvelix.micasa.ui.activities.ModalContainer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.Properties;

import standin.server.WebAlbumServer;

/**
 * Job: photo info and caption update (WebPhotoInfo in ModalContainer, from the photo viewer).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPhotoInfoTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();
	/**
	 * Started inside the test, because its data folder must be prepared first.
	 */
	private WebAlbumServer mServer;

	@After
	public void tearDown() throws Exception {
		Host.runUntil(WebAlbumSelectorTest::idle, Duration.ofSeconds(10));
		mServer.stop();
	}

	@Test
	public void showsTheLocationAndSavesTitleAndCaptionOnTheServer() throws Exception {
		File data = mTemp.newFolder();
		File album = StandinServer.album(data, EMAIL, "7001", "title=Garden\n7101.title=Rose\n7101.summary=Red\n7101.pos=48.85 2.35\n");
		// The photo file is named after its id inside the album folder that album() returned.
		StandinServer.jpeg(new File(album, "7101.jpg"), 40, 30);
		mServer = StandinServer.start(data);
		Activity browser = WebPhotoBrowserTest.openPhoto(mServer, 0);
		TextView caption = (TextView) browser.findViewById(R.id.caption);
		assertTrue(Host.runUntil(() -> "Red".equals(caption.getText().toString()), Duration.ofSeconds(10)));

		shadowOf(browser).clickMenuItem(R.id.photo_edit);
		Intent intent = shadowOf(browser).getNextStartedActivity();
		assertEquals(62, intent.getIntExtra(ModalContainer.ACTION_ID, 0));
		Activity info = Robolectric.buildActivity(ModalContainer.class, intent).setup().get();
		// The position stored space-separated is expected to show comma-separated.
		assertEquals("48.85,2.35", ((TextView) info.findViewById(R.id.location)).getText().toString());
		EditText title = (EditText) info.findViewById(R.id.title);
		EditText description = (EditText) info.findViewById(R.id.description);
		assertEquals("Rose", title.getText().toString());
		assertEquals("Red", description.getText().toString());

		title.setText("Red rose");
		description.setText("In June");
		info.findViewById(R.id.button_save).performClick();
		// Saving goes to the server asynchronously; the screen finishing marks that it is done.
		assertTrue(Host.runUntil(info::isFinishing, Duration.ofSeconds(10)));
		// Separately built Robolectric activities do not pass results to each other, so the info
		// screen's result code and intent are handed to the viewer directly.
		shadowOf(browser).receiveResult(intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		assertEquals("In June", caption.getText().toString());
		Properties stored = WebPhotoBrowserTest.stored(data, "7001");
		assertEquals("Red rose", stored.getProperty("7101.title"));
		// Both edits reached the server under the photo's title and summary keys.
		assertEquals("In June", stored.getProperty("7101.summary"));
	}
}
