/*
 * Shows an album's thumbnail, taking it from the shared ThumbnailCache when allowed and otherwise
 * fetching it through WebAlbumProxy in a LoadTask run on the parallel executor. load() is the
 * entry point: it ignores repeat calls for the album already shown, cancels any earlier task so a
 * late result for the previous album is dropped, and blanks the image while loading. The task
 * stores each fetched bitmap in the cache under the album id plus "_a" and hands it back to the
 * view, which then clears mActiveTask.
 */
package com.lanvelix.micasa.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.lanvelix.micasa.managers.ThumbnailCache;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.net.proxies.WebAlbumProxy;
import com.lanvelix.micasa.ui.compat.AsyncTask;

public class AlbumThumbnailView extends ImageView {
	
	private static final String SUFFIX = "_a";
	private WebAlbum mAlbum;
	private LoadTask mActiveTask;

	public AlbumThumbnailView(Context context) {
		super(context);
	}

	public AlbumThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlbumThumbnailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void load(WebAlbum album, boolean useCache) {
		// A reload happens only when no album is set yet or the id has changed; the same album
		// again keeps the current image and task.
		if (mAlbum == null || !album.getId().equals(mAlbum.getId())) {
			cancelActiveTask();
			mAlbum = album;
			// The cache is read only when both the caller and the album allow it, while the task
			// below stores its result either way.
			if (useCache && album.getUseCache()) {
				Bitmap bitmap = ThumbnailCache.get(getKey(album));
				if (bitmap != null) {
					setImageBitmap(bitmap);
					return;
				}	
			}
			// Blanks the view so the previous album's image does not show while the new one loads.
			setImageBitmap(null);
			try {
				mActiveTask = new LoadTask(useCache);
				mActiveTask.executeOnExecutor(AsyncTask.PARALLEL_EXECUTOR, album);
			}
			catch (Exception e) {
				Log.e(getClass().getName(), e.toString());
			}
		}
	}
	
	private String getKey(WebAlbum album) {
		return album.getId() + SUFFIX;
	}
	
	public void cancelActiveTask() {
		if (mActiveTask != null) {
			mActiveTask.cancel(false);
			mActiveTask = null;
		}
	}
	
	private class LoadTask extends AsyncTask<WebAlbum, Void, Bitmap> {
		
		private boolean mUseCache;

		private LoadTask(boolean useCache) {
			mUseCache = useCache;
		}

		@Override
		protected Bitmap doInBackground(WebAlbum... params) {
			WebAlbum album = params[0];
			Bitmap bitmap = null;
			try {
				bitmap = WebAlbumProxy.getThumbnail(album, mUseCache);
				if (bitmap != null) {
					ThumbnailCache.put(getKey(album), bitmap);
				}
			}
			catch (Exception e) {
				Log.e(getClass().getName(), e.toString());
			}
			return bitmap;		
		}
		
		@Override
		public void onPostExecute(Bitmap bitmap) {
			// A cancelled task leaves the view and mActiveTask alone, because a newer task may
			// already own them.
			if (!isCancelled()) {
				setImageBitmap(bitmap);
				mActiveTask = null;
			}
		}
	}

	
}
