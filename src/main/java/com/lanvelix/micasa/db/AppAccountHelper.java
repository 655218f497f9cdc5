/*
 * Stores and reads account rows (id, email, password) in the "account" table of the database that
 * BaseDbHelper opens. Every public method opens its own database handle and closes it before
 * returning, so calls need no setup or ordering. All reads go through filter, which turns each
 * cursor row into a GenericAccount; list passes no selection, and get matches on one email.
 */
package com.lanvelix.micasa.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.lanvelix.micasa.models.GenericAccount;

import java.util.ArrayList;

public class AppAccountHelper extends BaseDbHelper
{
    public AppAccountHelper( Context context )
    {
        super( context );
    }

    public ArrayList<GenericAccount> list()
    {
        return filter( null, null );
    }

    public GenericAccount get( String email )
    {
        ArrayList<GenericAccount> accountItems = filter( "email=?", new String[] { email } );

        // An email with no row gives null; if several rows share the email, the first row the
        // query returns wins.
        return ( accountItems == null || accountItems.isEmpty() ) ? null : accountItems.get( 0 );
    }

    public void set( GenericAccount item )
    {
        ContentValues values = new ContentValues();
        // With an id, replace overwrites any existing row that conflicts on that _id; without one,
        // the _id column is left out and the database fills it.
        if( item.getId() != null )
            values.put( "_id", item.getId() );
        values.put( "email", item.getEmail() );
        values.put( "password", item.getPassword() );

        SQLiteDatabase db = getWritableDatabase();
        db.replace( "account", null, values );
        db.close();
    }

    public void delete( GenericAccount item )
    {
        String id = item.getId();

        SQLiteDatabase db = getWritableDatabase();
        db.delete( "account", "_id = ?", new String[] { id } );
        db.close();
    }

    private ArrayList<GenericAccount> filter( String selection, String[] args )
    {
        ArrayList<GenericAccount> list = new ArrayList<GenericAccount>();
        String[] columns = new String[] { "_id", "email", "password" };

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables( "account" );

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = builder.query( db, columns, selection, args, null, null, null );

        if( cursor != null )
        {
            // Visits every row; on an empty result moveToFirst fails and isAfterLast is already
            // true, so the loop body never runs and an empty list is returned.
            for( cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext() )
            {
                String id = cursor.getString( cursor.getColumnIndex( "_id" ) );
                String email = cursor.getString( cursor.getColumnIndex( "email" ) );
                String password = cursor.getString( cursor.getColumnIndex( "password" ) );
                list.add( new GenericAccount( id, email, password ) );
            }
        }
        cursor.close();

        db.close();

        return list;
    }
}
