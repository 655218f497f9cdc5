/*
 * Reads and writes rows of the accounts table, keyed by email and holding a refresh token, through
 * the database opened by BaseDbHelper. Each method opens its own handle and closes it before
 * returning. merge stores an account, remove drops it by email, and list, getFirstAccount and
 * setRefreshToken read rows back into PicasaAccount objects.
 */
package com.lanvelix.micasa.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.lanvelix.micasa.models.PicasaAccount;

import java.util.ArrayList;

public class AccountHelper extends BaseDbHelper {

	public AccountHelper(Context context) {
		super(context);
	}
	
	
	/**
	 * Returns every account sorted by email; an empty table gives an empty list.
	 */
	public ArrayList<PicasaAccount> list() {
		
		SQLiteDatabase mSqlDb = getReadableDatabase();
		ArrayList<PicasaAccount> result = new ArrayList<PicasaAccount>();
		String[] columns = {
				BaseDbHelper.EMAIL_FIELD_NAME,
				BaseDbHelper.REFRESH_TOKEN_FIELD_NAME
		};
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(ACCOUNTS_TABLE_NAME);
		
		Cursor c = qb.query(mSqlDb, columns, null, null, null, null, BaseDbHelper.EMAIL_FIELD_NAME);
		if (c != null) {
        	
        	final int EMAIL_FIELD_INDEX = c.getColumnIndex(BaseDbHelper.EMAIL_FIELD_NAME);
        	final int REFRESH_TOKEN_FIELD_INDEX = c.getColumnIndex(BaseDbHelper.REFRESH_TOKEN_FIELD_NAME);
        	
        	// On an empty cursor moveToFirst fails and isAfterLast is already true, so the body
        	// never runs.
        	for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
        		PicasaAccount acc = new PicasaAccount();
        		acc.setEmail(c.getString(EMAIL_FIELD_INDEX));
        		acc.setRefreshToken(c.getString(REFRESH_TOKEN_FIELD_INDEX));
        		result.add(acc);
        	}        	
        }	
		c.close();
		mSqlDb.close();
		return result;
	}

	/**
	 * Because email is the primary key, replace removes any row with the same email and inserts
	 * this one, so a second merge for an email overwrites its token.
	 */
	public void merge(PicasaAccount item) {
		
		ContentValues itemValues = new ContentValues();
		itemValues.put(EMAIL_FIELD_NAME, item.getEmail());
		itemValues.put(REFRESH_TOKEN_FIELD_NAME, item.getRefreshToken());

		SQLiteDatabase db = getWritableDatabase();
		try {
			db.replace(ACCOUNTS_TABLE_NAME, null, itemValues);
		} finally {
			db.close();
		}
	}

	/**
	 * Loads the stored token into item by matching its email; item is left unchanged when no row
	 * matches, and nothing is written to the database.
	 */
	public void setRefreshToken(PicasaAccount item) {
		
		SQLiteDatabase mSqlDb = getReadableDatabase();

		String[] columns = {
				BaseDbHelper.REFRESH_TOKEN_FIELD_NAME
		};

		String selection = BaseDbHelper.EMAIL_FIELD_NAME + " = ?";
		String[] selectionValues = {item.getEmail()};
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(ACCOUNTS_TABLE_NAME);
		
		Cursor c = qb.query(mSqlDb, columns, selection, selectionValues, null, null, null);
		if (c != null) {
        	final int REFRESH_TOKEN_FIELD_INDEX = c.getColumnIndex(BaseDbHelper.REFRESH_TOKEN_FIELD_NAME);
        	for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
        		String refreshToken = c.getString(REFRESH_TOKEN_FIELD_INDEX);
        		item.setRefreshToken(refreshToken);
        		// Only the first row is used; the email key allows at most one match.
        		break;
        	}        	
        }	
		c.close();
		mSqlDb.close();
		
	}

	/**
	 * No sort order is given, so which account comes first is whatever SQLite returns; null when
	 * the table is empty.
	 */
	public PicasaAccount getFirstAccount() {
		
		PicasaAccount result = null;
		
		SQLiteDatabase mSqlDb = getReadableDatabase();

		String[] columns = {
				BaseDbHelper.EMAIL_FIELD_NAME,
				BaseDbHelper.REFRESH_TOKEN_FIELD_NAME
		};

		String selection = null;
		String[] selectionValues = null;
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(ACCOUNTS_TABLE_NAME);
		
		Cursor c = qb.query(mSqlDb, columns, selection, selectionValues, null, null, null);
		if (c != null) {
        	final int EMAIL_FIELD_INDEX = c.getColumnIndex(BaseDbHelper.EMAIL_FIELD_NAME);
        	final int REFRESH_TOKEN_FIELD_INDEX = c.getColumnIndex(BaseDbHelper.REFRESH_TOKEN_FIELD_NAME);
        	for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
        		result = new PicasaAccount();
        		result.setEmail(c.getString(EMAIL_FIELD_INDEX));
        		result.setRefreshToken(c.getString(REFRESH_TOKEN_FIELD_INDEX));
        		break;
        	}        	
        }	
		c.close();
		mSqlDb.close();
		
		return result;
	}

	/**
	 * Deletes by email only; an email with no row deletes nothing.
	 */
	public void remove(PicasaAccount item) {
		String whereClause = BaseDbHelper.EMAIL_FIELD_NAME + " = ?";
		String[] whereArgs = new String[]{item.getEmail()};
		
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.delete(ACCOUNTS_TABLE_NAME, whereClause, whereArgs);
		} finally {
			db.close();			
		}
	}

}
