/*
 * Full-screen gallery over the photos of one MediaGroup, with upload, delete, share and a timed
 * slideshow. onCreate takes the position and group from the intent, lets a saved position override
 * it, sets up the window and gallery, and then calls queryPhotos. queryPhotos loads the photos
 * through ImageQueryTask, and showPhotos installs them in an adapter. mPosition is the shared
 * cursor: the slideshow, deletes and reloads move it, and syncGallery clamps it and selects it. A
 * slideshow runs only while mSlideShowHandler is non-null, and mSlideShowInProgress marks one that
 * should restart after a pause or recreation.
 */
package com.lanvelix.micasa.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.LocalPhotoCallback;
import com.lanvelix.micasa.db.LocalPhotoHelper;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.managers.WebAlbumManager;
import com.lanvelix.micasa.models.GenericPhoto;
import com.lanvelix.micasa.models.MediaGroup;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.tasks.ImageQueryTask;
import com.lanvelix.micasa.ui.adapters.LocalImageAdapter;
import com.lanvelix.micasa.ui.misc.Alert;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class LocalPhotoBrowser extends LocalPhotoActivity {

    private MediaGroup mMediaGroup;
    private LocalImageAdapter mAdapter;
    private Gallery mGallery;
    /**
     * Wanted gallery index; it can run past the end until syncGallery clamps it.
     */
    private int mPosition = 0;

    private final static String SLIDE_SHOW_IN_PROGRESS = "slideShowInProgress";

    /**
     * 15 × 60 × 1000 = 900000 ms of slideshow time before the keep-screen-on flag is dropped.
     */
    private final static int SLIDE_SHOW_SLEEP_TIME     = 15 * 60 * 1000; // 15 min

    private Handler  mSlideShowHandler;
    /**
     * Milliseconds between slides; replaced from settings in onCreate.
     */
    private int      mSlideShowInterval = 3000;
    private boolean  mSlideShowRandom   = false;
    private boolean  mSlideShowInProgress   = false;
    /**
     * Sum of intervals since the slideshow last started; startSlideShow resets it to 0.
     */
    private int      mSlideShowElapsedTime  = 0;

    /**
     * Each tick picks the next index, adds to the elapsed time, wraps to 0 past the end, shows the
     * slide and reposts itself. Removing its own pending posts first keeps at most one tick
     * queued.
     */
    private Runnable mSlideShowTask = new Runnable() {
        @Override
        public void run() {

            mSlideShowHandler.removeCallbacks(this);

            if (mSlideShowRandom) {
                LocalImageAdapter adapter =  (LocalImageAdapter)mGallery.getAdapter();
                // floor(count × random()) falls in 0 to count − 1; for example, 10 photos and a
                // random value of 0.57 give 5.
                mPosition = (int)Math.floor(adapter.getCount() * Math.random());
            }
            else {
                mPosition = mGallery.getSelectedItemPosition();
                mPosition++;
            }

            // Let the screen turn off once the slideshow has run for a long time
            mSlideShowElapsedTime += mSlideShowInterval;
            // With a 3000 ms interval this first fires on the 300th tick. The slideshow keeps
            // running, but the screen may now turn off.
            if (mSlideShowElapsedTime >= SLIDE_SHOW_SLEEP_TIME) {
                releaseWakeLock();
            }

            // A sequential advance past the last photo wraps to the first; for example, 9 with 9
            // photos becomes 0.
            if (mPosition >= mGallery.getCount()) {
                mPosition = 0;
            }

            syncGallery();
            mSlideShowHandler.postDelayed(this, mSlideShowInterval);
        }
    };

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final SettingsManager settingsManager = SettingsManager.getInstance();
        mSlideShowInterval = settingsManager.getSlideShowInterval(this);
        mSlideShowRandom = settingsManager.getSlideshowRandom(this);

        // The launching intent supplies the "position" and "mediaGroup" extras.
        mPosition = getIntent().getExtras().getInt("position",0);
        mMediaGroup = (MediaGroup)getIntent().getExtras().getSerializable("mediaGroup");

        // Saved state takes priority over the intent, so recreation keeps the current photo and a
        // running slideshow.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("position")) {
                mPosition = savedInstanceState.getInt("position",0);
            }
            if (savedInstanceState.containsKey(SLIDE_SHOW_IN_PROGRESS)) {
                mSlideShowInProgress = savedInstanceState.getBoolean(SLIDE_SHOW_IN_PROGRESS, false);
            }
        }

        // Hide the status bar
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Window features must be requested before setContentView, so this block has to stay above
        // it. API 11 and later overlay the action bar on the photos; older versions drop the title
        // bar.
        if (Build.VERSION.SDK_INT >= 11) {
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        }
        else {
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        setContentView(R.layout.photo_browser);

        initializeGallery();
        queryPhotos();
    }

    private void initializeGallery() {
        mGallery = (Gallery) findViewById(R.id.gallery);

        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // A tap toggles the action bar only when no slideshow is running. Every tap stops
                // the slideshow and clears the restart flag; with no slideshow running, that only
                // clears keep-screen-on.
                if (mSlideShowHandler == null) {
                    // Toggle the action bar visibility
                    toggleActionBar();
                }
                endSlideShow(true);
                mSlideShowInProgress = false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.local_photo_opt, menu);
        setOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ensure that the action bar is always displayed
        if (!isActionBarVisible()) {
            showActionBar();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.upload:
                startUpload();
                break;
            case R.id.delete:
                showDeleteDialog();
                break;
            case R.id.share:
                shareOne(getCurrentPhoto());
                break;
            case R.id.slideshow:
                startSlideShow(true);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restarts a slideshow that onPause interrupted or that was restored from saved state.
        if (mSlideShowInProgress) {
            startSlideShow(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The slideshow stops silently while paused, and the flag is set so that onResume brings
        // it back.
        if (mSlideShowHandler != null) {
            mSlideShowInProgress = true;
            endSlideShow(false);
        }
    }

    ///////////////////////////////
    // photo loading
    ///////////////////////////////

    private void queryPhotos() {

        // The callback hands the result to showPhotos. A rejected execution shows an alert and any
        // other failure is only logged; either way the current adapter stays in place.
        ImageQueryTask task = new ImageQueryTask(this, new LocalPhotoCallback() {
            @Override
            public void onLocalPhotoResult(ArrayList<GenericPhoto> result) {
                LocalPhotoBrowser.this.showPhotos(result);
            }
        });
        try {
            task.execute(mMediaGroup);
        }
        catch (RejectedExecutionException e1) {
            Alert.show(this,R.string.title_too_many_tasks, R.string.msg_too_many_tasks);
        }
        catch (Exception e1) {
            Log.e(getClass().getName(),e1.toString());
        }
    }

    private void showPhotos(ArrayList<GenericPhoto> photos) {
        // Each load replaces the adapter, including the reload after a delete.
        mAdapter = new LocalImageAdapter(this, photos, getShowCaption());
        mGallery.setAdapter(mAdapter);

        syncGallery();

        TextView empty = (TextView)findViewById(R.id.empty);
        // The empty-view text is visible only when the group has no photos.
        empty.setVisibility( mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE );
    }

    private void syncGallery() {
        // Clamps, then selects: with 5 photos, a position of 7 becomes 4. With no photos the
        // position becomes -1.
        if (mPosition > -1) {
           if (mPosition >= mAdapter.getCount()) {
               mPosition = mAdapter.getCount() - 1;
           }
           mGallery.setSelection(mPosition);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("position", mGallery.getSelectedItemPosition());
        // Marks the slideshow as in progress if it is running now or waiting to restart, so
        // onCreate can resume it.
        bundle.putBoolean(SLIDE_SHOW_IN_PROGRESS, mSlideShowInProgress || mSlideShowHandler != null);
    }

    ///////////////////////////////
    // various
    ///////////////////////////////

    private GenericPhoto getCurrentPhoto() {
        // Returns null when the gallery has no selection, which is position -1.
        GenericPhoto photo = null;
        int position = mGallery.getSelectedItemPosition();
        if (position > -1) {
            photo = (GenericPhoto)mAdapter.getItem(position);
        }
        return photo;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 301 is the album editor launched by addAlbum. On success, the new album's id and
        // the photos sent in finish the upload, and then WebAlbumManager is reset. Other request
        // codes, such as 401 from the viewer, are ignored.
        switch (requestCode) {
            case 301:
                if (resultCode == Activity.RESULT_OK) {
                    WebAlbum album = (WebAlbum)data.getSerializableExtra("album");
                    ArrayList<GenericPhoto> photos = new ArrayList<GenericPhoto>();
                    // The photos come back as an Object array and are copied into a list one at a
                    // time.
                    for (Object item : (Object[])data.getSerializableExtra("photos")) {
                        photos.add((GenericPhoto)item);
                    }
                    invokeUploadService(photos, album.getId());
                    WebAlbumManager.getInstance().reset();
                }
                break;
        }
    }

    ///////////////////////////////
    // upload and delete
    ///////////////////////////////

    private void startUpload() {
        // With no selection an empty list is passed on, and the chain ends with the empty-batch
        // toast.
        GenericPhoto photo = getCurrentPhoto();
        ArrayList<GenericPhoto> photos = new ArrayList<GenericPhoto>();
        if (photo != null) {
            photos.add(photo);
        }
        promptForCaption(photos);
    }

    /**
     * Only Yes deletes the photo; both buttons close the dialog.
     */
    private void showDeleteDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.msg_confirm_delete_local_photo));

        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteCurrentPhoto();
                dialog.cancel();
            }
        });

        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.setTitle(getString(R.string.confirm));
        alert.setIcon(R.drawable.ic_dialog_alert);
        alert.show();
    }

    private void deleteCurrentPhoto() {
        GenericPhoto photo = getCurrentPhoto();
        if (photo != null) {
            // The index is kept so the reload selects the same slot. Deleting the last of 5 photos
            // at index 4 leaves 4 photos, and syncGallery moves to 3.
            mPosition = mGallery.getSelectedItemPosition();
            long imageId = mAdapter.getItemId(mPosition);
            LocalPhotoHelper.delete(this, imageId);
            queryPhotos();
            // Result code 101 is set for the launching activity each time a photo is deleted here.
            setResult(101);
        }
    }

    ///////////////////////////////
    // SlideShow
    ///////////////////////////////

    private void startSlideShow(boolean showToast) {
        // The handler is created only when absent, so a restart reuses the existing one.
        hideActionBar();
        if (mSlideShowHandler == null) {
            mSlideShowHandler = new Handler();
        }

        mSlideShowHandler.removeCallbacks(mSlideShowTask);
        // The first slide appears after 0.75 of the interval; for example, 2250 ms for 3000.
        mSlideShowHandler.postDelayed(mSlideShowTask, (long)(0.75 * mSlideShowInterval));

        if (showToast) {
            Toast.makeText(this, R.string.msg_slideshow_started, Toast.LENGTH_LONG).show();
        }
        mSlideShowElapsedTime = 0;

        // The screen stays on until endSlideShow or the 15-minute cutoff.
        aquireWakeLock();
    }

    private void endSlideShow(boolean showToast) {

        // The flag is cleared even when no slideshow is running, because the tap handler calls
        // this on every tap.
        releaseWakeLock();

        if (mSlideShowHandler != null) {
            mSlideShowHandler.removeCallbacks(mSlideShowTask);
            // A null handler is what the rest of the class treats as "no slideshow".
            mSlideShowHandler = null;
            if (showToast) {
                Toast.makeText(this, R.string.msg_slideshow_stopped, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void aquireWakeLock() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void releaseWakeLock() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Rescans the retouched file into MediaStore, then opens it alone in LocalPhotoViewer with
     * request 401 and reloads this gallery. A cancellable, indeterminate progress dialog covers
     * the scan.
     */
    protected void onRetouchComplete(File result) {

        final ProgressDialog progressDialog =
                ProgressDialog.show(this, "", "", true, true);

        String[] paths = new String[] { result.getPath() };

        MediaScannerConnection.scanFile(this,
                                        paths, null,
                                        new MediaScannerConnection.OnScanCompletedListener() {
            // The scan callback can arrive off the UI thread, so dismissing the dialog and
            // starting the viewer are posted to the UI thread. A null uri means the file was not
            // added, and only the dialog is dismissed.
            public void onScanCompleted(String path, Uri uri) {

                if (uri == null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                progressDialog.dismiss();
                            }
                            catch (Exception e) {
                                Log.e(getClass().getName(),e.toString());
                            }
                        }
                    });
                    return;
                }

                final GenericPhoto photo = new GenericPhoto();
                photo.setLocalPath(path);
                // The store id is the last segment of the returned content URI; for example,
                // ".../media/57" gives 57.
                photo.setMediaStoreId(Long.parseLong(uri.getLastPathSegment()));

                try {

                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                progressDialog.dismiss();

                                Intent i = new Intent(LocalPhotoBrowser.this, LocalPhotoViewer.class);
                                i.putExtra(LocalPhotoViewer.EXTRA_PHOTO, photo);
                                startActivityForResult(i, 401);

                                queryPhotos();

                            }
                            catch (Exception e) {
                                Log.e(getClass().getName(),e.toString());
                            }
                        }
                    });
                }
                catch (Exception e) {
                    Log.e(getClass().getName(),e.toString());
                }
            }
        });
    }
}
