/*
 * Tests video uploads through the Today grid of local videos. One test runs the upload service and
 * checks the server's album; the other stops before the service runs and checks the queue screen.
 * tooLarge rewrites the size column of one video's media store row so that the code leaves that
 * video out.
 */
package com.lanvelix.micasa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.services.VideoUploadService;
import com.lanvelix.micasa.testing.Device;
import com.lanvelix.micasa.ui.activities.SelectorContainer;
import com.lanvelix.micasa.ui.activities.VideoUploadQueueRenderer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Properties;

/** Job 5: uploading videos, with the size limit the code checks. */
public class VideoUploadJobTest extends MediaJobBase {

	/**
	 * Two videos are selected, and the one a second older is marked as 150,000,000 bytes, so only
	 * v1 should reach the "Trip" album.
	 */
	@Test
	public void userUploadsSelectedVideosAndTheTooLargeOneIsLeftOut() throws Exception {
		mServer.addAlbum(EMAIL, "Trip", "private");
		File camera = mTemp.newFolder("DCIM", "Camera");
		long now = System.currentTimeMillis();
		Device.addVideo(mContext, camera, "v1.mp4", now);
		tooLarge(Device.addVideo(mContext, camera, "v2.mp4", now - 1000));

		SelectorContainer selector = openToday(R.string.menu_local_videos);
		GridView videos = grid(selector, 2);
		// The long click starts selection with the first cell, then the plain click adds the
		// second.
		videos.getOnItemLongClickListener().onItemLongClick(videos, videos.getChildAt(0), 0, 0);
		videos.getOnItemClickListener().onItemClick(videos, videos.getChildAt(1), 1, 1);
		selector.getWindow().getDecorView().findViewById(R.id.action_upload).performClick();
		// Only one album exists, so the picker must show exactly 1 row.
		pickAlbum(selector, "Trip", 1);
		run(VideoUploadService.class, shadowOf(selector).getNextStartedService());

		Properties trip = serverAlbum("Trip");
		assertTrue(trip.containsValue("v1"));
		// A single title key means exactly one video was stored, and the assertion above shows
		// that it is v1.
		assertEquals(1, trip.stringPropertyNames().stream().filter(key -> key.endsWith(".title")).count());
	}

	/**
	 * The upload service is never run here, so the video stays in the queue and is listed there.
	 */
	@Test
	public void theQueueScreenListsAVideoWaitingToUpload() throws Exception {
		mServer.addAlbum(EMAIL, "Trip", "private");
		Device.addVideo(mContext, mTemp.newFolder("DCIM", "Camera"), "v1.mp4", System.currentTimeMillis());

		SelectorContainer selector = openToday(R.string.menu_local_videos);
		GridView videos = grid(selector, 1);
		videos.getOnItemLongClickListener().onItemLongClick(videos, videos.getChildAt(0), 0, 0);
		selector.getWindow().getDecorView().findViewById(R.id.action_upload).performClick();
		pickAlbum(selector, "Trip", 1);

		// The service has not started, so the video waits and none is in progress.
		VideoUploadQueueRenderer queue = Robolectric.buildActivity(VideoUploadQueueRenderer.class).setup().get();
		// The list's count comes from its adapter, so it holds even for rows that are not laid
		// out.
		assertEquals(1, ((ListView) queue.findViewById(R.id.list)).getCount());
	}

	/** The media store holds the video as 150 MB, more than the 100,000,000 bytes allowed. */
	private void tooLarge(int id) {
		// The size is written as a long; 150,000,000 is above the 100,000,000 limit that the class
		// comment states.
		ContentValues size = new ContentValues();
		size.put(MediaStore.MediaColumns.SIZE, 150000000L);
		// Only the row whose _id matches is changed; the file on disk keeps its real size.
		mContext.getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, size, "_id = ?", new String[] { "" + id });
	}

}
