/*
 * Backs a thumbnail grid of local photos, using a smaller or larger cell layout chosen at
 * construction. Each cell asks its LocalThumbnailView to load the photo and shows an uploaded
 * marker when getPicasaId is non-null. The cell's background depends on the view mode and on
 * whether the photo is in the selection list. setViewMode only stores the mode, so new backgrounds
 * appear only when getView runs again.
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
import android.widget.ImageView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.models.GenericPhoto;
import com.lanvelix.micasa.ui.components.LocalThumbnailView;

import java.util.ArrayList;

public class LocalImageThumbnailAdapter extends BaseAdapter {	
	private LayoutInflater mLayoutInflater;
	/**
	 * mSelectedPhotos is the caller's list, only read here; null means nothing is highlighted, and
	 * contains relies on GenericPhoto's equals.
	 */
	private ArrayList<GenericPhoto> mPhotos, mSelectedPhotos;
	private int mLayoutId = R.layout.micro_thumbnail_renderer;	
	private int mViewMode = 0;	
	
    public LocalImageThumbnailAdapter(Activity activity, ArrayList<GenericPhoto> photos, ArrayList<GenericPhoto> selectedPhotos, boolean showLargeThumbnails) {
		mLayoutInflater = activity.getLayoutInflater();
    	mPhotos = photos;
    	mSelectedPhotos = selectedPhotos;
    	// The layout is fixed at construction, so every recycled row shares one layout.
    	if (showLargeThumbnails){
    		mLayoutId = R.layout.mini_thumbnail_renderer;
    	}
    }
    
    public int getCount() {
        return mPhotos.size();
    }

    public GenericPhoto getItem(int position) {
        return mPhotos.get(position);
    }

    public long getItemId(int position) {
        return mPhotos.get(position).getMediaStoreId();
    }
    
    public Uri getPhotoUri(GenericPhoto photo){
    	return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(photo.getMediaStoreId()));
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	GenericPhoto photo = getItem(position);
    	View rowView = convertView;    	

        // Rows are recycled, so every field below is set on each call, not only when a row is
        // inflated.
        if(convertView == null) {
            rowView = mLayoutInflater.inflate(mLayoutId, parent, false);
        }
       
       	try{       		
       		LocalThumbnailView localThumbnailView = (LocalThumbnailView) rowView.findViewById(R.id.image);
       		localThumbnailView.load(photo);
       		
       		ImageView isUploadedView = (ImageView) rowView.findViewById(R.id.uploaded);
       		// INVISIBLE keeps the marker's space, so cells keep the same layout whether or not the
       		// photo was uploaded.
       		isUploadedView.setVisibility(photo.getPicasaId() != null ? View.VISIBLE : View.INVISIBLE);

       		// Use highlight/focus (view mode 0: none, 1: upload, 2: delete)
       		if (mViewMode != 0 && mSelectedPhotos != null && mSelectedPhotos.contains(photo)){
       			switch(mViewMode){
       				case 1:
       					rowView.setBackgroundResource(R.drawable.thumbnail_background_upload);
       					break;
       				case 2:
       					rowView.setBackgroundResource(R.drawable.thumbnail_background_delete);
       					break;
       				// Modes other than 1 and 2 draw the plain background.
       				default:
       					rowView.setBackgroundResource(R.drawable.thumbnail_background);
       			}
       		}
       		else{
       			// Reset in every other case, since a recycled row may still carry an upload or
       			// delete background.
       			rowView.setBackgroundResource(R.drawable.thumbnail_background);
       		}
        }
       	catch(Exception ex){
       		// A failure here still returns the row, which may keep content from its earlier use.
       		Log.e(getClass().getName(), ex.toString());
       	}
        return rowView;
    }
       
	public void setViewMode(int viewMode){
		mViewMode = viewMode;
	}
	
	public int getViewMode(){
		return mViewMode;
	}
}
