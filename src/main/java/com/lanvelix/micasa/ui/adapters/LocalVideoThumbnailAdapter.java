/*
 * Supplies grid cells for local videos and reuses recycled cells; LocalThumbnailView loads each
 * video's image. A cell's background comes from the view mode set through setViewMode together
 * with the shared selection list. In mode 0 every cell is plain. A selected video gets the delete
 * background in mode 2 and the upload background in any other nonzero mode. A change of mode or
 * selection shows the next time a cell is bound.
 */
package com.lanvelix.micasa.ui.adapters;

import android.app.Activity;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.models.LocalVideo;
import com.lanvelix.micasa.ui.components.LocalThumbnailView;

import java.util.ArrayList;

/**
 * An image list adapter for local video thumbnails that highlights selected items
 * according to the current view mode.
 */
public class LocalVideoThumbnailAdapter extends BaseAdapter   
{	
	private ArrayList<LocalVideo>    mVideos;	
	private ArrayList<LocalVideo>    mSelectedVideos;
	private LayoutInflater           mLayoutInflater;
	private int                      mViewMode = 0;
	/**
	 * This is the micro layout unless the constructor gets useBigThumbnails, which switches to the
	 * mini layout.
	 */
	private int                      mLayoutId = R.layout.micro_thumbnail_renderer;	
	
	public LocalVideoThumbnailAdapter(Activity activity, ArrayList<LocalVideo> videos, ArrayList<LocalVideo> selected, boolean useBigThumbnails)
	{
		super();
		mLayoutInflater = activity.getLayoutInflater();
		mVideos         = videos;
		// The selection list is kept by reference, and each getView tests membership with
		// contains, which relies on LocalVideo equality.
		mSelectedVideos = selected;
		
		if (useBigThumbnails)
			mLayoutId = R.layout.mini_thumbnail_renderer;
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
		return mVideos.get(position).getMediaStoreId();
	}
	
	public Uri getPhotoUri(LocalVideo video) 
	{
		return Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.toString(video.getMediaStoreId()));
	}
	
	public View getView(final int position, View view, ViewGroup parent) 
	{		
		LocalVideo             video = getItem(position);				
				
		// A recycled cell is reused as is, and every path below resets its background, so an old
		// highlight does not carry over.
		if (view == null)
			view = mLayoutInflater.inflate(mLayoutId, parent, false);				
		
		try 
		{ 						
			LocalThumbnailView image = (LocalThumbnailView)view.findViewById(R.id.image);											
			image.load(video); 
		
			// View mode 0 is the normal mode; mode 2 marks selected items for deletion.
			if (mViewMode != 0 && mSelectedVideos != null && mSelectedVideos.contains(video)) 
			{
				switch (mViewMode) 
				{															
					case 2:						
						view.setBackgroundResource(R.drawable.thumbnail_background_delete);
						break;					
					// Any other nonzero mode, for example 1, marks selected cells with the upload
					// background.
					default:
						view.setBackgroundResource(R.drawable.thumbnail_background_upload);
				}
			}
			else			
				view.setBackgroundResource(R.drawable.thumbnail_background);
		}
		catch(Exception ex) {
			// On failure the cell is still returned, possibly still showing the content from its
			// previous position.
			Log.e(getClass().getName(), ex.toString());
		}
		
		return(view);
	}
	
	public void setViewMode(int viewMode) {
		mViewMode = viewMode;
	}
	
	public int getViewMode() {
		return(mViewMode);
	}
}
