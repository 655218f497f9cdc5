/*
 * Shows the video upload queue, one row per video with its title, its size in megabytes and a
 * micro video thumbnail. Each getView builds a new row and starts a thread that looks up the
 * thumbnail by MediaStore id, then posts the bitmap to a Handler made on the calling thread, which
 * sets the row icon. getView reads rows from mItems, while the worker's getItem reads
 * ArrayAdapter's own list, which starts as the same list object.
 */
package com.lanvelix.micasa.ui.adapters;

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
import com.lanvelix.micasa.models.LocalVideo;

import java.util.ArrayList;

/**
 * An array list adapter to populate the video upload queue list.
 */
public class VideoUploadQueueAdapter extends ArrayAdapter<LocalVideo>
{	
	/**
	 * This is the same list object that is passed to the superclass.
	 */
	ArrayList<LocalVideo> mItems;
	
	public VideoUploadQueueAdapter(Context context, ArrayList<LocalVideo> items) 
	{
		super(context, R.layout.download_queue_list_item, items);		
		mItems = items;
	}

	public ArrayList<LocalVideo> getItems() {
		return(mItems);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is ignored, so every call inflates a new row and starts a new thread.
		View view = inflater.inflate(R.layout.download_queue_list_item, null);
		LocalVideo item = mItems.get(position);
		
		if (item != null)
		{
			ImageView icon  = (ImageView)view.findViewById(R.id.thumbnail);
			TextView  label = (TextView)view.findViewById(R.id.label);
			TextView  size  = (TextView)view.findViewById(R.id.size);			
			
			label.setText(item.getTitle());
			// The size is shown in megabytes with one decimal: 5250000 bytes gives 52.5, which
			// rounds to 53 and prints as 5.3 MB.
			size.setText(String.format("%s MB", Float.valueOf(Math.round(item.getFileSize() / 100000.0f) / 10.0f)));
						
			try {
				// A thread starts for every non-null item, with no check on the id.
				fetchBitmapOnThread(position, icon);
			}
			catch (Exception ex) {
				Log.e(getClass().getName(), ex.toString());
			}
		}	
		
		return view;
	}

	private void fetchBitmapOnThread(final int position, final ImageView imageView)
	{
	    	final Handler handler = new Handler()
		{
		    public void handleMessage(Message m)
			{
				if (imageView != null)
				{
					try {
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
					// getItem goes through ArrayAdapter's list and is read when the worker runs.
					Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(
						getContext().getContentResolver(), 
						getItem(position).getMediaStoreId(), 
						MediaStore.Video.Thumbnails.MICRO_KIND, 
						null
					);

					// Sent only when the lookup returns a bitmap, so the default icon stays otherwise.
					if (bitmap != null) {
						Message message = handler.obtainMessage(1, bitmap);
						handler.sendMessage(message);
					}
				}	
				catch (Exception ex) {
					Log.e(getClass().getName(), ex.toString());
				}
			}
		};	
	
		// There is one unpooled thread per bound row.
		thread.start();
	}	
}
