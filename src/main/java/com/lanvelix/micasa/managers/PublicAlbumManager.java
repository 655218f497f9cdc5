/*
 * Fetches a given user's album list with no caching: getAlbums obtains a token from
 * AuthenticationManager, runs WebAlbumListTask for userId with it, and passes the task's result
 * straight to the caller. The single instance holds no state, so calls are independent.
 */
package com.lanvelix.micasa.managers;

import android.content.Context;

import com.lanvelix.micasa.callbacks.AuthenticationCallback;
import com.lanvelix.micasa.callbacks.WebAlbumCallback;
import com.lanvelix.micasa.net.proxies.AuthenticationResult;
import com.lanvelix.micasa.net.proxies.WebAlbumResult;
import com.lanvelix.micasa.tasks.WebAlbumListTask;

public class PublicAlbumManager
{
    // singleton pattern
    private static PublicAlbumManager mInstance = null;

    private PublicAlbumManager()
    {
    }

    public static PublicAlbumManager getInstance()
    {
        if( mInstance == null )
            mInstance = new PublicAlbumManager();

        return mInstance;
    }

    /**
     * The caller's callback fires only after both the token request and the list task finish;
     * nothing is kept between calls.
     */
    public void getAlbums( final Context context, final String userId, final WebAlbumCallback webAlbumCallback )
    {
        AuthenticationManager authManager = AuthenticationManager.getInstance();
        authManager.getAuthToken( context, new AuthenticationCallback()
        {
            @Override
            public void onAuthenticationResult( AuthenticationResult authResult )
            {
                WebAlbumListTask task = new WebAlbumListTask( context, userId, new WebAlbumCallback()
                {
                    @Override
                    public void onWebAlbumResult( WebAlbumResult result )
                    {
                        webAlbumCallback.onWebAlbumResult( result );
                    }
                } );
                task.execute( authResult.authToken );
            }
        } );
    }
}
