/*
 * Supplies large views of local photo files, each with an optional caption. For each position,
 * getView inflates a new row and starts a DrawImageTask. Off the UI thread, that task reads the
 * image bounds, picks a sample rate from the display size, asks the thumbnail cache to free room
 * for the decoded size, decodes, and rotates the bitmap by its EXIF orientation. The bitmap is set
 * on the row's ImageViewTouch when the task finishes; a failed decode leaves the view empty.
 */
package com.lanvelix.micasa.ui.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.ThumbnailCache;
import com.lanvelix.micasa.models.GenericPhoto;
import com.lanvelix.micasa.ui.components.ImageViewTouch;
import com.lanvelix.micasa.ui.misc.Rectangle;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class LocalImageAdapter extends BaseAdapter {
	private Activity mActivity;
	private ArrayList<GenericPhoto> mPhotos;
	private boolean mShowCaption = true;
	
    public LocalImageAdapter(Activity c, ArrayList<GenericPhoto> photos, boolean showCaption) {
    	mActivity = c;
    	mPhotos = photos;
    	mShowCaption = showCaption;
    }
    
    public int getCount() {
        return mPhotos.size();
    }

    public GenericPhoto getItem(int position) {
        return mPhotos.get(position);
    }

    public long getItemId(int position) {
        // Ids are MediaStore row ids, the same ones getPhotoUri appends.
        return mPhotos.get(position).getMediaStoreId();
    }
    
    public Uri getPhotoUri(GenericPhoto photo){
    	// An id of 57 gives the external images content URI with "/57" appended.
    	return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(photo.getMediaStoreId()));
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	GenericPhoto photo = getItem(position);
    	LayoutInflater inflater = mActivity.getLayoutInflater();
    	ImageViewTouch aImageView;
    	View rowView = inflater.inflate(R.layout.photo_renderer, parent, false);
        
        aImageView = (ImageViewTouch)rowView.findViewById(R.id.image);
       	TextView aTitle = (TextView) rowView.findViewById(R.id.caption);
              
       	try{       		
       		/*
       		 * Fetch & set the image on a thread to keep UI snappy. 
       		 */
       		DrawImageTask task = new DrawImageTask();
       		// Set before execute, because onPostExecute reads it on the UI thread.
       		task.imageView = aImageView;
       		task.execute(photo);
        }
       	catch(Exception ex){
       		Log.e(getClass().getName(), ex.toString());
       	}
      	
       	if (mShowCaption){
       		// position is 0-based, so the third of ten photos reads "(3/10, ...KB)".
       		aTitle.setText(String.format("%s (%d/%d, %dKB)",photo.getTitle(), position+1, getCount(), Math.round(photo.getFileSize()/1000L)));
       	}
       	else{
       		// GONE rather than INVISIBLE, so the hidden caption takes no space.
       		aTitle.setVisibility(View.GONE);
       	}
        
        return rowView;
    }
    
    private class DrawImageTask extends AsyncTask<GenericPhoto, Void, Bitmap> {
		public ImageViewTouch imageView;
				
		@Override
		protected Bitmap doInBackground(GenericPhoto... params){
			GenericPhoto photo = params[0];
			File file = new File(photo.getLocalPath());
			Bitmap b = null;
			
			try {
				/*
				 * Find the dimensions of the image.  Decode so we don't allocate memory.				 
				 */
				FileInputStream fis = new FileInputStream(file);
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(fis, null, o);
				// This stream has been read through, so a second stream is opened below for the
				// real decode.
				fis.close();
				
				/*
				 * Find the down-sampling rate for the display size.
				 */
				Display display = mActivity.getWindowManager().getDefaultDisplay();
				Rectangle imageSize = new Rectangle(o.outWidth, o.outHeight);
				int downSamplingRate = imageSize.getDownSamplingRate(new Rectangle(display.getWidth(), display.getHeight()));
				// Dividing only when the rate is positive keeps a rate of 0 from dividing by zero.
				if (downSamplingRate > 0){
					// With a 4000x3000 image and a rate of 4, the decoded bitmap is 1000x750, so
					// the value passed to the cache is 4*750*1000 = 3,000,000, that bitmap's byte
					// size at four bytes per pixel.
					int h = imageSize.getHeight();
					int w = imageSize.getWidth();
					
					// Evict some space from the LRU cache..
					ThumbnailCache.evictConditional(4 * (h/downSamplingRate) * (w/downSamplingRate));				
				}
				
				/*
				 * Decode with inSampleSize								 
				 */
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				// BitmapFactory treats inSampleSize values below 1 as 1, so a rate of 0 decodes at
				// full size.
				o2.inSampleSize = downSamplingRate;
				FileInputStream bitmapStream =  new FileInputStream(file);
				try {
					// Closed in finally, so a failed decode or an OutOfMemoryError still releases
					// the file.
					b = BitmapFactory.decodeStream(bitmapStream, null, o2);
				} finally {
					bitmapStream.close();
				}
				
				/*
				 * JPEG orientation read and honored.
				 */
				try{
					ExifInterface exif = new ExifInterface(photo.getLocalPath());
					// Tags other than the three rotations, including mirrored ones, leave rotate
					// at 0 and the bitmap as decoded.
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				    int rotate = 0;
				    switch (orientation) {
				    case ExifInterface.ORIENTATION_ROTATE_270:
				        rotate = 270;
				        break;
				    case ExifInterface.ORIENTATION_ROTATE_180:
				        rotate = 180;
				        break;
				    case ExifInterface.ORIENTATION_ROTATE_90:
				        rotate = 90;
				        break;
				    }
				    if (rotate != 0){
				    	Matrix matrix = new Matrix();
				        matrix.postRotate(rotate);
				        // Returns a new rotated bitmap; for 90 or 270 degrees its width and height
				        // are swapped.
				        b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
				    }
				}
				catch(Exception ex){
					// EXIF failures are caught separately, so the unrotated bitmap is still
					// returned.
					Log.e(getClass().getName(), ex.toString());
				}
				
			}
			catch (Exception ex) {
				Log.e(getClass().getName(), ex.toString());
			}
			catch(OutOfMemoryError ex){
				// OutOfMemoryError is an Error rather than an Exception, so it needs its own
				// catch. Clearing the cache frees memory for later loads, and b is returned as it
				// stands, null if the decode itself failed.
				ThumbnailCache.evictAll();
				Log.e(getClass().getName(), ex.toString()+" (evicted all LRU to get some more RAM)");
			}	
			
			return b;
		}
				
	     @Override
	     protected void onPostExecute(Bitmap result) {	    	 
	    	// The view is only replaced when decoding produced a bitmap.
	    	if (result != null && imageView != null){
	    		try{
	    			imageView.setImageBitmapResetBase(result, true);
	    		}
	    		catch(Exception ex){
	    			Log.e(getClass().getName(), ex.toString());
	    		}
	    	}	      
	     }
	}
}
