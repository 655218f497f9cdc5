/*
 * An ImageView that shows a contact's photo. A placeholder icon is used when the contact has no
 * photo id. Otherwise it looks for a cached bitmap under the photo id plus "C". On a cache miss it
 * clears the image and runs a background task that reads the photo blob from the contacts data
 * table and decodes it. Only one task is tracked at a time, and starting a new load cancels the
 * previous one.
 */
package com.lanvelix.micasa.ui.components;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.compat.AsyncTask;
import com.lanvelix.micasa.managers.ThumbnailCache;
import com.lanvelix.micasa.models.Contact;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ContactImageView extends ImageView
{
	private ContentResolver mResolver;
	private LoadTask mActiveTask;
	private Contact mItem;
	
	
	public ContactImageView(Context context) {
		super(context);
		init();
	}
	
	public ContactImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ContactImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		mResolver = getContext().getContentResolver();
	}

	/**
	 * The item must not be null. A load is skipped when the same contact id is already shown; the
	 * first call always proceeds because mItem starts null.
	 */
	public void load(Contact item) {
		if (mItem == null || mItem.getId() != item.getId()) {
			mItem = item;
			
			String key = item.getPhotoId();
			if (key == null) {
				cancelActiveTask();
				this.setImageResource(R.drawable.ic_icon_contact);
			}
			else {
				cancelActiveTask();
				// Example: photo id "42" becomes the cache key "42C".
				key += "C";
				Bitmap bitmap = ThumbnailCache.get(key);
				if (bitmap != null) {
					showBitmap(bitmap);
				}
				else {
					// Clears the previous contact's picture so it isn't shown while the new one
					// loads.
					showBitmap(null);
					mActiveTask = new LoadTask();
					mActiveTask.execute(mResolver);
				}
			}
		}
	}

	private void showBitmap(Bitmap bitmap) {
		setImageBitmap(bitmap);
	}

	/**
	 * Cancels without interrupting the task and drops the reference, so the next load starts a
	 * fresh task.
	 */
	public void cancelActiveTask() {
		if (mActiveTask != null) {
			mActiveTask.cancel(false);
			mActiveTask = null;
		}
	}
	
	private class LoadTask extends AsyncTask<ContentResolver, Void, Bitmap> 
	{
		@Override
		protected Bitmap doInBackground(ContentResolver ... params) {
			Bitmap result = null;
			Cursor cursor = null;
			
			try {
				// The task reads mItem when it runs, so it uses whichever contact is current at
				// that moment.
				if (mItem.getPhotoId() != null) {
					ContentResolver resolver = params[0];
					cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
						new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO},                               
						ContactsContract.Data._ID + "=?",
						new String[] {mItem.getPhotoId()},
						null);
					
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							// Column 0 is the single projected column, PHOTO.
							byte[] photo = cursor.getBlob(0);  
							if (photo != null) {
								InputStream stream = new ByteArrayInputStream(photo);
								result = BitmapFactory.decodeStream(stream);
								stream.close();
							}
						}
					}
				}
			}
			catch (Exception ex) {
				// Any failure is logged, and the result stays null, so the view ends up empty.
				Log.e(getClass().getName(), ex.toString());
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			
			return result;
		}
		
		// This is in the UI thread, so we can mess with the UI
        @Override
        public void onPostExecute(Bitmap result) {
        	// A null result leaves the view blank.
        	showBitmap(result);
        	mActiveTask = null;
        }
	}
}
