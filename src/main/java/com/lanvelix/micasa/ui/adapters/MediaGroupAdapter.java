/*
 * Lists media groups, each row showing a label, an item count and a thumbnail, for videos when the
 * target is 1 and photos otherwise. getView inflates a new row and hands its views to
 * fetchDataOnThread. That method starts a worker thread which fills in any missing aggregate data
 * on the group through the video or photo helper and then reads the icon id and count. The worker
 * fetches the icon's micro thumbnail and sends both values to a Handler that updates the row. The
 * group is locked while it is checked and filled, so two rows for one group never aggregate it at
 * the same time.
 */
package com.lanvelix.micasa.ui.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.db.LocalPhotoHelper;
import com.lanvelix.micasa.db.LocalVideoHelper;
import com.lanvelix.micasa.models.MediaGroup;

/**
 * An array list adapter to populate media group lists with a thumbnail and an item count.
 */
public class MediaGroupAdapter extends ArrayAdapter<MediaGroup>
{	
	private MediaGroup[]    mGroups;
	private int             mTarget;
	private ContentResolver mResolver;
	
	public MediaGroupAdapter(Context context, MediaGroup[] groups, int target) 
	{		
		// The superclass gets the same array, but getView reads mGroups directly.
		super(context, R.layout.checkable_list_item, groups);
		mResolver = context.getContentResolver();
		mGroups   = groups;
		mTarget   = target;
	}
	
	public MediaGroup[] getItems() {
		return(mGroups);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is ignored; with a null parent, no
		// parent layout params apply to the root.
		View view = inflater.inflate(R.layout.media_group_list_item, null);
		final MediaGroup group = (MediaGroup)mGroups[position];
		
		if (group != null)
		{
			ImageView icon  = (ImageView)view.findViewById(R.id.thumbnail);
			TextView  label = (TextView)view.findViewById(R.id.label);
			TextView  count = (TextView)view.findViewById(R.id.count);
			
			label.setText(group.toString());
			
			try {
				fetchDataOnThread(group, icon, count);
			}
			catch(Exception ex) {
				Log.e(getClass().getName(), ex.toString());
			}						
		}
		
		return(view);
	}
	
	private void fetchDataOnThread(final MediaGroup group, final ImageView imageView, final TextView textView)
	{
		// The Handler binds to the looper of the thread that calls getView, which is normally the
		// UI thread, so its views are updated there.
		final Handler handler = new Handler()
		{
			public void handleMessage(Message m)
			{
				if (imageView != null)
				{
					try
					{
						// arg1 carries the count, and -1 means the count is unknown, so the text
						// is left as it is.
						int itemCount = m.arg1;
						
						if (itemCount > -1)
						{
							// Target 1 means videos, anything else photos.
							int labelId = (mTarget == 1)? R.string.label_video_count : R.string.label_photo_count; 
							textView.setText(String.format(getContext().getString(labelId), itemCount));
						}
						
						if (m.obj != null)
							imageView.setImageBitmap((Bitmap)m.obj);
					}				
					catch (Exception ex) {
						Log.e(getClass().getName(), ex.toString());					
					}
				}
			}	
		};
		
		Thread thread = new Thread()
		{
			public void run()
			{
				try
				{
					Bitmap bitmap = null;
					long iconId;
					int itemCount;
					
					// A value of -1 in either field means the data is not loaded yet; both values
					// are copied out while the lock is held.
					synchronized (group)
					{
						if (group.getIconId() == -1 || group.getItemCount() == -1)
						{
							if (mTarget == 1)
								LocalVideoHelper.getAggregatedInfo(getContext(), group);			
							else
								LocalPhotoHelper.getAggregatedInfo(getContext(), group);
						}
						iconId    = group.getIconId();
						itemCount = group.getItemCount();
					}
					
					// An icon id of -1 means the group has no icon, so the bitmap stays null and
					// the message still delivers the count.
					if (iconId > -1)
					{							
						if (mTarget == 1)
							bitmap = MediaStore.Video.Thumbnails.getThumbnail(mResolver, iconId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
						else
							bitmap = MediaStore.Images.Thumbnails.getThumbnail(mResolver, iconId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
					}
					
					// The message has what 1, arg1 set to the count, arg2 set to 0, and obj set to
					// the bitmap, which may be null.
					Message message = handler.obtainMessage(1, itemCount, 0, bitmap);
					handler.sendMessage(message);				
				}				
				catch(Exception ex) {
					Log.e(getClass().getName(), ex.toString());					
				}
			}
		};	

		// Every getView call starts its own thread; there is no pooling and no cancellation.
		thread.start();
	}
}
