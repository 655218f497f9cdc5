/*
 * Shows a web photo's thumbnail, first checking the shared ThumbnailCache under the photo's Picasa
 * id plus "_w" and otherwise fetching it through WebPhotoProxy in a LoadTask run on the parallel
 * executor. load() ignores repeat calls for the same id, cancels any earlier task and blanks the
 * view while loading. The task caches each bitmap it gets and hands it to the view.
 */
package com.lanvelix.micasa.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.lanvelix.micasa.managers.ThumbnailCache;
import com.lanvelix.micasa.models.GenericPhoto;
import com.lanvelix.micasa.net.proxies.WebPhotoProxy;
import com.lanvelix.micasa.ui.compat.AsyncTask;

public class WebThumbnailView extends ImageView {
	
	private static final String SUFFIX = "_w";
	private GenericPhoto mPhoto;
	private LoadTask mActiveTask;

	public WebThumbnailView(Context context) {
		super(context);
	}

	public WebThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebThumbnailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void load(GenericPhoto photo, boolean useCache) {
		if ( mPhoto == null ||
				!photo.getPicasaId().equals( mPhoto.getPicasaId() ) ) {
			cancelActiveTask();
			mPhoto = photo;
			
			// The cache is checked whatever useCache says; the flag only reaches WebPhotoProxy.
			Bitmap bitmap = ThumbnailCache.get(getKey(photo));
			if (bitmap != null) {
				setImageBitmap(bitmap);
				return;	
			}	
			setImageBitmap(null);
			try {
				mActiveTask = new LoadTask(useCache);
				mActiveTask.executeOnExecutor(AsyncTask.PARALLEL_EXECUTOR, photo);
			}
			catch (Exception e) {
				Log.e(getClass().getName(), e.toString());
			}
		}
	}
	
	private String getKey(GenericPhoto photo) {
		return photo.getPicasaId() + SUFFIX;
	}
	
	public void cancelActiveTask() {
		if (mActiveTask != null) {
			mActiveTask.cancel(false);
			mActiveTask = null;
		}
	}

	
	private class LoadTask extends AsyncTask<GenericPhoto, Void, Bitmap> {
		
		private boolean mUseCache;

		private LoadTask(boolean useCache) {
			mUseCache = useCache;
		}

		@Override
		protected Bitmap doInBackground(GenericPhoto... params) {
			GenericPhoto photo = params[0];
			Bitmap bitmap = null;
			// A task cancelled before it starts returns null without fetching.
			if (!isCancelled()) {
				try {
					bitmap = WebPhotoProxy.getThumbnail(params[0], mUseCache);
					if (bitmap != null) {
						ThumbnailCache.put( getKey(photo), bitmap );
					}
				}
				catch (Exception e) {
					Log.e( getClass().getName(), e.toString() );
				}
			}
			return bitmap;		
		}
		
		@Override
		public void onPostExecute( Bitmap bitmap ) {
			// Cancelled tasks leave the image and mActiveTask to the newer load that replaced
			// them.
			if ( !isCancelled() ) {
				setImageBitmap( bitmap );
				mActiveTask = null;
			}
		}
	}

	
}
