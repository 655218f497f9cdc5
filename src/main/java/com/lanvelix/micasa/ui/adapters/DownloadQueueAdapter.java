/*
 * Lists queued photos, each row showing the photo's text, its size in KB and a thumbnail fetched
 * on a background thread. getView inflates a row and starts one thread per call. A Handler made on
 * the calling UI thread receives that thread's bitmap and sets it on the row's image view. The
 * list passed to ArrayAdapter is also kept here, so getItems returns that same list.
 */
package com.lanvelix.micasa.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.models.GenericPhoto;
import com.lanvelix.micasa.net.proxies.WebPhotoProxy;

import java.util.ArrayList;

public class DownloadQueueAdapter extends ArrayAdapter<GenericPhoto> {
	ArrayList<GenericPhoto> mItems;
	
	public DownloadQueueAdapter(Context context, ArrayList<GenericPhoto> items) {
        super(context, R.layout.download_queue_list_item, items);
        mItems = items;
	}
	
	public ArrayList<GenericPhoto> getItems(){
		return mItems;
	}
	
	/**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is not reused, so every call inflates a new row and starts a new thumbnail
        // fetch.
        View view = layoutInflater.inflate(R.layout.download_queue_list_item, null);
        GenericPhoto photo = mItems.get(position);

        if (photo != null) {       	
        	ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        	TextView label = (TextView) view.findViewById(R.id.label);        	
			TextView fileSize = (TextView) view.findViewById(R.id.size);						
			label.setText(photo.toString());			
			// Rounds to whole KB using thousands: a size of 1500 gives 1.5, shown as "2 KB".
			fileSize.setText(String.format("%s KB",Math.round(photo.getFileSize()/1000.0)));
			
			try{
				fetchBitmapOnThread(position, thumbnail);			
			}
			catch(Exception ex){
				Log.e(getClass().getName(), ex.toString());
			}
        }
        return view;
    }
    
    private void fetchBitmapOnThread(final int position, final ImageView imageView) {
		// Handler created on the UI thread; it sets the bitmap loaded by the worker thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (imageView != null) {
					try{
						imageView.setImageBitmap((Bitmap) message.obj);						
					}
					catch(Exception ex){
						Log.e(getClass().getName(), ex.toString());
					}
				}
			}
		};

		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					// Runs off the UI thread; the true argument is the flag that elsewhere carries
					// the thumbnail-cache setting.
					Bitmap bitmap = WebPhotoProxy.getThumbnail(getItem(position), true);
					// handleMessage never reads the what code 1; it only uses obj. A failed fetch
					// sends nothing, so the image stays.
					if (bitmap != null) {
						Message message = handler.obtainMessage(1, bitmap);
						// Views may only be touched on the UI thread, so the bitmap goes through
						// the handler rather than straight to the view.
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
}
