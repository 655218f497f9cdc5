/*
 * Keeps web albums in an hour-long cache and routes listing, saving and deleting through tasks
 * that need a token from AuthenticationManager. getAlbums serves the cached list when fresh or
 * refetches it with WebAlbumListTask, and in both cases passes it through sortAndFilter before the
 * caller sees it. storeAlbum and deleteAlbum run their task, then patch the cached list so the
 * next getAlbums shows the change without refetching; deletion also resets the default album
 * setting if it named the removed album. reset clears this cache and HiddenWebAlbumManager's
 * together.
 */
package com.lanvelix.micasa.managers;

import android.content.Context;
import android.util.Log;

import com.lanvelix.micasa.callbacks.AuthenticationCallback;
import com.lanvelix.micasa.callbacks.WebAlbumCallback;
import com.lanvelix.micasa.callbacks.WebCallback;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.net.proxies.AuthenticationResult;
import com.lanvelix.micasa.net.proxies.WebAlbumResult;
import com.lanvelix.micasa.net.proxies.WebResult;
import com.lanvelix.micasa.tasks.WebAlbumDeleteTask;
import com.lanvelix.micasa.tasks.WebAlbumListTask;
import com.lanvelix.micasa.tasks.WebAlbumStoreTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;

public class WebAlbumManager
{
    /**
     * One hour in milliseconds: 3,600,000.
     */
    private static final long CACHE_DURATION = 60 * 60 * 1000;

    private long mCacheTime = 0;;
    private ArrayList<WebAlbum> mItemList = null;

    // singleton pattern
    private static WebAlbumManager mInstance = null;

    private WebAlbumManager()
    {
    }

    public static WebAlbumManager getInstance()
    {
        if( mInstance == null )
            mInstance = new WebAlbumManager();

        return mInstance;
    }

