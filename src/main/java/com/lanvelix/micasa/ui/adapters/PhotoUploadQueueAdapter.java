/*
 * Shows the photo upload queue, one row per photo with its label, its size in kilobytes and a
 * micro thumbnail. getView inflates a new row and, when the photo has a MediaStore id, calls
 * fetchBitmapOnThread. That method starts a worker thread to look up the image thumbnail and posts
 * the bitmap to a Handler made on the calling thread, which sets it on the row's icon.
 */
package com.lanvelix.micasa.ui.adapters;

import android.annotation.SuppressLint;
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
import com.lanvelix.micasa.models.GenericPhoto;

import java.util.ArrayList;

/**
 * An array list adapter to populate the photo upload queue list.
 */
public class PhotoUploadQueueAdapter extends ArrayAdapter<GenericPhoto> 
{	
	private ArrayList<GenericPhoto> mItems;
	
	public PhotoUploadQueueAdapter(Context context, ArrayList<GenericPhoto> items) 
	{
		super(context, R.layout.download_queue_list_item, items);		
		// getCount and getItem read this field, so setItems replaces the list they show.
		mItems = items;
	}	
	
	@Override
	public int getCount() {
		return mItems.size();
	}
	
	@Override
	public GenericPhoto getItem(int position) {
		return mItems.get(position);
	}
	
	public ArrayList<GenericPhoto> getItems() {
		return(mItems);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) 
	{		
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is ignored, so each call inflates a new row and may start a new thread.
		View view = inflater.inflate(R.layout.download_queue_list_item, null);
		GenericPhoto item = mItems.get(position);
		
		if (item != null)
		{
			ImageView icon  = (ImageView)view.findViewById(R.id.thumbnail);
			TextView  label = (TextView)view.findViewById(R.id.label);
			TextView  size  = (TextView)view.findViewById(R.id.size);			
			
			label.setText(item.toString());
			// Decimal kilobytes are used: 153600 bytes gives 153.6, which rounds to 154 KB.
			size.setText(String.format("%s KB", Math.round(item.getFileSize() / 1000.0)));
						
			// A negative id means the photo has no MediaStore entry, so no thread starts and the
			// icon keeps its layout default.
			if (item.getMediaStoreId() > -1)
	    	{    	
				try {
					fetchBitmapOnThread(position, icon);
				}
				catch (Exception ex) {
					Log.e(getClass().getName(), ex.toString());
				}
	    	}
		}	
		
		return view;
	}
		
	/**
	 * The suppression only silences the lint warning about the anonymous Handler subclass.
	 */
	@SuppressLint("HandlerLeak")
	private void fetchBitmapOnThread(final int position, final ImageView imageView)
	{
	    	final Handler handler = new Handler()
		{
		    public void handleMessage(Message m)
			{
				if (imageView != null)
				{
					try {
						// obj is the bitmap that the worker sent.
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
					// The item is read on the worker when it runs, so if setItems has replaced the
					// list by then, it reads the new list at this position.
					Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(getContext().getContentResolver(), getItem(position).getMediaStoreId(), MediaStore.Images.Thumbnails.MICRO_KIND, null);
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
	
		thread.start();
	}	
	
	/**
	 * Only the field is replaced; the superclass keeps the list it was constructed with.
	 */
	public void setItems(ArrayList<GenericPhoto> items) {
		mItems = items;
	}
}
