/*
 * Walks one local photo through the info screen. The browser opens the info activity for a result,
 * and the info screen lists the photo's EXIF rows and location and opens its map. Saving writes
 * the title and description to the MediaStore and feeds the new title back to the browser's
 * caption. Helpers such as mTemp, mContext, openToday and grid are inherited from MediaJobBase.
 */
package com.lanvelix.micasa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.database.Cursor;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.lanvelix.micasa.R;
import com.lanvelix.micasa.testing.Device;
import com.lanvelix.micasa.testing.Host;
import com.lanvelix.micasa.ui.activities.BrowserContainer;
import com.lanvelix.micasa.ui.activities.LocalMapActivity;
import com.lanvelix.micasa.ui.activities.ModalContainer;
import com.lanvelix.micasa.ui.activities.SelectorContainer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** Job 2: a local photo's info: title and description saved, EXIF shown, its map. */
public class LocalPhotoInfoJobTest extends MediaJobBase {

	@Test
	public void userEditsAPhotosInfoSeesItsExifAndItsMap() throws Exception {
		File camera = mTemp.newFolder("DCIM", "Camera");
		// Added at position 48.85, 2.35 with the current time; the returned id selects its
		// MediaStore row at the end.
		int id = Device.addPhoto(mContext, camera, "a.jpg", System.currentTimeMillis(), 48.85, 2.35);
		ExifInterface tags = new ExifInterface(new File(camera, "a.jpg").getPath());
		tags.setAttribute(ExifInterface.TAG_MAKE, "Lanvelix");
		// Writes the Make tag into the JPEG itself, so the info screen can show it only by reading
		// the file.
		tags.saveAttributes();

		ConfigurationInfo gl = new ConfigurationInfo();
		gl.reqGlEsVersion = 0x20000; // OpenGL ES 2, which maps need
		// Without a reported GL ES 2 configuration the map fragment would not draw its map.
		shadowOf((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
		SelectorContainer selector = openToday(R.string.menu_local_photos);
		shadowOf(grid(selector, 1)).performItemClick(0);
		BrowserContainer browser = Robolectric.buildActivity(BrowserContainer.class,
				shadowOf(selector).getNextStartedActivityForResult().intent).setup().get();
		TextView caption = (TextView) browser.findViewById(R.id.caption);
		Host.runUntil(() -> caption.getText().length() > 0, Duration.ofSeconds(5));
		shadowOf(browser).clickMenuItem(R.id.action_info);
		// Kept so the info screen's result can be handed back to the browser at the end.
		Intent request = shadowOf(browser).getNextStartedActivityForResult().intent;
		ModalContainer info = Robolectric.buildActivity(ModalContainer.class, request).setup().get();
		ViewGroup exif = (ViewGroup) info.findViewById(R.id.exif_container);
		Host.runUntil(() -> exif.getChildCount() > 0, Duration.ofSeconds(5));
		// texts() flattens the rows into "key=value " pairs, so the check holds wherever the Make
		// row sits.
		assertTrue(texts(exif).contains("Make=Lanvelix"));
		// The location is shown as latitude,longitude with no space.
		assertEquals("48.85,2.35", ((TextView) info.findViewById(R.id.location)).getText().toString());

		info.findViewById(R.id.action_map).performClick();
		LocalMapActivity map = Robolectric.buildActivity(LocalMapActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
		SupportMapFragment fragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map);
		Host.runUntil(() -> fragment.getMap().getMarkers().size() > 0, Duration.ofSeconds(5));
		List<Marker> markers = fragment.getMap().getMarkers();
		assertEquals(1, markers.size());
		// The marker's title is the file name without its extension.
		assertEquals("a", markers.get(0).getTitle());
		assertEquals(48.85, markers.get(0).getPosition().latitude, 1e-9);

		((EditText) info.findViewById(R.id.title)).setText("Eiffel");
		((EditText) info.findViewById(R.id.description)).setText("At noon");
		info.findViewById(R.id.button_save).performClick();
		// Saving finishes the info screen, and the MediaStore is queried only after that.
		Host.runUntil(info::isFinishing, Duration.ofSeconds(5));
		try (Cursor row = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { "title", "description" }, "_id = ?", new String[] { "" + id }, null)) {
			row.moveToFirst();
			assertEquals("Eiffel", row.getString(0));
			assertEquals("At noon", row.getString(1));
		}
		// Robolectric does not route results between activities, so the result is delivered by
		// hand; the caption then shows the saved title.
		shadowOf(browser).receiveResult(request, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		assertEquals("Eiffel", caption.getText().toString());
	}

	/**
	 * For a row with key "Make" and value "Lanvelix" the result is "Make=Lanvelix ", with one
	 * space after each pair.
	 */
	private static String texts(ViewGroup rows) {
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < rows.getChildCount(); i++)
			texts.append(((TextView) rows.getChildAt(i).findViewById(R.id.key)).getText()).append('=')
					.append(((TextView) rows.getChildAt(i).findViewById(R.id.value)).getText()).append(' ');
		return texts.toString();
	}
}