    /**
     * Stale when nothing is cached, when AuthenticationManager reports its own state stale, or
     * when more than an hour has passed since the last fetch.
     */
    public boolean isStale()
    {
        boolean staleItems = true;

        if( ( mItemList != null ) && ! AuthenticationManager.getInstance().isStale() )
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
                    WebAlbumListTask task = new WebAlbumListTask( context, new WebAlbumCallback()
                    {
                        @Override
                        public void onWebAlbumResult( WebAlbumResult result )
                        {
                            // The raw, unsorted list is cached, so each later call can apply its
                            // own sort and filter to it.
                            mCacheTime = new GregorianCalendar().getTimeInMillis();
                            mItemList = result.items;

                            webAlbumCallback.onWebAlbumResult( sortAndFilter( result, sort, filter ) );
                        }
                    } );
                    task.execute( authResult.authToken );
                }
            } );
        }
        else
        {
            WebAlbumResult result = new WebAlbumResult();
            result.items = mItemList;

            webAlbumCallback.onWebAlbumResult( sortAndFilter( result, sort, filter ) );
        }
    }

    /**
     * Returns the input unchanged for a null or empty list, or when sort is 0 and filter is null
     * or empty; otherwise builds a new result carrying only responseCode and the chosen items, so
     * the cached list is never reordered or trimmed.
     */
    private WebAlbumResult sortAndFilter( WebAlbumResult result, int sort, String filter )
    {
        if( ( result.items != null ) && ( result.items.size() > 0 ) )
        {
            // 0: keep the original order
            boolean sortNeeded = ( sort != 0 );
            boolean filterNeeded = ( filter != null ) && ( filter.length() > 0 );

            if( sortNeeded || filterNeeded )
            {
                WebAlbumResult relay = new WebAlbumResult();
                relay.responseCode = result.responseCode;

                if( filterNeeded )
                {
                    relay.items = new ArrayList<WebAlbum>();
                    for( WebAlbum item : result.items )
                    {
                        // Titles and descriptions are lowercased but the filter is not, so only a
                        // lowercase filter can match; e.g. "trip" matches "Summer Trip" but "Trip"
                        // does not. An album matching both fields is added once, because the
                        // description is checked only when the title fails.
                        if( ( item.getTitle() != null ) && item.getTitle().toLowerCase().contains( filter ) )
                            relay.items.add( item );
                        else if( ( item.getDescription() != null ) && item.getDescription().toLowerCase().contains( filter ) )
                            relay.items.add( item );
                    }
                }
                else
                {
                    // Copies the list so the sort below leaves the cached list in its original
                    // order.
                    relay.items = new ArrayList<WebAlbum>( result.items );
                }

                // Sort codes other than 1 and 2 leave the copy in its original order.
                if( sortNeeded )
                {
                    // 1: title ascending
                    if( sort == 1 )
                    {
                        // Case-insensitive, so "apple" sorts before "Banana"; every album needs a
                        // non-null title here.
                        Collections.sort( relay.items, new Comparator<WebAlbum>()
                        {
                            @Override
                            public int compare( WebAlbum object1, WebAlbum object2 )
                            {
                                return object1.getTitle().compareToIgnoreCase( object2.getTitle() );
                            }
                        } );
                    }
                    // 2: title descending
                    else if( sort == 2 )
                    {
                        Collections.sort( relay.items, new Comparator<WebAlbum>()
                        {
                            @Override
                            public int compare( WebAlbum object1, WebAlbum object2 )
                            {
                                return object2.getTitle().compareToIgnoreCase( object1.getTitle() );
                            }
                        } );
                    }
                }

                return relay;
            }
        }

        return result;
    }

    /**
     * The task is built first but runs only once a token arrives; on its result the stored album
     * replaces the cached entry with the same id before the caller is told.
     */
    public void storeAlbum( final Context context, final WebAlbum album, final WebAlbumCallback webCallback )
    {
        final WebAlbumStoreTask task = new WebAlbumStoreTask( context, album, new WebAlbumCallback()
        {
            @Override
            public void onWebAlbumResult( WebAlbumResult webResult )
            {
                storeToCache( album );

                webCallback.onWebAlbumResult( webResult );
            }
        } );

        AuthenticationManager authManager = AuthenticationManager.getInstance();
        authManager.getAuthToken( context, new AuthenticationCallback()
        {
            @Override
            public void onAuthenticationResult( AuthenticationResult authResult )
            {
                task.execute( authResult.authToken );
            }
        } );
    }

    /**
     * Replaces only the first entry with a matching id; an album not already in the cache, such as
     * a new one, is not added.
     */
    private void storeToCache( WebAlbum album )
    {
        if( mItemList != null )
        {
            for( int index = 0; index < mItemList.size(); index++ )
            {
                if( mItemList.get( index ).getId().equals( album.getId() ) )
                {
                    mItemList.set( index, album );
                    break;
                }
            }
        }
    }

    /**
     * Same order as storeAlbum: token, then task, then cache and settings updates, then the
     * caller's callback.
     */
    public void deleteAlbum( final Context context, final WebAlbum album, final WebCallback webCallback )
    {
        final WebAlbumDeleteTask task = new WebAlbumDeleteTask( context, album, new WebCallback()
        {
            @Override
            public void onWebResult( WebResult webResult )
            {
                deleteFromCache( album );
                deleteFromSettings( context, album );

                webCallback.onWebResult( webResult );
            }
        } );

        AuthenticationManager authManager = AuthenticationManager.getInstance();
        authManager.getAuthToken( context, new AuthenticationCallback()
        {
            @Override
            public void onAuthenticationResult( AuthenticationResult authResult )
            {
                task.execute( authResult.authToken );
            }
        } );
    }

    /**
     * Removes one entry, the last with a matching id, and stops; nothing happens when the cache is
     * empty or no id matches.
     */
    private void deleteFromCache( WebAlbum album )
    {
        if( mItemList != null )
        {
            for( int index = mItemList.size() - 1; index >= 0; index-- )
            {
                if( mItemList.get( index ).getId().equals( album.getId() ) )
                {
                    mItemList.remove( index );
                    break;
                }
            }
        }
    }

    /**
     * If the deleted album was the default album, the setting falls back to "default"; any
     * exception is logged and dropped so the caller's callback still runs.
     */
    private void deleteFromSettings( Context context, WebAlbum album )
    {
        try
        {
            String defaultAlbumId = SettingsManager.getInstance().getDefaultAlbumId( context );
            if( album.getId().equals( defaultAlbumId ) )
                SettingsManager.getInstance().setDefaultAlbumId( context, "default" );
        }
        catch( Exception e )
        {
            //FIXME: handle exception
            Log.e( getClass().getName(), e.toString() );
        }
    }

    /**
     * Searches only this manager's cache, not HiddenWebAlbumManager's; gives null when nothing is
     * cached or no id matches.
     */
    public WebAlbum find( WebAlbum item )
    {
        if( mItemList != null )
        {
            for( int index = mItemList.size() - 1; index >= 0; index-- )
            {
                if( mItemList.get( index ).getId().equals( item.getId() ) )
                    return mItemList.get( index );
            }
        }

        return null;
    }

    /**
     * Clearing the list alone already makes isStale true; the time is zeroed as well and the
     * hidden album cache is cleared with it.
     */
    public void reset()
    {
        mItemList = null;
        mCacheTime = 0;
        HiddenWebAlbumManager.getInstance().reset();
    }

    /**
     * Does exactly what reset does, clearing both album caches.
     */
    public void resetIfNoDropBox()
    {
        reset();
    }
}
