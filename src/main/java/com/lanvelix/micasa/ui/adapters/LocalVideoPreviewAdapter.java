/*
 * Supplies one row per LocalVideo to an adapter view: a freshly inflated preview layout with a
 * play button, an optional caption and a preview frame that fills in later. getView starts a
 * LoadPreviewTask for each row. The task looks up the MediaStore mini thumbnail off the UI thread,
 * keyed by the video's media store id from getItemId, and sets it on that row's image view back on
 * the UI thread. Play taps are passed by position to the VideoPlayCallback given at construction.
 */
package com.lanvelix.micasa.ui.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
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
import com.lanvelix.micasa.models.LocalVideo;

import java.util.ArrayList;

/**
 * This is a image list adapter tuned to the task of displaying preview frames of local videos. 
 */
public class LocalVideoPreviewAdapter extends BaseAdapter 
{		
	private ArrayList<LocalVideo> mVideos;
	private Activity              mActivity;
	private boolean               mShowCaption = true;
	private VideoPlayCallback     mVideoPlayCallback;
	
	public LocalVideoPreviewAdapter(Activity activity, ArrayList<LocalVideo> videos, VideoPlayCallback videoPlayCallback, boolean showCaption)
	{
		super();
		mActivity          = activity;
		mVideos            = videos;
		mVideoPlayCallback = videoPlayCallback;
		mShowCaption       = showCaption;
	}
	
	public int getCount() 
	{
		return mVideos.size();
	}
	
	public LocalVideo getItem(int position) 
	{
		return mVideos.get(position);
	}
	
	public long getItemId(int position) 
	{
		// The id is the video's MediaStore id, and LoadPreviewTask uses it as the thumbnail lookup
		// key.
		return mVideos.get(position).getMediaStoreId();
	}
	
	public Uri getVideoUri(GenericPhoto video) 
	{
		// Appends the id to the external video collection URI, so id 42 yields that collection URI
		// followed by "/42".
		return Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.toString(video.getMediaStoreId()));
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		LocalVideo       video = getItem(position);				
		LayoutInflater   inflater   = mActivity.getLayoutInflater();
		// convertView is ignored, so every call builds a new row and starts its own thumbnail
		// load.
		View             view       = inflater.inflate(R.layout.video_preview_renderer, parent, false);									
		ImageView        imageView  = (ImageView)view.findViewById(R.id.image);					
		ImageButton      playButton = (ImageButton)view.findViewById(R.id.play);
		TextView         caption    = (TextView)view.findViewById(R.id.caption);
		
		playButton.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{					
				// Only the row position is reported, so the callback must resolve it against the
				// same video list.
				mVideoPlayCallback.onVideoPlayRequest(position);
			}			
		});
		
		if (mShowCaption) 
		{
			// The size is divided by 100000 (tenths of a megabyte), rounded, then divided by 10 to
			// print one decimal: 2500000 bytes gives 25 and then 2.5MB. The position is shown
			// 1-based, so row 2 of 10 reads "3/10".
			caption.setText(String.format("%s (%d/%d, %sMB)", 
				  	video.getTitle(), 
					position + 1, 
					getCount(),
					Float.valueOf(Math.round(video.getFileSize() / 100000) / 10.0f))
			);			
		}
		else			
			caption.setVisibility(View.GONE);							
		
		// Load the preview frame in the background.
		try { 
			// An AsyncTask can run only once, so each row gets a new instance, and execute is
			// called from getView on the UI thread.
			LoadPreviewTask task = new LoadPreviewTask(); 
			// The target view is set before execute so that onPostExecute has it.
			task.imageView = imageView;
			task.execute(position);
		}
		catch (Exception ex) {
			Log.e(getClass().getName(), ex.toString());
		}
		
		return(view);
	}	
	
	///////////////////////////////////////////////////////////////////////////////////////////
	//                   PRIVATE CLASS TO LOAD THE BACKGROUND BITMAP                         //
	///////////////////////////////////////////////////////////////////////////////////////////
	
	private class LoadPreviewTask extends AsyncTask<Integer, Void, Bitmap> 
	{    
		public ImageView imageView;
		
		protected Bitmap doInBackground(Integer... positions) 
		{				
			Bitmap bitmap = null;
			
			try 
			{
				int position = positions[0];
				// The lookup can block while the thumbnail is produced, which is why it runs in
				// doInBackground; null means no BitmapFactory options.
				bitmap = MediaStore.Video.Thumbnails.getThumbnail(
					mActivity.getContentResolver(),
					LocalVideoPreviewAdapter.this.getItemId(position),
					MediaStore.Video.Thumbnails.MINI_KIND,
					null
				);									
			}
			catch (Exception ex) {
				Log.e(getClass().getName(), ex.toString());					
			}
			
			// Returns null when the lookup fails, and onPostExecute then leaves the image
			// untouched.
			return(bitmap);
		}
	
		protected void onPostExecute(Bitmap bitmap) 
		{   	
			if (bitmap != null && imageView != null) 
			{
				try {
					imageView.setImageBitmap(bitmap);				
				}
				catch (Exception ex) {
					Log.e(getClass().getName(), ex.toString());
				}
			}
		}	
	}	
}
