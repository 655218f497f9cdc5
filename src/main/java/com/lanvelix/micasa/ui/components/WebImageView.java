/*
 * A zoomable view for web photos. A load is skipped when the previous photo was ready and has the
 * same id as the new one. Otherwise any running task is cancelled, and a cached bitmap is used
 * when the LRU is enabled and the photo is ready. If neither applies, the view clears its image,
 * shows the progress view and starts a download task. Results from cancelled tasks are ignored.
 */
package com.lanvelix.micasa.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import com.lanvelix.micasa.managers.ThumbnailCache;
import com.lanvelix.micasa.models.WebPhoto;
import com.lanvelix.micasa.tasks.WebImageLoadTask;

public class WebImageView extends ZoomableImageView
{
	private WebPhoto.LoadInfo mLoadInfo;
	private LoadTask mActiveTask;
	private View mProgressBar;
	
	public WebImageView(Context context) {
		super(context);
	}

	public WebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setProgressBar(View progressBar) {
		mProgressBar = progressBar;
	}
	
	public void load(WebPhoto.LoadInfo loadInfo) {
		
		// Example: the same id with a previous photo that was not ready still reloads, while the
		// same id with a ready photo returns here.
		if (!(mLoadInfo == null
				|| !mLoadInfo.getPhoto().isReady()
				|| !mLoadInfo.getPhoto().getPicasaId().equals(loadInfo.getPhoto().getPicasaId())
		)) {
			return;
		}
		
		cancelActiveTask();
		
		mLoadInfo = loadInfo;

		// The cache is consulted only for ready photos, so a photo that is not ready always goes
		// to the task.
		if (mLoadInfo.getUseLru() && mLoadInfo.getPhoto().isReady()) {
			String key = LoadTask.getKey(loadInfo);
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
			
		mActiveTask = new LoadTask();
		mActiveTask.execute(mLoadInfo);
	}

	private void showBitmap(Bitmap bitmap) {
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
	
	private class LoadTask extends WebImageLoadTask
	{
		@Override
        public void onPostExecute(Bitmap result) {
			// The isCancelled check keeps a cancelled task from overwriting the image or the
			// progress state of a newer load.
			if (!this.isCancelled()) {
				mActiveTask = null;
				showBitmap(result);
	        	if (mProgressBar != null) {
	        		mProgressBar.setVisibility(View.INVISIBLE);
	        		mProgressBar = null;
	        	}
			}
        }
	}
	
}
