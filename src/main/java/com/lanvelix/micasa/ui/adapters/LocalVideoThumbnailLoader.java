package com.lanvelix.micasa.ui.adapters;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.lanvelix.micasa.models.LocalVideo;

/**
 * Deprecated.
 */
@Deprecated
public class LocalVideoThumbnailLoader extends Thread 
{
	private static final String TAG = LocalImageThumbnailLoader.class.getSimpleName();

	private ImageLoadListener mListener = null;
	private Handler           mHandler  = null;
	private boolean           mStopped  = false;

	public LocalVideoThumbnailLoader(ImageLoadListener listener) {
		super();
		mListener = listener;
	}

	/**
	 * This thread runs its own looper, so queued loads run one at a time, in order, off the UI
	 * thread.
	 */
	public void run()
	{
		try 
		{
			Looper.prepare();
			synchronized (this)
			{
				mHandler = new Handler();
			}
			// A stop asked for before the handler above was made ends the thread without looping.
			if (!mStopped)
				Looper.loop();
		}
		catch (Throwable t) {
			Log.e(TAG, "ImageLoader halted due to a error: ", t);
		}
	}

	public synchronized void stopThread()
	{
		mStopped = true;
		// Only the handler that run() made can quit this thread's loop; until then run() sees the
		// flag. The quit is queued behind loads already posted, so those still run first.
		if (mHandler == null || mHandler.getLooper().getThread() != this)
			return;
		mHandler.post(new Runnable() 
		{
			@Override
			public void run()
			{
				Log.i(TAG, "Thumbnail loading thread loop quitting by request");
				Looper.myLooper().quit();
			}
		});
	}

	public synchronized void queueImageLoad(
		final View         view, 
		final LocalVideo   video, 
		final ContentResolver resolver) 
	{
		// If called before run() has made the handler, the handler binds to the calling thread's
		// looper, and loads then run on that thread.
		if (mHandler == null)
			mHandler = new Handler();

		mHandler.post(new Runnable() 
		{
			public void run() 
			{
				try 
				{ 
					// Holds the view's monitor while loading and while notifying the listener.
					synchronized(view) 
					{
						Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(
							resolver, 
							video.getMediaStoreId(), 
							MediaStore.Images.Thumbnails.MICRO_KIND,
							null
						);			
						signalUI(view, video, bitmap);						
					}
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});		
	}

	private void signalUI(View view, LocalVideo video, Bitmap aImage)
	{
		// The listener is called on the handler's thread, not the UI thread.
		if (mListener != null)
			mListener.handleImageLoaded(view, video, aImage);
	}

	public interface ImageLoadListener 
	{
		public void handleImageLoaded(View view, LocalVideo video, Bitmap aImage);
	}	
}
