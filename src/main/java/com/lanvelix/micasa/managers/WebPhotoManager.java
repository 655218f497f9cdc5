package com.lanvelix.micasa.managers;

import android.content.Context;

import com.lanvelix.micasa.callbacks.AuthenticationCallback;
import com.lanvelix.micasa.callbacks.WebBatchCallback;
import com.lanvelix.micasa.callbacks.WebCallback;
import com.lanvelix.micasa.callbacks.WebPhotoCallback;
import com.lanvelix.micasa.models.GenericPhoto;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.net.proxies.AuthenticationResult;
import com.lanvelix.micasa.net.proxies.WebPhotoResult;
import com.lanvelix.micasa.net.proxies.WebResult;
import com.lanvelix.micasa.tasks.WebPhotoDeleteTask;
import com.lanvelix.micasa.tasks.WebPhotoListTask;
import com.lanvelix.micasa.tasks.WebPhotoMoveTask;
import com.lanvelix.micasa.tasks.WebPhotoUpdateTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This class caches the list of web photos.
 */
public class WebPhotoManager {

    /** The singleton of this class */
    private static WebPhotoManager mInstance;

    /** The cached items */
    private ArrayList<GenericPhoto> mItemList = null;

    /* The cached album id */
    private String mAlbumId;

    /** The cache timeout, currently 1h */
    private static final long CACHE_DURATION = 1000 * 60 * 60;

    /** The cached item's timestamp */
    private long mCacheTime = 0;

    /**
     * Default constructor.
     */
    private WebPhotoManager() {
    }

    /**
     * Get an instance of this class.
     *
     * @return the class' singleton
     */
    public static WebPhotoManager getInstance() {
        // Lazily creates the single shared cache. Nothing here synchronizes, so every caller
        // shares one list, album id and timestamp.
        if (mInstance == null) {
            mInstance = new WebPhotoManager();
        }
        return mInstance;
    }

    /**
     * Determine whether the cache is stale or not.
     *
     * @param albumId the album identifier
     * @return true, if the cached value can't be used, false otherwise
     */
    private boolean isStale(final String albumId) {
        // Starts as stale so that any failed condition below forces a fetch.
        boolean stale = true;

        // Check to see if the cache is null
        if ((mItemList != null) && (albumId.equals(mAlbumId))
           && (!AuthenticationManager.getInstance().isStale())) {

            Calendar calendar = new GregorianCalendar();
            long millis = calendar.getTimeInMillis();
            // The age is in milliseconds and CACHE_DURATION is 3,600,000. A list saved at t=0 is
            // served until t=3,600,000 inclusive.
            long delta = millis - mCacheTime;
            if (delta <= CACHE_DURATION) {
                stale = false;
            }
        }

        return stale;
    }

    /**
     * Fetch the list of photos from Picassa.
     *
     * @param context the Android application context
     * @param albumId the album identifier
     * @param callback the called after the list has been fetched
     */
    public void getPhotos(final Context context, final String albumId,
            final WebPhotoCallback callback) {
        // The literal "default" is passed through to the listing task unchanged as the user id.
        getPhotos(context, "default", albumId, callback);
    }

    /**
     * Fetch the list of photos from Picassa.
     *
     * @param context the Android application context
     * @param userId the Picasa username
     * @param albumId the album identifier
     * @param callback the called after the list has been fetched
     */
    public void getPhotos(final Context context, final String userId, final String albumId,
            final WebPhotoCallback callback) {

        // The cache check below does not use the user id.
        AuthenticationManager authManager = AuthenticationManager.getInstance();

        // Check for cached list
        if (isStale(albumId)) {

            // Fetch current user's auth-token
            authManager.getAuthToken(context, new AuthenticationCallback() {

                @Override
                public void onAuthenticationResult(AuthenticationResult result) {

                    // Fetch settings
                    SettingsManager settingsManager = SettingsManager.getInstance();
                    int imgMax = settingsManager.getWebPhotoSize(context);

                    // Create the listing task
                    WebPhotoListTask task = new WebPhotoListTask(context, userId, albumId, imgMax,
                            new WebPhotoCallback() {

                                @Override
                                public void onWebPhotoResult(WebPhotoResult result) {

                                    // Save response
                                    Calendar calendar = new GregorianCalendar();
                                    // The cache is saved before the caller's callback runs. A
                                    // getPhotos call made from inside that callback is then served
                                    // from the cache instead of starting another fetch.
                                    mCacheTime = calendar.getTimeInMillis();
                                    mAlbumId = albumId;
                                    // The cache keeps the very list object from the result, so the
                                    // caller and the cache share it.
                                    mItemList = result.items;

                                    // The callback runs on every fresh fetch. The result is handed
                                    // over as received from the task.
                                    callback.onWebPhotoResult(result);
                                }
                            });

                    // Fire off the task
                    task.execute(result.authToken);
                }
            });

        } else {

            // The albumId and contents of this class are current
            WebPhotoResult result = new WebPhotoResult();
            // The cached list is handed out by reference. Changes made through it by the caller
            // alter the cache, and removals done later here alter the caller's list.
            result.items = mItemList;
            callback.onWebPhotoResult(result);
        }
    }

