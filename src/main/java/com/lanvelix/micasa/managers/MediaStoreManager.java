/*
 * Passes photo files to the Android media scanner and, once each is indexed, records its
 * MediaStore id and updates the local photo data through LocalPhotoHelper. scan queues a photo in
 * mPhotoList and connects the shared MediaScannerConnection, or scans at once if it is already
 * connected. onMediaScannerConnected requests a scan of every queued path, and onScanCompleted
 * removes the finished photo, disconnects once the queue is empty, and writes the id, thumbnail
 * and database updates. All access to the queue is synchronized on the list itself.
 */
package com.lanvelix.micasa.managers;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.lanvelix.micasa.db.LocalPhotoHelper;
import com.lanvelix.micasa.models.GenericPhoto;

import java.util.ArrayList;

public class MediaStoreManager implements MediaScannerConnection.MediaScannerConnectionClient
{
    // singleton pattern
    private static MediaStoreManager mInstance = null;

    // object data
    private Context mContext;
    /**
     * Photos waiting for scan results; an entry leaves only when onScanCompleted reports its path.
     */
    private ArrayList<GenericPhoto> mPhotoList;
    private MediaScannerConnection mConnection;

    /**
     * Keeps the Context used for the connection and the content resolver; since the instance is
     * shared, this is the context from the first getInstance call.
     */
    private MediaStoreManager( Context context )
    {
        mContext = context;
        mPhotoList = new ArrayList<GenericPhoto>();
    }

    /**
     * Only the first call's context is kept; later calls return the same instance whatever context
     * they pass.
     */
    public static MediaStoreManager getInstance( Context context )
    {
        if( mInstance == null )
            mInstance = new MediaStoreManager( context );

        return mInstance;
    }

    public void scan( GenericPhoto photo )
    {
        synchronized( mPhotoList )
        {
            mPhotoList.add( photo );
        }

        try
        {
            // The connection is created once and reused; connect is called only while it is not
            // connected.
            if( mConnection == null )
                mConnection = new MediaScannerConnection( mContext, this );

            // When already connected, the connected callback is called directly so the new path is
            // scanned now; that requests every photo still queued, not only this one.
            if( mConnection.isConnected() )
                onMediaScannerConnected();
            else
                mConnection.connect();
        }
        catch( Exception e )
        {
            //FIXME: handle exception
            Log.e( getClass().getName(), e.toString() );
        }
    }

    @Override
    public void onMediaScannerConnected()
    {
        synchronized( mPhotoList )
        {
            try
            {
                // Each queued path is requested, including ones requested earlier and not yet
                // completed, so a path can be scanned more than once.
                for( GenericPhoto photo : mPhotoList )
                    mConnection.scanFile( photo.getLocalPath(), null );
            }
            catch( Exception e )
            {
                //FIXME: handle exception
                Log.e( getClass().getName(), e.toString() );
            }
        }
    }

    @Override
    public void onScanCompleted( String path, Uri uri )
    {
        Log.d( getClass().getName(), String.format( "onScanCompleted: uri=%s", uri ) );

        synchronized( mPhotoList )
        {
            try
            {
                // Finds the queued photo by the path the scanner reports, which is the path given
                // to scanFile.
                GenericPhoto photo = findPhoto( path );
                if( photo != null )
                    mPhotoList.remove( photo );

                // Disconnects once the queue is empty; the next scan call connects again.
                if( mPhotoList.size() == 0 )
                    mConnection.disconnect();

                if( uri != null )
                {
                    // The last segment of the content Uri is parsed as the numeric MediaStore id,
                    // e.g. a Uri ending in /42 gives 42.
                    photo.setMediaStoreId( Long.parseLong( uri.getLastPathSegment() ) );
                    // The returned bitmap is not kept; the call is made so the media store holds a
                    // mini thumbnail for the new image.
                    MediaStore.Images.Thumbnails.getThumbnail( mContext.getContentResolver(), photo.getMediaStoreId(), MediaStore.Images.Thumbnails.MINI_KIND, null );
                    // Links the new MediaStore id to the photo's Picasa id, then sets its date
                    // taken in the local photo data.
                    LocalPhotoHelper.updatePicasaId( mContext, photo.getMediaStoreId(), photo.getPicasaId() );
                    LocalPhotoHelper.updateDateTaken( mContext, photo.getMediaStoreId() );
                }
            }
            catch( Exception e )
            {
                //FIXME: handle exception
                Log.e( getClass().getName(), e.toString() );
            }
        }
    }

    private GenericPhoto findPhoto( String path )
    {
        synchronized( mPhotoList )
        {
            for( GenericPhoto photo : mPhotoList )
            {
                // Matches the exact path string; the lock is reentrant, so calling this from
                // onScanCompleted, which already holds it, does not block.
                if( photo.getLocalPath().equals( path ) )
                    return photo;
            }
        }

        return null;
    }
}
