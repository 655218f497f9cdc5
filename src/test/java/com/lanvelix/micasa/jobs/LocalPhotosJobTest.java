/*
 * Tests the local photos screens against photos added to the device's MediaStore: grouping by
 * album, date added or date taken, sorting by title, filtering out uploaded photos, deleting one
 * photo and browsing another. Each test adds its photos, opens the list through the base class
 * helpers and picks dialog options by position with choose.
 */
package com.lanvelix.micasa.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.models.LocalMedia;
import com.lanvelix.micasa.testing.Device;
import com.lanvelix.micasa.testing.Host;
import com.lanvelix.micasa.ui.activities.BrowserContainer;
import com.lanvelix.micasa.ui.activities.MainActivity;
import com.lanvelix.micasa.ui.activities.SelectorContainer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

/** Job 1: the phone's photos by album, sorted and filtered, deleted and browsed. */
public class LocalPhotosJobTest extends MediaJobBase {

	@Test
	public void userOpensAFolderDeletesAPhotoAndBrowsesTheRest() throws Exception {
		File camera = mTemp.newFolder("DCIM", "Camera");
		long now = System.currentTimeMillis();
		// Two photos go in Camera and one in Pictures; b is newer, so a newest-first list shows b
		// before a.
		int kept = Device.addPhoto(mContext, camera, "a.jpg", now - 1000, 0, 0);
		int gone = Device.addPhoto(mContext, camera, "b.jpg", now, 0, 0);
		Device.addPhoto(mContext, mTemp.newFolder("Pictures"), "c.jpg", now, 0, 0);

		MainActivity main = open(R.string.menu_local_photos);
		// The default grouping shows five date groups; grouping option 2 then gives one entry per
		// folder.
		grid(main, 5);
		shadowOf(main).clickMenuItem(R.id.action_group_by);
		choose(2);
		GridView albums = grid(main, 2);
		assertEquals("Camera", text(albums, 0, R.id.title));
		// Camera holds a and b, while Pictures holds only c.
		assertEquals("2", text(albums, 0, R.id.count));

		shadowOf(albums).performItemClick(0);
		SelectorContainer selector = Robolectric.buildActivity(SelectorContainer.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		GridView photos = grid(selector, 2);
		// Newest first, so position 0 is b, the photo about to be deleted.
		assertEquals(gone, ((LocalMedia) photos.getAdapter().getItem(0)).getMediaStoreId());
		// A long press enters selection mode, whose delete action lives in the window's decor view
		// rather than in the activity's content.
		photos.getOnItemLongClickListener().onItemLongClick(photos, photos.getChildAt(0), 0, 0);
		selector.getWindow().getDecorView().findViewById(R.id.action_delete).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		photos = grid(selector, 1);
		// Deleting removes the file itself as well as the list entry.
		assertFalse(new File(camera, "b.jpg").exists());
		assertEquals(kept, ((LocalMedia) photos.getAdapter().getItem(0)).getMediaStoreId());

		shadowOf(photos).performItemClick(0);
		BrowserContainer browser = Robolectric.buildActivity(BrowserContainer.class,
				shadowOf(selector).getNextStartedActivityForResult().intent).setup().get();
		TextView caption = (TextView) browser.findViewById(R.id.caption);
		Host.runUntil(() -> caption.getText().length() > 0, Duration.ofSeconds(5));
		// The caption shows a, the file name without its extension.
		assertEquals("a", caption.getText().toString());
	}

	@Test
	public void photosGroupByDateAddedOrDateTaken() throws Exception {
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		File camera = mTemp.newFolder("DCIM", "Camera");
		long now = System.currentTimeMillis();
		Device.addPhoto(mContext, camera, "a.jpg", now, 0, 0);
		// taken yesterday, copied onto the phone today
		int copied = Device.addPhoto(mContext, camera, "b.jpg", midnight.getTimeInMillis() - 12 * 3600000L, 0, 0);
		ContentValues added = new ContentValues();
		// DATE_ADDED is in seconds, hence now / 1000; b now counts as added today but taken
		// yesterday.
		added.put(MediaStore.Images.Media.DATE_ADDED, now / 1000);
		mContext.getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, added, "_id = ?", new String[] { "" + copied });

		MainActivity main = open(R.string.menu_local_photos);
		GridView groups = grid(main, 5);
		// Grouped by date added, Today holds both photos and the second group holds none.
		Host.runUntil(() -> text(groups, 0, R.id.count).equals("2"), Duration.ofSeconds(5));
		assertEquals("Today", text(groups, 0, R.id.title));
		assertEquals("0", text(groups, 1, R.id.count));

		shadowOf(main).clickMenuItem(R.id.action_group_by);
		choose(1);
		// Option 1 groups by date taken; the wait ends once the second group counts b.
		Host.runUntil(() -> text((GridView) main.findViewById(R.id.grid), 1, R.id.count).equals("1"), Duration.ofSeconds(5));
		GridView byTaken = grid(main, 5);
		assertEquals("1", text(byTaken, 0, R.id.count));
		assertEquals("Yesterday", text(byTaken, 1, R.id.title));
	}

	@Test
	public void photosSortByTitleAndFilterToNotUploaded() throws Exception {
		File camera = mTemp.newFolder("DCIM", "Camera");
		long now = System.currentTimeMillis();
		Device.addPhoto(mContext, camera, "c.jpg", now, 0, 0);
		int uploaded = Device.addPhoto(mContext, camera, "b.jpg", now - 1000, 0, 0);
		// Added from newest to oldest: c, b, a.
		Device.addPhoto(mContext, camera, "a.jpg", now - 2000, 0, 0);
		ContentValues picasa = new ContentValues();
		// A Picasa id marks b as uploaded.
		picasa.put(MediaStore.Images.Media.PICASA_ID, "7");
		mContext.getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picasa, "_id = ?", new String[] { "" + uploaded });

		SelectorContainer selector = openToday(R.string.menu_local_photos);
		grid(selector, 3);
		shadowOf(selector).clickMenuItem(R.id.action_sort);
		// Option 2 sorts by title, which turns c, b, a into a, b, c.
		choose(2);
		Host.runUntil(() -> "a".equals(title(selector, 0)), Duration.ofSeconds(5));
		assertEquals("b", title(selector, 1));
		// b, at position 1, carries the uploaded badge.
		assertEquals(View.VISIBLE, grid(selector, 3).getChildAt(1).findViewById(R.id.uploaded).getVisibility());

		shadowOf(selector).clickMenuItem(R.id.action_filter);
		// Filter option 1 keeps only the photos that are not uploaded, leaving a and c in title
		// order.
		choose(1);
		grid(selector, 2);
		assertEquals("a", title(selector, 0));
		assertEquals("c", title(selector, 1));
	}

	private static String title(SelectorContainer selector, int position) {
		return ((LocalMedia) ((GridView) selector.findViewById(R.id.grid)).getAdapter().getItem(position)).getTitle();
	}
}
