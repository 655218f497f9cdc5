/*
 * Shrinks an image file into a JPEG at a target size and copies selected EXIF tags across.
 * scaleDown first reads only the bounds and turns the target into a limit on the longer side. It
 * then decodes with a whole-number subsample and, when that undershoots, rescales by the exact
 * factor. After writing dst it reopens both files through ExifInterface to carry the metadata
 * over, and it returns false, writing nothing, when the image is already within the limit.
 */
package com.lanvelix.imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Resizer {
	
	/**
	 * Units for scaleDown: px limits the longer side, sqp limits the total pixel count.
	 */
	public static final String UNIT_PIXELS = "px";
	public static final String UNIT_SQUARE_PIXELS = "sqp";
	
	public Resizer(){}
	
	public boolean scaleDown(File src, File dst, long resize, String unit) throws IOException {
		
		FileInputStream fis = new FileInputStream(src);
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels; the stream
		// is then spent, which is why it is reopened for the real decode.
		options.inJustDecodeBounds = true;
		
		BitmapFactory.decodeStream(fis, null, options);
		fis.close();
		
		// Deleted before the size check, so a false result also leaves no file at dst.
		if (dst.exists()) {
			dst.delete();
		}
		
		// For any unit other than sqp, resize is compared directly with this longer side.
		long originalSize = Math.max(options.outWidth, options.outHeight);
		long fullSize = resize;
		
		if (UNIT_SQUARE_PIXELS.equals(unit)) {
			long oPixels = options.outWidth * options.outHeight;
			// Example: a 4000x3000 source with resize 3,000,000 gives coeff 0.5 and fullSize
			// 2000.
			double coeff = Math.sqrt((double)resize / oPixels);
			double newSize = originalSize * coeff;
			fullSize = (long)Math.floor(newSize);
		}
		
		// Equal sizes also count as small enough, giving false.
		if (originalSize > fullSize) {
			
			if (!dst.getParentFile().exists()) {
				dst.getParentFile().mkdirs();
			}
			
			float scalingFactor = (float)originalSize / fullSize;
			// Example: longer side 4000 and limit 1500 give scalingFactor 2.667 and sampleSize 2,
			// so the decoder subsamples by at most 2.
			int sampleSize = (int)Math.floor(scalingFactor);
			
			Log.d(getClass().getName(), "scalingFactor=" + scalingFactor);
			Log.d(getClass().getName(), "sampleSize=" + sampleSize);
			
			BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
			scaleOptions.inSampleSize = sampleSize;
			
			fis = new FileInputStream(src);
			Bitmap bitmap = BitmapFactory.decodeStream(fis, null, scaleOptions);
			try {
				fis.close();	
			} catch (Exception e) {
				Log.e(getClass().getName(), e.toString());
			}
			
			
			// A fractional factor leaves the subsampled bitmap too big; continuing the example,
			// 4000x3000 is rescaled to 1500x1125 using the original dimensions. An integral factor
			// skips this step.
			if (sampleSize < scalingFactor) {
		        bitmap = Bitmap.createScaledBitmap(bitmap, 
		        		Math.round(options.outWidth / scalingFactor), 
		        		Math.round(options.outHeight / scalingFactor), true);
			}

	        FileOutputStream fos = new FileOutputStream(dst);
	        // Output is always JPEG at quality 80, whatever the source format.
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
	        fos.close();
	        
	        // The freshly compressed file carries no source metadata, so the listed tags are read
	        // from src and written into dst.
	        ExifInterface originalExif = new ExifInterface(src.toString());
	        ExifInterface resizedExif = new ExifInterface(dst.toString());
	        
	        String[] exifTags = new String[] {
	        		ExifInterface.TAG_ORIENTATION,
	        		ExifInterface.TAG_DATETIME,
	        		ExifInterface.TAG_MAKE,
	        		ExifInterface.TAG_MODEL,
	        		ExifInterface.TAG_FLASH,
	                ExifInterface.TAG_GPS_LATITUDE_REF,
	                ExifInterface.TAG_GPS_LATITUDE,
	                ExifInterface.TAG_GPS_LONGITUDE_REF,
	                ExifInterface.TAG_GPS_LONGITUDE,
	                ExifInterface.TAG_DATETIME,
	        		ExifInterface.TAG_EXPOSURE_TIME,
	        		ExifInterface.TAG_F_NUMBER,
	        		ExifInterface.TAG_ISO
	        };
	        
	        for (String tag: exifTags) {
	        	String value = originalExif.getAttribute(tag);	        	
	        	Log.d(getClass().getName(), "Exif(" + tag + ") = " + value);
	        	// Tags missing from the source are skipped rather than written as null.
	        	if (value != null) {
	        		resizedExif.setAttribute(tag, value);
	        	}
	        }
	        
	        // Rewrites dst with the copied tags; without this call the setAttribute changes are
	        // lost.
	        resizedExif.saveAttributes();
	       
	        return true;
		} else {
			return false;
		}
		
	}

	/**
	 * Pixel-unit shorthand: resize is the limit for the longer side.
	 */
	public boolean scaleDown(File src, File dst, int resize) throws IOException {
		return scaleDown(src, dst, resize, UNIT_PIXELS);
	}
	
}
