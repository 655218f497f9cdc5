/*
 * Owns the micasa SQLite database: its name, schema version, table and column names and the DDL
 * shared by the helper subclasses. onCreate builds all three tables on a fresh install, and
 * onUpgrade adds whichever tables an older version lacked.
 */
package com.lanvelix.micasa.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BaseDbHelper extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "micasa";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs; any new table needs
	 * both an onCreate statement and an onUpgrade branch.
	 */
	private static final int DATABASE_VERSION = 7;
	protected static final String ACCOUNTS_TABLE_NAME = "accounts";
	protected static final String SETTINGS_TABLE_NAME = "settings";
	protected static final String DEFAULT_ALBUM_TABLE_NAME = "default_album";
	protected static final String AUTO_UPLOAD_FOLDERS_TABLE_NAME = "auto_upload_folder_exclude";
	
	/**
	 * The column names below are compile-time constants, so using them here before their
	 * declaration still yields their values.
	 */
	private static final String ACCOUNTS_TABLE_CREATE = 
		"CREATE TABLE IF NOT EXISTS " + ACCOUNTS_TABLE_NAME + " (" +
		BaseDbHelper.EMAIL_FIELD_NAME + " TEXT PRIMARY KEY, " +
		BaseDbHelper.REFRESH_TOKEN_FIELD_NAME + " TEXT " +
	");";
	
	private static final String DEFAULT_ALBUM_TABLE_CREATE = 
			"CREATE TABLE IF NOT EXISTS " + DEFAULT_ALBUM_TABLE_NAME + " (" +
			BaseDbHelper.EMAIL_FIELD_NAME + " TEXT PRIMARY KEY, " +
			BaseDbHelper.DEFAULT_ALBUM_ID_FIELD_NAME + " TEXT " +
	");";
	
	private static final String AUTO_UPLOAD_FOLDERS_CREATE = 
			"CREATE TABLE IF NOT EXISTS " + AUTO_UPLOAD_FOLDERS_TABLE_NAME + " (" +
			BaseDbHelper.PATH_FIELD_NAME + " TEXT PRIMARY KEY " +
	");";
	
	public static final String ID_FIELD_NAME = "_id";
	public static final String EMAIL_FIELD_NAME = "email";
	public static final String REFRESH_TOKEN_FIELD_NAME = "refresh_token";
	public static final String DEFAULT_ALBUM_ID_FIELD_NAME = "default_album_id";
	public static final String VALUE_FIELD_NAME = "value";
	public static final String PATH_FIELD_NAME = "path";


	public BaseDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(ACCOUNTS_TABLE_CREATE);
		db.execSQL(DEFAULT_ALBUM_TABLE_CREATE);
		db.execSQL(AUTO_UPLOAD_FOLDERS_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every statement is CREATE TABLE IF NOT EXISTS, so running one for a table that exists
		// leaves it untouched. Example: upgrading from 4 to 7 runs the folder and accounts
		// statements only.
		if (oldVersion <= 2 && newVersion > oldVersion) {
			db.execSQL(DEFAULT_ALBUM_TABLE_CREATE);
		}
		
		if (oldVersion <= 5 && newVersion > oldVersion) {
			db.execSQL(AUTO_UPLOAD_FOLDERS_CREATE);
		}
		
		if (oldVersion <= 6 && newVersion > oldVersion) {
			db.execSQL(ACCOUNTS_TABLE_CREATE);
		}
	}

}
