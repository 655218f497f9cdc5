/*
 * Shows the video upload queue: refresh lists the VideoUploadQueue singleton's current item first
 * and then its pending items, and it reports the queue's progress percent. The adapter is replaced
 * only when that list changes, and cancelAll cancels the whole queue. This screen takes no
 * incoming intents and starts no uploads itself.
 */
package com.lanvelix.micasa.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.VideoUploadQueue;
import com.lanvelix.micasa.models.LocalMedia;
import com.lanvelix.micasa.models.LocalMediaUploadInfo;
import com.lanvelix.micasa.ui.activities.base.TransferQueueRenderer;
import com.lanvelix.micasa.ui.components.LocalImageView;

import java.util.ArrayList;

public class VideoUploadQueueRenderer extends TransferQueueRenderer {
	private LocalMediaUploadInfo mCurrentItem;
	private ArrayList<LocalMediaUploadInfo> mItems;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.video_upload_queue);
		
		refresh();
	}
	
	protected void refresh() {
		VideoUploadQueue queue = VideoUploadQueue.getInstance();
		// The items are copied so that inserting the current item leaves the queue's list alone
		// and mItems keeps this snapshot.
		ArrayList<LocalMediaUploadInfo> items = new ArrayList<LocalMediaUploadInfo>(queue.getPendingItems());
		LocalMediaUploadInfo currentItem = queue.getCurrentItem();
		boolean active = (currentItem != null);
		
		showTransferProgress(active);
		setTransferProgress(queue.getProgressPercent());
		
		if(active) {
			// E.g. current C with pending [A, B] is shown as [C, A, B].
			items.add(0, currentItem);
		}
		
		// The list is rebuilt only when the uploading item or the listed items change.
		if(mCurrentItem != currentItem || !items.equals(mItems)) {
			// On the first call mItems is null, so an adapter is always set; mCurrentItem is
			// compared by reference.
			setAdapter(new ItemAdapter(this, items));
		}
		
		mCurrentItem = currentItem;
		mItems = items;
	}
	
	@Override
	protected void cancelAll() {
		// Cancels through the same singleton that refresh reads.
		VideoUploadQueue.getInstance().cancel();
	}
	
	private class ItemAdapter extends BaseAdapter {
		private ArrayList<LocalMediaUploadInfo> mItems;
		private final LayoutInflater mInflater;
		
		public ItemAdapter(Context context, ArrayList<LocalMediaUploadInfo> items) {
			mItems = items;
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			// A null list counts as empty, so getView is never asked for a row.
			return (mItems == null) ? 0 : mItems.size();
		}
		
		@Override
		public LocalMediaUploadInfo getItem(int position) {
			return (mItems == null) ? null : mItems.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LocalMediaUploadInfo item = getItem(position);
			
			View view;
			if(convertView == null) {
				// The row is inflated without a parent, so the root layout params from XML are not
				// applied.
				view = mInflater.inflate(R.layout.view_upload_queue_item, null);
			} else {
				view = convertView;
			}
			
			LocalImageView imgView = (LocalImageView)view.findViewById(R.id.image);
			TextView txtTitle = (TextView)view.findViewById(R.id.title);
			// Reused rows get both their image and their title overwritten in either branch.
			LocalMedia media = item.getMedia();
			if(media == null) {
				// Without a media record, show the source file instead
				imgView.setImageDrawable(null);
				txtTitle.setText(item.getSourceFile().toString());
			} else {
				imgView.load(media.getThumbnailLoadInfo());
				txtTitle.setText(media.getTitle());
			}
			
			return view;
		}
	}
	
}
