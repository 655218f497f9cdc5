/*
 * Keeps integer-keyed string settings in the "settings" table, with each key stored in _id as the
 * decimal text of the number. set writes a key or overwrites it through replace, and list reads
 * every row into a SparseArray keyed by the integer form of _id. Each call opens and closes its
 * own database handle.
 */
package com.lanvelix.micasa.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.SparseArray;

public class SettingsHelper extends BaseDbHelper
{
    public SettingsHelper( Context context )
    {
        super( context );
    }

    public SparseArray<String> list()
    {
        return settings( null, null );
    }

    public void set( int id, String value )
    {
        ContentValues values = new ContentValues();
        // The key is written as text, e.g. id 7 becomes "7"; settings reads it back with getInt,
        // which gives 7 again.
        String key = Integer.toString( id );
        values.put( "_id", key );
        values.put( "value", value );

        SQLiteDatabase db = getWritableDatabase();
        db.replace( "settings", null, values );
        db.close();
    }

    protected SparseArray<String> settings( String selection, String[] args )
    {
        SparseArray<String> list = new SparseArray<String>();
        String[] columns = new String[] { "_id", "value" };

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables( "settings" );

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = builder.query( db, columns, selection, args, null, null, null );

        if( cursor != null )
        {
            for( cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext() )
            {
                int id = cursor.getInt( cursor.getColumnIndex( "_id" ) );
                String value = cursor.getString( cursor.getColumnIndex( "value" ) );
                // If two rows had the same _id, the later one read would overwrite the earlier
                // value in the SparseArray.
                list.put( id, value );
            }
        }
        cursor.close();

        db.close();

        return list;
    }
}
