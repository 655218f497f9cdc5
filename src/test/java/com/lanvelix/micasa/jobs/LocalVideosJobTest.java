/*
 * Covers local videos: today's videos are opened in the browser, played in the local player until
 * completion and then deleted. It also checks that grouping by album copes with a MediaStore row
 * that has no file. Videos are added through the device helpers, and each screen is built from the
 * intent the previous activity started.
 */
package com.lanvelix.micasa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.testing.Device;
import com.lanvelix.micasa.testing.Host;
import com.lanvelix.micasa.ui.activities.BrowserContainer;
import com.lanvelix.micasa.ui.activities.LocalVideoPlayer;
import com.lanvelix.micasa.ui.activities.MainActivity;
import com.lanvelix.micasa.ui.activities.SelectorContainer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;

/** Job 3: the phone's videos by album, and playing one. */
public class LocalVideosJobTest extends MediaJobBase {

	@Test
	public void userOpensTodaysVideosAndPlaysOne() throws Exception {
		File camera = mTemp.newFolder("DCIM", "Camera");
		long now = System.currentTimeMillis();
		Device.addVideo(mContext, camera, "v1.mp4", now);
		// v2 is one second older, so the newest-first grid puts it at position 1.
		Device.addVideo(mContext, camera, "v2.mp4", now - 1000);

		SelectorContainer selector = openToday(R.string.menu_local_videos);
		GridView videos = grid(selector, 2);
		shadowOf(videos).performItemClick(1);
		BrowserContainer browser = Robolectric.buildActivity(BrowserContainer.class,
				shadowOf(selector).getNextStartedActivityForResult().intent).setup().get();
		TextView caption = (TextView) browser.findViewById(R.id.caption);
		Host.runUntil(() -> caption.getText().length() > 0, Duration.ofSeconds(5));
		assertEquals("v2", caption.getText().toString());

		ViewPager pager = (ViewPager) browser.findViewById(R.id.pager);
		// The current page is the child whose left edge equals the pager's scroll offset, and only
		// its play button is pressed.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getScrollX())
				pager.getChildAt(i).findViewById(R.id.play).performClick();
		LocalVideoPlayer player = Robolectric.buildActivity(LocalVideoPlayer.class,
				shadowOf(browser).getNextStartedActivity()).setup().get();
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video));
		// The player is given the file path of v2.
		assertEquals(new File(camera, "v2.mp4").getPath(), video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		TextView status = (TextView) player.findViewById(R.id.status);
		// The status line reads buffering until the video is prepared, then it is cleared.
		assertEquals(mContext.getString(R.string.msg_buffering), status.getText().toString());
		video.getOnPreparedListener().onPrepared(null);
		assertEquals("", status.getText().toString());
		video.getOnCompletionListener().onCompletion(null);
		// Playback completion closes the player.
		assertTrue(player.isFinishing());

		// deleting the last video shows the one left
		shadowOf(browser).clickMenuItem(R.id.action_delete);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// The caption moves to v1 within the click, while the file itself is removed later, hence
		// the wait.
		assertEquals("v1", caption.getText().toString());
		assertTrue(Host.runUntil(() -> !new File(camera, "v2.mp4").exists(), Duration.ofSeconds(5)));
	}

	@Test
	public void videosByAlbumListTheFolderBesideARowWithNoFilePath() throws Exception {
		Device.addVideo(mContext, mTemp.newFolder("DCIM", "Camera"), "v1.mp4", System.currentTimeMillis());
		ContentValues noPath = new ContentValues();
		noPath.put(MediaStore.Video.Media.TITLE, "pending");
		// A row with only a title and no file path; grouping by album must skip it and still list
		// Camera alone.
		mContext.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, noPath);

		MainActivity main = open(R.string.menu_local_videos);
		grid(main, 5);
		shadowOf(main).clickMenuItem(R.id.action_group_by);
		choose(2);
		GridView albums = grid(main, 1);
		assertEquals(1, albums.getAdapter().getCount());
		assertEquals("Camera", text(albums, 0, R.id.title));
	}
}
