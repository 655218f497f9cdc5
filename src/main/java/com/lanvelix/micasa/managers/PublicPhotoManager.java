/*
 * Runs public photo searches and caches the last query's results for an hour. getPhotos checks
 * isStale, which treats the cache as fresh only when it holds items for the same query string
 * fetched within the hour. Otherwise it starts PublicPhotoSearchTask with the photo size from
 * SettingsManager and, when the task answers, stores the time, query and items before calling
 * back. One shared instance holds this cache.
 */
package com.lanvelix.micasa.managers;

import android.content.Context;

import com.lanvelix.micasa.callbacks.WebPhotoCallback;
import com.lanvelix.micasa.models.GenericPhoto;
import com.lanvelix.micasa.net.proxies.WebPhotoResult;
import com.lanvelix.micasa.tasks.PublicPhotoSearchTask;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class PublicPhotoManager
{
    private static final long CACHE_DURATION = 60 * 60 * 1000;

    private long mCacheTime = 0;;
    private ArrayList<GenericPhoto> mItemList = null;
    private String mQuery;

    // singleton pattern
    private static PublicPhotoManager mInstance = null;

    private PublicPhotoManager()
    {
    }

    public static PublicPhotoManager getInstance()
    {
        if( mInstance == null )
            mInstance = new PublicPhotoManager();

        return mInstance;
    }

    private boolean isStale( String query )
    {
        boolean staleItems = true;

        // A different query always refetches, e.g. a cache for "cats" is stale for "dogs" even a
        // minute later; query must not be null, since equals is called on it.
        if( ( mItemList != null ) && query.equals( mQuery ) )
        {
            long millis = new GregorianCalendar().getTimeInMillis();
            staleItems = ( ( millis - mCacheTime ) > CACHE_DURATION );
        }

        return staleItems;
    }

    public void getPhotos( Context context, final String query, final WebPhotoCallback webPhotoCallback )
    {
        if( isStale( query ) )
        {
            // Photo size is read at search time, so a changed setting applies to the next fetch
            // but not to results already cached.
            int imgMax = SettingsManager.getInstance().getWebPhotoSize( context );
            PublicPhotoSearchTask task = new PublicPhotoSearchTask( context, imgMax, new WebPhotoCallback()
            {
                @Override
                public void onWebPhotoResult( WebPhotoResult result )
                {
                    mCacheTime = new GregorianCalendar().getTimeInMillis();
                    mQuery = query;
                    mItemList = result.items;

                    webPhotoCallback.onWebPhotoResult( result );
                }
            } );
            task.execute( query );
        }
        else
        {
            // Cache hit: a new result wrapping the cached list, delivered before getPhotos
            // returns.
            WebPhotoResult result = new WebPhotoResult();
            result.items = mItemList;

            webPhotoCallback.onWebPhotoResult( result );
        }
    }

    /**
     * Clearing only the list is enough, since isStale treats a null list as stale whatever the
     * time and query.
     */
    public void reset()
    {
        mItemList = null;
    }
}
