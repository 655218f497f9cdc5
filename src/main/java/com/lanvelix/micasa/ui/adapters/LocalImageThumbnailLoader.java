/*
 * Runs a background Looper thread that loads MediaStore micro thumbnails one at a time and hands
 * each result to a listener. After start(), run() prepares the looper, creates mHandler under the
 * object's lock and loops. queueImageLoad posts a job to that handler, and stopThread posts a quit
 * to the same looper. A queueImageLoad call made before run() has created the handler makes one on
 * the calling thread instead, and those jobs run there.
 */
package com.lanvelix.micasa.ui.adapters;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.lanvelix.micasa.models.GenericPhoto;

public class LocalImageThumbnailLoader extends Thread {
	private final static String TAG = LocalImageThumbnailLoader.class.getName();
	
    // Receives the loaded thumbnails
    public interface ImageLoadListener {
        /**
         * Called on whichever thread runs the load job, not necessarily the UI thread; the bitmap
         * may be null.
         */
        public void handleImageLoaded(View aView, GenericPhoto photo, Bitmap aImage);;
    }
    
    private ImageLoadListener mListener = null;
    /**
     * Assigned under this object's lock in run() and queueImageLoad; stopThread reads it under the
     * same lock.
     */
    private Handler mHandler = null;
    private boolean mStopped = false;
    
    public LocalImageThumbnailLoader(ImageLoadListener aListener) {
        super();        
        mListener = aListener;
    }
        
    @Override
    public void run(){
        try{
        	// Must come before the no-argument Handler below, which binds to this thread's looper.
        	Looper.prepare();         
        	synchronized (this) {
        		mHandler = new Handler();
        	}
        	// A stop asked for before the handler above was made ends the thread without looping.
        	if (!mStopped) {
        		Looper.loop();
        	}
        }
        catch (Throwable t){
            Log.e(TAG, "ImageLoader halted due to a error: ", t);
        }        
    }
    
    /**
     * Only the handler that run() made can quit this thread's loop; until then run() sees the
     * flag and does not loop.
     */
    public synchronized void stopThread(){
        mStopped = true;
        // A handler owned by another thread, made by queueImageLoad, is left alone so that
        // thread's looper is not quit.
        if (mHandler == null || mHandler.getLooper().getThread() != this) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run(){
                Log.i(TAG, "Thumbnail loading thread loop quitting by request");
                // Runs on the loader thread, so myLooper is its looper; jobs still queued behind
                // this message are dropped.
                Looper.myLooper().quit();
            }            
        });
        Log.d(TAG, "stopThread()");
    }
    
    public synchronized void queueImageLoad(final View view, final GenericPhoto photo, final ContentResolver resolver) {
        try{
        	// If the loader thread has no handler yet, use one on the calling thread
        	if (mHandler == null){
	        	mHandler = new Handler(); 
        	}
        	
            mHandler.post(new Runnable(){
                @Override
                public void run() {
                	try{	                	
	                    // Locking on the view keeps two jobs for the same view, on different
	                    // threads, from interleaving the fetch and the listener call.
	                    synchronized(view){
	                    	// Fetched by MediaStore id as a micro thumbnail; the null options mean
	                    	// the defaults are used.
	                    	Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, photo.getMediaStoreId(), MediaStore.Images.Thumbnails.MICRO_KIND, null);           	
	                        signalUI(view, photo, bitmap);
	                    }
                	}
                	catch (Exception e){
                        Log.e(LocalImageThumbnailLoader.class.getName() + ":queueImageLoad():run()", e.toString());
                    }
                }
            });            
        }
        catch (Exception e){        	
            // The log tag records whether mHandler was null when posting failed.
            Log.e(LocalImageThumbnailLoader.class.getName() + ":queueImageLoad()," + (mHandler==null), e.toString());
        }
    }

    private void signalUI(View aView, GenericPhoto aPhoto, Bitmap aImage) {
        if (mListener != null){
        	try{
        		// Listener exceptions are logged and swallowed, so one bad callback does not stop
        		// the loader's loop.
        		mListener.handleImageLoaded(aView, aPhoto, aImage);
            }
        	catch (Exception e) {
                Log.e(LocalImageThumbnailLoader.class.getName() + ":signalUI()", e.toString());
            }        	
        }
    }
}