    /**
     * Delete a bunch of photos from Picassa.
     *
     * @param context the Android application context
     * @param photos the photos
     * @param callback the called method after the update
     */
    public void deletePhotos(final Context context, final ArrayList<GenericPhoto> photos,
            final WebCallback callback) {

        // Deletion always goes to the server. The cache is only pruned afterwards, per photo, for
        // the deletes that succeeded.
        AuthenticationManager authManager = AuthenticationManager.getInstance();

        // Fetch current user's auth-token
        authManager.getAuthToken(context, new AuthenticationCallback() {

            @Override
            public void onAuthenticationResult(AuthenticationResult result) {

                // Delete the photos from Picasa
                WebPhotoDeleteTask task = new WebPhotoDeleteTask(context, photos,
                    new WebBatchCallback() {

                    @Override
                    public void onWebResult(ArrayList<WebResult> results) {

                        // Update the local listing if it is not null
                        if (mItemList != null) {
                            // Results are matched to photos by position: results.get(i) must
                            // belong to photos.get(i), and results must not be longer than photos.
                            for (int i = 0; i < results.size(); i++) {
                                if (results.get(i).isOK()) {
                                    removePhoto(photos.get(i).getPicasaId());
                                }
                            }
                        }

                        // The caller receives null rather than the per-photo results. Per-photo
                        // outcomes show only in the pruned cache.
                        callback.onWebResult(null);
                    }
                });

                // Fire off the task
                task.execute(result.authToken);
            }
        });
    }

    /**
     * Remove a photo from the cache.
     *
     * @param photoId Remove a photo from the cache
     */
    private void removePhoto(final String photoId) {

        if (mItemList != null) {
            // Stops at the first match. Removing inside a for-each and then taking another step
            // would throw ConcurrentModificationException, so the break is required. Only one
            // entry per id is removed.
            for (GenericPhoto photo : mItemList) {
                if (photo.getPicasaId().equals(photoId)) {
                    mItemList.remove(photo);
                    break;
                }
            }
        }
    }

    /**
     * Remove multiple photos from the cache.
     *
     * @param photos the photos to be removed
     */
    private void removePhotos(final ArrayList<GenericPhoto> photos) {
        // Each photo is removed by Picasa id. Ids that are not cached are ignored.
        for (GenericPhoto photo : photos) {
            removePhoto(photo.getPicasaId());
        }
    }

    /**
     * Update a single remote photo using the data from the local photo.
     *
     * @param context the Android application context
     * @param photo the local photo
     * @param callback the code that executes after the web photo has been updated
     */
    public void updatePhoto(final Context context, final GenericPhoto photo,
            final WebCallback callback) {

        AuthenticationManager authManager = AuthenticationManager.getInstance();

        // Fetch current user's auth-token
        authManager.getAuthToken(context, new AuthenticationCallback() {

            @Override
            public void onAuthenticationResult(AuthenticationResult result) {

                // The cache is changed only when the server reports success, and before the
                // caller's callback runs.
                WebPhotoUpdateTask task = new WebPhotoUpdateTask(context, photo,
                    new WebCallback() {

                    @Override
                    public void onWebResult(WebResult result) {
                        if (result.isOK() == true) {
                            updatePhoto(photo);
                        }
                        callback.onWebResult(result);
                    }
                });

                // Fire off the task
                task.execute(result.authToken);
            }
        });
    }

    /**
     * Update's a web photo that is in the cache.
     *
     * @param photo the local photo
     */
    private void updatePhoto(final GenericPhoto photo) {

        // Update the local listing if it is not null
        if (mItemList != null) {
            // Every entry with the same Picasa id is replaced by the given object itself, not a
            // copy. Later changes to that object show up in the cache.
            for (int i = 0; i < mItemList.size(); i++) {
                if (mItemList.get(i).getPicasaId().equals(photo.getPicasaId())) {
                    mItemList.set(i, photo);
                }
            }
        }
    }

    /**
     * Move a bunch of photos to another album.
     *
     * @param context the Android application context
     * @param photos the web photos
     * @param album the other album
     * @param callback the called method after the move
     */
    public void movePhotos(final Context context, final ArrayList<GenericPhoto> photos,
            final WebAlbum album, final WebCallback callback) {

        AuthenticationManager authManager = AuthenticationManager.getInstance();

        // Fetch current user's auth-token
        authManager.getAuthToken(context, new AuthenticationCallback() {

            @Override
            public void onAuthenticationResult(AuthenticationResult result) {

                // Move the photos in Picasa
                WebPhotoMoveTask task = new WebPhotoMoveTask(context, photos, album,
                    new WebCallback() {

                    @Override
                    public void onWebResult(WebResult result) {
                        // Moved photos are dropped from the cached listing only on success. On
                        // failure the cache stays as it was.
                        if (result.isOK() == true) {
                            removePhotos(photos);
                        }
                        callback.onWebResult(result);
                    }
                });

                // Fire off the task
                task.execute(result.authToken);
            }
        });
    }

    /**
     * Clear the cached photos.
     */
    public void reset() {
        // Only the list is cleared. The album id and timestamp remain, but isStale needs a
        // non-null list, so the next getPhotos fetches again.
        mItemList = null;
    }
}
