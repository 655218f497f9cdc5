/*
 * A zoomable image view for local media. Each load cancels any running task and stores the load
 * info. When the info asks for the LRU cache and the cache holds the bitmap, that bitmap is shown
 * at once. Otherwise the view clears its image, shows the optional progress view and runs a
 * background photo task built from the stored info. When the task finishes, it shows the bitmap
 * and hides the progress view.
 */
package com.lanvelix.micasa.ui.components;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import com.lanvelix.micasa.managers.ThumbnailCache;
import com.lanvelix.micasa.models.LocalMedia;
import com.lanvelix.micasa.tasks.LocalPhotoLoadTask;

public class LocalImageView extends ZoomableImageView
{
	private ContentResolver mResolver;
	private LocalMedia.LoadInfo mLoadInfo;
	private LoadTask mActiveTask;
	private View mProgressBar;
	
	
	public LocalImageView(Context context) {
		super(context);
		init();
	}
	
	public LocalImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LocalImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		mResolver = getContext().getContentResolver();
	}

	public void load(LocalMedia.LoadInfo params) {
		cancelActiveTask();
		
		mLoadInfo = params;
		// The key is computed before the cache check, even when the LRU is not used.
		String key = LoadTask.getKey(params);
		if (params.getUseLru()) {
			Bitmap bitmap = ThumbnailCache.get(key);
			if (bitmap != null) {
				showBitmap(bitmap);
				if (mProgressBar != null) {
					mProgressBar.setVisibility(View.INVISIBLE);
				}
				return;
			}
		}
		
		showBitmap(null);
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
			
		// The task constructor reads mLoadInfo, so the field must be assigned before this point.
		mActiveTask = new LoadTask();
		mActiveTask.execute(mResolver);
	}

	private void showBitmap(Bitmap bitmap) {
		// Zoomable views go through the base-resetting setter so that the new bitmap gets a fresh
		// base scale.
		if (isZoomable()) {
			setImageBitmapResetBase(bitmap, true);
		}
		else {
			setImageBitmap(bitmap);
		}
	}

	public void cancelActiveTask() {
		if (mActiveTask != null) {
			mActiveTask.cancel(false);
			mActiveTask = null;
		}
	}
	
	public void setProgressBar(View progressBar) {
		mProgressBar = progressBar;
	}
	
	private class LoadTask extends LocalPhotoLoadTask
	{
		public LoadTask() {
			super(LocalImageView.this.mLoadInfo);
		}
		
        @Override
        public void onPostExecute(Bitmap result) {
        	showBitmap(result);
        	mActiveTask = null;
        	
        	if (mProgressBar != null) {
        		mProgressBar.setVisibility(View.INVISIBLE);
        		// The progress view is forgotten after the first finished load. Later loads show
        		// no progress view unless setProgressBar is called again.
        		mProgressBar = null;
        	}
        }
	}
}
