/*
 * Caches one list of WebAlbum items for an hour, fetched by HiddenWebAlbumListTask with a token
 * from AuthenticationManager. getAlbums returns the cached list when isStale says it is fresh;
 * otherwise it requests a token, runs the task, and stores the list and the time before passing
 * the result on. The single shared instance holds the list and timestamp, which reset clears, and
 * find looks up a cached album by id.
 */
package com.lanvelix.micasa.managers;

import android.content.Context;

import com.lanvelix.micasa.callbacks.AuthenticationCallback;
import com.lanvelix.micasa.callbacks.WebAlbumCallback;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.net.proxies.AuthenticationResult;
import com.lanvelix.micasa.net.proxies.WebAlbumResult;
import com.lanvelix.micasa.tasks.HiddenWebAlbumListTask;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class HiddenWebAlbumManager
{
    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private static final long CACHE_DURATION = 60 * 60 * 1000;

    /**
     * Zero until a fetch completes; reset sets it back to zero.
     */
    private long mCacheTime = 0;;
    private ArrayList<WebAlbum> mItemList = null;

    // singleton pattern
    private static HiddenWebAlbumManager mInstance = null;

    private HiddenWebAlbumManager()
    {
    }

    public static HiddenWebAlbumManager getInstance()
    {
        if( mInstance == null )
            mInstance = new HiddenWebAlbumManager();

        return mInstance;
    }

    /**
     * Stale when nothing is cached, when AuthenticationManager reports its own state stale, or
     * after more than an hour; e.g. cached at t=0, a check at 3,600,001 ms is stale but one at
     * 3,600,000 ms is still fresh.
     */
    public boolean isStale()
    {
        boolean staleItems = true;

        if( mItemList != null && ! AuthenticationManager.getInstance().isStale() )
        {
            long millis = new GregorianCalendar().getTimeInMillis();
            staleItems = ( ( millis - mCacheTime ) > CACHE_DURATION );
        }

        return staleItems;
    }

    public void getAlbums( final Context context, final int sort, final String filter, final WebAlbumCallback webAlbumCallback )
    {
        if( isStale() )
        {
            AuthenticationManager authManager = AuthenticationManager.getInstance();
            authManager.getAuthToken( context, new AuthenticationCallback()
            {
                @Override
                public void onAuthenticationResult( AuthenticationResult authResult )
                {
                    HiddenWebAlbumListTask task = new HiddenWebAlbumListTask( context, new WebAlbumCallback()
                    {
                        @Override
                        public void onWebAlbumResult( WebAlbumResult result )
                        {
                            // Time and list are stored before the caller hears back, so a
                            // getAlbums call within the next hour reuses this result instead of
                            // running another task.
                            mCacheTime = new GregorianCalendar().getTimeInMillis();
                            mItemList = result.items;

                            webAlbumCallback.onWebAlbumResult( result );
                        }
                    } );
                    task.execute( authResult.authToken );
                }
            } );
        }
        else
        {
            // Fresh cache: the caller gets a new result wrapping the shared list itself, with no
            // other fields set, and the callback runs before getAlbums returns.
            WebAlbumResult result = new WebAlbumResult();
            result.items = mItemList;

            webAlbumCallback.onWebAlbumResult( result );
        }
    }

    public WebAlbum find( WebAlbum item )
    {
        if( mItemList != null )
        {
            // Matches on id, searching from the end; gives null when nothing is cached or no id
            // matches.
            for( int index = mItemList.size() - 1; index >= 0; index-- )
            {
                if( mItemList.get( index ).getId().equals( item.getId() ) )
                    return mItemList.get( index );
            }
        }

        return null;
    }

    public void reset()
    {
        mItemList = null;
        mCacheTime = 0;
    }
}
