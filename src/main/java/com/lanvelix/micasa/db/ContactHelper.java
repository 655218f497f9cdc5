/*
 * Lists email entries from the Android contacts provider, one row per email address with its
 * contact name and photo id, sorted by display name in the locale's collation. starredOnly limits
 * the rows to starred contacts, and a null cursor gives an empty list.
 */
package com.lanvelix.micasa.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lanvelix.micasa.models.Contact;
import com.lanvelix.micasa.models.ContactList;

public class ContactHelper {
	
	public static ContactList list(Context ctx, boolean starredOnly) {
		
		ContactList result = new ContactList();
		Contact currentToAdd = null;
		
		Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
		String[] projection = {
				ContactsContract.CommonDataKinds.Email._ID,
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Email.DATA,
				ContactsContract.CommonDataKinds.Email.PHOTO_ID
		};
		
		String selection = null;
		String[] selectionArgs = null;
		
		if (starredOnly) {
			selection = ContactsContract.Contacts.STARRED + " = ?";
			// The starred column holds 1 for starred contacts.
			selectionArgs = new String[] {"1"};
		}
		
		final String CONTACT_SORT_ORDER = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
		
		ContentResolver contacts = ctx.getContentResolver();
		Cursor c = contacts.query(
				uri,
				projection, 
				selection, 
				selectionArgs, 
				CONTACT_SORT_ORDER);
		
		if (c!=null) {

	    	for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
	    		Contact item = new Contact();
	    		item.setId(c.getLong(
	    				c.getColumnIndex(ContactsContract.CommonDataKinds.Email._ID)));
	    		item.setDisplayName(c.getString(
	    				c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
	    		item.setEmail(c.getString(
	    				c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
	    		item.setPhotoId(c.getString(
	    				c.getColumnIndex(ContactsContract.CommonDataKinds.Email.PHOTO_ID)));
	    		
	    		// Only the previous row is compared, so duplicates are dropped only when adjacent;
	    		// equal entries separated by others are all kept.
	    		if (!item.equals(currentToAdd)) {
	                result.add(item);
	            }
	            currentToAdd = item;
	    	}
	    	// Closed only when the query returned a cursor.
	    	c.close();		
		}
		
		return result;
	}


}
