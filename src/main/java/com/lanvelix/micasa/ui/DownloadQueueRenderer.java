/*
 * Shows the download queue from the shared MediaDownloadQueue singleton. Each refresh copies the
 * queued items, puts the active download at the head of that copy and updates the progress bar,
 * whose visibility depends on whether a download is active. A new adapter is installed only when
 * the result differs from the previous snapshot, and cancelAll asks the queue to cancel.
 */
package com.lanvelix.micasa.ui;

import android.os.Bundle;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.MediaDownloadQueue;
import com.lanvelix.micasa.models.GenericPhoto;
import com.lanvelix.micasa.ui.adapters.DownloadQueueAdapter;
import com.lanvelix.micasa.ui.base.TransferQueueRenderer;

import java.util.ArrayList;

public class DownloadQueueRenderer extends TransferQueueRenderer {
	private GenericPhoto mCurrentItem;
	private ArrayList<GenericPhoto> mItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.download_queue);
		refresh();
	}

	@Override
	protected void refresh() {
		MediaDownloadQueue queue = MediaDownloadQueue.getInstance();

		// The queue's list is copied, so inserting the current item at index 0 below leaves the
		// queue's own list unchanged.
		ArrayList<GenericPhoto> items = new ArrayList<GenericPhoto>(
				queue.getItems());
		GenericPhoto curItem = queue.getCurrentItem();
		boolean hasCurrentItem = curItem != null;

		showTransferProgress(hasCurrentItem);
		setTransferProgress(queue.getProgress());

		if (hasCurrentItem) {
			items.add(0, curItem);
		}

		// Rebuild the list only when the active download or the queued items change
		if (mCurrentItem != curItem || !items.equals(mItems)) {
			DownloadQueueAdapter adapter = new DownloadQueueAdapter(this, items);
			setAdapter(adapter);
		}

		mCurrentItem = curItem;
		mItems = items;
	}

	@Override
	protected void cancelAll() {
		MediaDownloadQueue.getInstance().cancel();
	}
}
