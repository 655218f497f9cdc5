/*
 * Robolectric tests of LocalPhotoHelper. Photos are registered under a temporary folder, then the
 * albums it groups by directory and the photos it lists for one album are checked.
 */
package com.lanvelix.micasa.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import com.lanvelix.micasa.testing.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LocalPhotoHelperTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	@Test
	public void aFolderLeavesOutItsSubfoldersAndFoldersSortByNameIgnoringCase() throws Exception {
		Device.register();
		Context context = RuntimeEnvironment.getApplication();
		File camera = new File(mTemp.getRoot(), "DCIM/Camera");
		File burst = new File(camera, "burst");
		burst.mkdirs();
		long now = System.currentTimeMillis();
		// Two photos sit directly in Camera and one in its subfolder burst.
		Device.addPhoto(context, camera, "a.jpg", now, 0, 0);
		Device.addPhoto(context, burst, "b.jpg", now, 0, 0);
		Device.addPhoto(context, camera, "d.jpg", now, 0, 0);

		ArrayList<LocalMediaFilter> albums = LocalPhotoHelper.getAlbums(context);
		// Two albums are expected, burst and Camera. burst comes first only when case is ignored;
		// by raw character codes, uppercase C would sort before b.
		assertEquals(2, albums.size());
		assertEquals("burst", albums.get(0).getTitle());
		LocalMediaFilter album = albums.get(1);
		// The Camera album counts only its own two photos, not the one in burst.
		assertEquals(2, album.getItemCount());
		assertEquals(2, LocalPhotoHelper.list(context, album).size());
	}

	@Test
	public void aRowWithNoFilePathLeavesTheOtherAlbumsListed() throws Exception {
		Device.register();
		Context context = RuntimeEnvironment.getApplication();
		Device.addPhoto(context, mTemp.newFolder("DCIM"), "a.jpg", System.currentTimeMillis(), 0, 0);
		// A media row with only a title and no file path.
		ContentValues noPath = new ContentValues();
		noPath.put(MediaStore.Images.Media.TITLE, "pending");
		context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, noPath);

		ArrayList<LocalMediaFilter> albums = LocalPhotoHelper.getAlbums(context);
		// The row without a path adds no album and does not stop DCIM from being listed.
		assertEquals(1, albums.size());
		assertEquals("DCIM", albums.get(0).getTitle());
	}
}
