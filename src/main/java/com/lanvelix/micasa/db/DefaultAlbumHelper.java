/*
 * Stores one default album id per email in the default_album table; get returns null when none is
 * saved.
 */
package com.lanvelix.micasa.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

public class DefaultAlbumHelper extends BaseDbHelper {

	public DefaultAlbumHelper(Context context) {
		super(context);
	}
	
	public String get(String email) {
		String selection = BaseDbHelper.EMAIL_FIELD_NAME + " = ?";
		String[] selectionArgs = new String[]{email};
		return filter(selection, selectionArgs);
	}

	/**
	 * A null albumId is stored as NULL, which get then returns as null.
	 */
	public void set(String email, String albumId) {
		ContentValues item = new ContentValues();
		item.put(BaseDbHelper.EMAIL_FIELD_NAME, email);
		item.put(BaseDbHelper.DEFAULT_ALBUM_ID_FIELD_NAME, albumId);
		
		SQLiteDatabase db = getWritableDatabase();
		// Email is the primary key, so replace overwrites the id saved for that email.
		db.replace(DEFAULT_ALBUM_TABLE_NAME, null, item);
		db.close();
	}
	
	/**
	 * Keeps the value of the last matching row; with the email key there is at most one.
	 */
	private String filter(String selection, String[] selectionArgs) {
		String result = null;
		String[] columns = {
				DEFAULT_ALBUM_ID_FIELD_NAME
		};
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(DEFAULT_ALBUM_TABLE_NAME);
		
		SQLiteDatabase mSqlDb = getReadableDatabase();

		Cursor c = qb.query(mSqlDb, columns, selection, selectionArgs, null, null, null);
		if (c != null) {
	    	for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
	    		result = c.getString(
	    				c.getColumnIndex(DEFAULT_ALBUM_ID_FIELD_NAME));
	    	}        	
	    }	
		c.close();
		mSqlDb.close();
		
		return result;
	}

}
