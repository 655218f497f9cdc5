/*
 * Supplies full-screen photo pages to an adapter view from a shared list of photos. Each getView
 * call inflates a page, fills in the caption and the optional play button, and shows a placeholder
 * drawable. It then starts a LoadThumbnailTask, which fetches the bitmap off the UI thread through
 * WebPhotoProxy and swaps it in on the UI thread. Each task reads the cache flag and photo size
 * only when its background step runs, so setCachePhotos also affects loads that have not yet
 * reached that step.
 */
package com.lanvelix.micasa.ui.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.VideoPlayCallback;
import com.lanvelix.micasa.models.GenericPhoto;
import com.lanvelix.micasa.net.proxies.WebPhotoProxy;
import com.lanvelix.micasa.ui.components.ImageViewTouch;

import java.util.ArrayList;

public class WebImageAdapter extends BaseAdapter{

	private Activity mActivity;
	/**
	 * The caller's list is held, not copied, so counts and positions follow any change the caller
	 * makes to it.
	 */
	private ArrayList<GenericPhoto> mPhotos;
	private Exception mException;
	private VideoPlayCallback mVideoPlayCallback;
	private boolean mShowCaption = true;
	private boolean mCachePhotos = false;
	/**
	 * Passed to WebPhotoProxy.getPhoto with every load as the requested size.
	 */
	private int mPhotoSize = 800;
	
	public WebImageAdapter(Activity activity, ArrayList<GenericPhoto> photos, 
			VideoPlayCallback videoPlayCallback, boolean cachePhotos, int photoSize, boolean showCaption)
	{
		mActivity = activity;
		mPhotos = photos;
		mVideoPlayCallback = videoPlayCallback;
		mCachePhotos = cachePhotos;
		mPhotoSize = photoSize;
		mShowCaption = showCaption;
	}
	
	public Exception getException()
	{
		return mException;
	}
	
	@Override
	public int getCount() {
		return mPhotos.size();
	}

	@Override
	public GenericPhoto getItem(int position) {
		return mPhotos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		GenericPhoto photo = mPhotos.get(position);			
		LayoutInflater inflater = mActivity.getLayoutInflater();	
		// convertView is never reused, so every call builds a new page with its own image view and
		// its own load task.
		View vi = inflater.inflate(R.layout.photo_renderer, parent, false);	
		ImageViewTouch image = (ImageViewTouch) vi.findViewById(R.id.image);
		TextView caption = (TextView) vi.findViewById(R.id.caption);
		ImageButton playButton = (ImageButton) vi.findViewById(R.id.play);
		
		if (mShowCaption)
		{
			// Position is shown 1-based and the size uses integer division by 1000, e.g. position
			// 2 of 10 with 2,345,678 bytes gives "(3/10, 2345KB)".
			caption.setText(String.format("%s (%d/%d, %dKB)", 
					photo.toString(), position+1, getCount(), Math.round(photo.getFileSize() / 1000L)));
		}
		else
		{
			caption.setVisibility(View.GONE);
		}
		
		image.setScaleType(ImageView.ScaleType.CENTER);
		// The placeholder stays centered until a bitmap arrives, and it remains if the load fails.
		image.setImageResource(R.drawable.ic_popup_sync_1);
		
		// The button is wired only when a callback exists and the photo is a video; a click
		// reports the adapter position, not the photo object.
		if (mVideoPlayCallback != null && photo.isVideo())
		{
			playButton.setVisibility(View.VISIBLE);		
			playButton.setOnClickListener(
					
					new View.OnClickListener( ) 
					{
				        @Override public void onClick(View v) 
				        {
				        	mVideoPlayCallback.onVideoPlayRequest(position);
				        }
				    }
			);				
		}

		try
		{
			// The task keeps its own reference to this page's image view so that onPostExecute
			// knows where to place the result.
			LoadThumbnailTask task = new LoadThumbnailTask();
			task.imageView = image;
			task.execute(position);			
		}
		catch (Exception ex)
		{
			Log.e(getClass().getName(),ex.toString());
		}
		
		return vi;
	}

	public boolean getCachePhotos()
	{
		return mCachePhotos;
	}
	
	public void setCachePhotos(boolean value)
	{
		mCachePhotos = value;
	}	
	
	private class LoadThumbnailTask extends AsyncTask<Integer,Void,Bitmap> 
	{
		public ImageViewTouch imageView;

		@Override
		protected Bitmap doInBackground(Integer... args) 
		{
			Bitmap drawable = null;
			
			try
			{
				int position = args[0];
				// Runs on a background thread. Any exception is logged and becomes a null result
				// rather than reaching the UI.
				drawable = WebPhotoProxy.getPhoto(mPhotos.get(position), mCachePhotos, mPhotoSize );
			}
			catch (Exception ex)
			{
				Log.e(getClass().getName(),ex.toString());
			}
			
			return drawable;
		}
	
		@Override
		protected void onPostExecute(Bitmap result)
		{
			try
			{
				// A null bitmap leaves the placeholder as it is. On success the scale type changes
				// from CENTER to MATRIX before the bitmap is handed to the touch view.
				if (result != null && imageView != null)
				{
					imageView.setScaleType(ImageView.ScaleType.MATRIX);
					imageView.setImageBitmapResetBase(result, true);
				}
			}
			catch (Exception ex)
			{
				Log.e(getClass().getName(),ex.toString());
			}
		}
	}	
}
