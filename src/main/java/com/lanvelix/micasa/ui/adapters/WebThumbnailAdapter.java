/*
 * Supplies grid cells for a list of photos, reusing recycled cells when they are offered. Each
 * cell's background marks whether the photo is in the selected list, and its look depends on the
 * current view mode. The cell also shows a video marker and asks its WebThumbnailView to load the
 * image itself, with the cache flag chosen at construction.
 */
package com.lanvelix.micasa.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.models.GenericPhoto;
import com.lanvelix.micasa.ui.components.WebThumbnailView;

import java.util.ArrayList;

public class WebThumbnailAdapter extends BaseAdapter{

	private Activity mActivity;
	private ArrayList<GenericPhoto> mPhotos;
	/**
	 * May be null; in that case no cell is ever highlighted.
	 */
	private ArrayList<GenericPhoto> mSelectedPhotos;
	private Exception mException;
	/**
	 * 0 disables selection highlighting; 3 uses the delete background; any other non-zero value
	 * uses the upload background.
	 */
	private int mViewMode = 0;
	private int mLayoutId = R.layout.thumbnail_renderer;
	private boolean mUseCache;
	
	public WebThumbnailAdapter(Activity activity, ArrayList<GenericPhoto> photos, 
			ArrayList<GenericPhoto> selectedPhotos, 
			boolean useCache, boolean showLargeThumbnails)
	{
		mActivity = activity;
		mPhotos = photos;
		mSelectedPhotos = selectedPhotos;
		mUseCache = useCache;
		
		if (showLargeThumbnails)
		{
			// The layout is fixed at construction, so every recycled cell shares the same layout.
			mLayoutId = R.layout.thumbnail_renderer_large;
		}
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
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		
		if (view == null)
		{
			LayoutInflater inflater = mActivity.getLayoutInflater();	
			view = inflater.inflate(mLayoutId, parent, false);				
		}
		
		GenericPhoto photo = getItem(position);
		
		// The background is set on every branch because a recycled cell still carries the previous
		// photo's background. Membership uses GenericPhoto's equals through contains.
		if (mViewMode != 0 && mSelectedPhotos != null &&
				mSelectedPhotos.contains(photo))
		{
			switch (mViewMode)
			{
				case 3:
					view.setBackgroundResource(R.drawable.thumbnail_background_delete);
					break;
					
				default:
					view.setBackgroundResource(R.drawable.thumbnail_background_upload);
					break;
			}						
		}
		else
		{
			view.setBackgroundResource(R.drawable.thumbnail_background);
		}
		
		ImageView video = (ImageView) view.findViewById(R.id.video);
		// INVISIBLE rather than GONE keeps the marker's space, so cells line up whether or not the
		// photo is a video.
		video.setVisibility(photo.isVideo() ? View.VISIBLE : View.INVISIBLE );
	
		WebThumbnailView image = (WebThumbnailView) view.findViewById(R.id.image);
		image.load(photo, mUseCache);
		
		return view;
	}

	/**
	 * Takes effect only on cells drawn afterwards; visible cells change only once they are
	 * rebound.
	 */
	public void setViewMode(int viewMode)
	{
		mViewMode = viewMode;
	}
	
	public int getViewMode()
	{
		return mViewMode;
	}	
}
