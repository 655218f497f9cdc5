/*
 * Keeps a set of folder paths in the auto_upload_folder_exclude table. put stores a folder's path
 * when it is not selected and deletes it when it is, so the table lists unselected folders; list
 * returns those paths.
 */
package com.lanvelix.micasa.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.lanvelix.micasa.models.MediaGroup;

import java.util.HashSet;

public class AutoUploadFolderHelper extends BaseDbHelper {

	public AutoUploadFolderHelper(Context context) {
		super(context);
	}
	
	/**
	 * The path column is the primary key, so the set holds no duplicates; an empty table gives an
	 * empty set.
	 */
	public HashSet<String> list() {
		SQLiteDatabase mSqlDb = getReadableDatabase();
		HashSet<String> result = new HashSet<String>();
		String[] columns = {
				BaseDbHelper.PATH_FIELD_NAME
		};
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(AUTO_UPLOAD_FOLDERS_TABLE_NAME);
		
		Cursor c = qb.query(mSqlDb, columns, null, null, null, null, null);
		if (c != null) {
        	final int PATH_FIELD_INDEX = c.getColumnIndex(BaseDbHelper.PATH_FIELD_NAME);
        	for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
        		result.add(
        				c.getString(PATH_FIELD_INDEX) );
        	}        	
        }	
		c.close();
		mSqlDb.close();
		return result;
	}
	
	public void put(MediaGroup t){
		SQLiteDatabase db = getWritableDatabase();
		try {
			if (t.getSelected()) {
				int count = db.delete(
						AUTO_UPLOAD_FOLDERS_TABLE_NAME, 
						BaseDbHelper.PATH_FIELD_NAME + " = ?", 
						new String[]{ t.getPath() });
				Log.d(getClass().getName(), count + " rows deleted in " + AUTO_UPLOAD_FOLDERS_TABLE_NAME);
			} else {
				ContentValues item = new ContentValues();
				item.put(BaseDbHelper.PATH_FIELD_NAME, t.getPath());
				// replace on the path key means storing the same path twice leaves one row.
				long id = db.replace(AUTO_UPLOAD_FOLDERS_TABLE_NAME, null, item);
				Log.d(getClass().getName(), t.getPath() + " inserted in " + AUTO_UPLOAD_FOLDERS_TABLE_NAME + " at " + id);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), e.toString());
		}
		db.close();
	}

}
