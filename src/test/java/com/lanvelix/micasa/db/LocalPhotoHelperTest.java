package com.lanvelix.micasa.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lanvelix.micasa.models.LocalMedia;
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
	public void photosGroupByTheFolderThatHoldsThemWithSubfoldersApart() throws Exception {
		Device.register();
		Context context = RuntimeEnvironment.getApplication();
		File camera = new File(mTemp.getRoot(), "DCIM/Camera");
		File burst = new File(camera, "burst");
		File pictures = new File(mTemp.getRoot(), "pictures");
		burst.mkdirs();
		pictures.mkdirs();
		long now = System.currentTimeMillis();
		int first = Device.addPhoto(context, camera, "a.jpg", now, 0, 0);
		Device.addPhoto(context, burst, "b.jpg", now, 0, 0);
		Device.addPhoto(context, pictures, "c.jpg", now, 0, 0);
		Device.addPhoto(context, camera, "d.jpg", now, 0, 0);

		ArrayList<LocalMediaFilter> albums = LocalPhotoHelper.getAlbums(context);
		assertEquals(3, albums.size());
		assertEquals("burst", albums.get(0).getTitle());
		assertEquals("pictures", albums.get(2).getTitle());
		LocalMediaFilter album = albums.get(1);
		assertEquals("Camera", album.getTitle());
		assertEquals(camera.getPath(), album.getDescription());
		assertEquals(2, album.getItemCount());

		LocalPhotoHelper.getAggregatedInfo(context, album);
		assertEquals(2, album.getItemCount());
		assertEquals(first, album.getIcon().getMediaStoreId());
		ArrayList<LocalMedia> photos = LocalPhotoHelper.list(context, album);
		assertEquals("a", photos.get(0).getTitle());
		assertEquals("d", photos.get(1).getTitle());
		assertEquals(2, photos.size());
	}
}
