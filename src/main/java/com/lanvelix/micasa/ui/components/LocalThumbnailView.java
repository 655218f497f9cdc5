/*
 * Shows MediaStore micro thumbnails for local photos and videos, keyed in the shared
 * ThumbnailCache by MediaStore id plus "_l" for photos or "_v" for videos. Each load() overload
 * skips the work when the id matches mMediaStoreId and cancels the earlier task. It then either
 * shows the cached bitmap, or blanks the view and starts a PhotoLoadTask or VideoLoadTask on the
 * parallel executor. The tasks query the ContentResolver taken in init(), rotate photo thumbnails
 * by the photo's rotation, cache the result and hand it to the view. On OutOfMemoryError they
 * empty the whole cache and yield null.
 */
package com.lanvelix.micasa.ui.components;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.lanvelix.micasa.managers.ThumbnailCache;
import com.lanvelix.micasa.models.GenericPhoto;
import com.lanvelix.micasa.models.LocalVideo;
import com.lanvelix.micasa.ui.compat.AsyncTask;

public class LocalThumbnailView extends ImageView {
	
	private static final String PHOTO_SUFFIX = "_l";
	private static final String VIDEO_SUFFIX = "_v";
	private ContentResolver mResolver;
	/**
	 * Raw type so it can hold either task kind; only one load is tracked at a time.
	 */
	private AsyncTask mActiveTask;
	/**
	 * -1 marks that nothing has been loaded yet, so a first load() with a real MediaStore id
	 * proceeds.
	 */
	private long mMediaStoreId = -1;

	public LocalThumbnailView(Context context) {
		super(context);
		init();
	}

	public LocalThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LocalThumbnailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
		
	private void init() {
		mResolver = getContext().getContentResolver();
	}
	
	public void cancelActiveTask()	 {
		if (mActiveTask != null) {
			mActiveTask.cancel(false);
			mActiveTask = null;
		}
	}
	
	private String getPhotoKey(long mediaStoreId) {
		return mediaStoreId + PHOTO_SUFFIX; 
	}
	
	public void load(GenericPhoto photo) {
		if (photo.getMediaStoreId() != mMediaStoreId) {
			cancelActiveTask();
			mMediaStoreId = photo.getMediaStoreId();
			Bitmap bitmap = ThumbnailCache.get(getPhotoKey(photo.getMediaStoreId()));
			if (bitmap != null) {
				setImageBitmap(bitmap);
			}
			else {
				try {
					setImageBitmap(null);
					mActiveTask = new PhotoLoadTask().executeOnExecutor(AsyncTask.PARALLEL_EXECUTOR, photo);
				}
				catch (Exception e) {
					Log.e(getClass().getName(), e.toString());
				}
			}	
		}
	}
	
	/**
	 * Returns the same bitmap when rotation is 0; otherwise it builds a new, filtered, rotated
	 * copy, so a 96x64 thumbnail rotated by 90 becomes 64x96.
	 */
	public static Bitmap rotate(Bitmap bitmap, int rotation) {
		if (rotation != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			bitmap = Bitmap
					.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		return bitmap;
	}
	
	private class PhotoLoadTask extends AsyncTask<GenericPhoto, Void, Bitmap> {
		
		@Override
		protected Bitmap doInBackground(GenericPhoto...params) {
			Bitmap bitmap = null;
			// A task cancelled before it starts skips the query and returns null.
			if (!isCancelled()) {
				GenericPhoto photo = params[0];
				try {
					bitmap = MediaStore.Images.Thumbnails.getThumbnail(mResolver, photo.getMediaStoreId(), 
							MediaStore.Images.Thumbnails.MICRO_KIND, null);
					if (bitmap != null) {
						// Rotation happens before caching, so later cache hits are already
						// upright.
						bitmap = rotate(bitmap, photo.getRotation());
						ThumbnailCache.put(getPhotoKey(photo.getMediaStoreId()), bitmap);
					}
				}
				catch (Exception e) {
					Log.e(getClass().getName(), e.toString());
				}
				catch (OutOfMemoryError e) {
					ThumbnailCache.evictAll();
					Log.e(getClass().getName(), e.toString() + " (evicted all LRU to get some" +
							" more RAM)");
				}
			}

			return bitmap;
		}
	
		@Override
		public void onPostExecute(Bitmap bitmap) {
			// Ignored when cancelled, because a newer task may already own mActiveTask and the
			// image.
			if (!isCancelled()) {
				setImageBitmap(bitmap);
				mActiveTask = null;
			}
		}
	}

	private String getVideoKey(long mediaStoreId) {
		return mediaStoreId + VIDEO_SUFFIX;
	}

	public void load(LocalVideo video) {
		if (video.getMediaStoreId() !=  mMediaStoreId) {
			// Same flow as the photo load, but the task needs only the id, and video thumbnails
			// are cached without rotation.
			mMediaStoreId = video.getMediaStoreId();
			cancelActiveTask();
			Bitmap bitmap = ThumbnailCache.get(getVideoKey(video.getMediaStoreId()));
			if (bitmap != null) setImageBitmap(bitmap);
			else {
				try {
					setImageBitmap(null);
					mActiveTask = new VideoLoadTask().executeOnExecutor(AsyncTask.PARALLEL_EXECUTOR, video.
							getMediaStoreId());
				}
				catch (Exception e) {
					Log.e(getClass().getName(), e.toString());
				}
			}	
		}
	}
	
	private class VideoLoadTask extends AsyncTask<Long, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(Long...params) {
			Bitmap bitmap = null;
			if (!isCancelled()) {
				long mediaStoreId = params[0]; 
				try {
					bitmap = MediaStore.Video.Thumbnails.getThumbnail(mResolver, mediaStoreId, 
							MediaStore.Video.Thumbnails.MICRO_KIND, null);
					if (bitmap != null) {
						ThumbnailCache.put(getVideoKey(mediaStoreId), bitmap);
					}
				}
				catch (Exception e) {
					Log.e(getClass().getName(), e.toString());
				}
				catch (OutOfMemoryError e) {
					ThumbnailCache.evictAll();
					Log.e(getClass().getName(), e.toString() + " (evicted all LRU to get some" +
					" more RAM)");
				}
			}

			return bitmap;
		}
		
		@Override
		public void onPostExecute(Bitmap bitmap) {
			if (!isCancelled()) {
				setImageBitmap(bitmap);
				mActiveTask = null;
			}
		}
	}
}
