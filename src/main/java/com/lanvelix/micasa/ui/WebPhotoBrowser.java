/*
 * Shows the photos of one web album full screen in a swipeable gallery. An action-bar menu can
 * move, share, copy the link of, edit, download, delete or email the selected photo, and can start
 * a timed slideshow. onCreate reads settings, intent extras and saved state, builds the UI and
 * then starts an asynchronous photo query whose callback installs the adapter and reselects
 * mPosition. The slideshow is a Handler that reposts a Runnable; onPause stops it and onResume
 * restarts it. Emailing renames a cached photo file to a .jpeg attachment and renames it back
 * after the mail chooser returns.
 */
package com.lanvelix.micasa.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.VideoPlayCallback;
import com.lanvelix.micasa.callbacks.WebAlbumCallback;
import com.lanvelix.micasa.callbacks.WebCallback;
import com.lanvelix.micasa.callbacks.WebPhotoCallback;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.managers.WebAlbumManager;
import com.lanvelix.micasa.managers.WebPhotoManager;
import com.lanvelix.micasa.models.GenericPhoto;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.net.proxies.WebAlbumResult;
import com.lanvelix.micasa.net.proxies.WebPhotoProxy;
import com.lanvelix.micasa.net.proxies.WebPhotoResult;
import com.lanvelix.micasa.net.proxies.WebResult;
import com.lanvelix.micasa.services.MediaDownloadService;
import com.lanvelix.micasa.ui.adapters.WebImageAdapter;
import com.lanvelix.micasa.ui.compat.ActionActivity;
import com.lanvelix.micasa.ui.misc.Alert;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

/**
 * Fields are shared between the menu handlers, dialogs, callbacks and the slideshow runnable. Only
 * the AsyncTask doInBackground methods read them off the main thread.
 */
public class WebPhotoBrowser extends ActionActivity {

    /**
     * Compared against "default" in onCreateOptionsMenu to pick one of two menus.
     */
    private String mUserId = "default";
    private WebAlbum mAlbum;
    private Gallery mGallery;
    /**
     * Target selection index; -1 until set, and clamped into [0, count-1] by syncGallery before
     * use.
     */
    private int mPosition = -1;
    private boolean mShowCaption = true;
    /**
     * User preference; a running slideshow forces adapter caching on, and endSlideShow puts this
     * value back.
     */
    private boolean mCachePhotos = false;
    /**
     * The same size goes to the adapter, the proxy fetches and the cache paths, so the attachment
     * rename in composeEmailWithAttachment and restoreCache finds the file fetched at this size.
     */
    private int mPhotoSize = 800;
    /**
     * Non-null exactly while a slideshow runs, so it doubles as the running flag for the click
     * listener, onPause and onSaveInstanceState.
     */
    private Handler mSlideShowHandler;
    /**
     * Milliseconds between slides; the first slide comes at three quarters of it, e.g. 3000 gives
     * 2250 ms.
     */
    private int mSlideShowInterval = 3000;
    private boolean mSlideShowRandom = false;
    /**
     * In random mode the next index is chosen one slide early so its photo can be fetched before
     * it is shown.
     */
    private int mNextPosition = -1;
    /**
     * Remembers that a slideshow should restart in onResume, since the handler is null while
     * paused or after recreation.
     */
    private boolean mSlideShowInProgress = false;
    /**
     * Sum of intervals since the last start, compared with SLIDE_SHOW_SLEEP_TIME to stop keeping
     * the screen on.
     */
    private int mSlideShowElapsedTime = 0;
    /**
     * Holds the single photo being emailed; its first element is read by the background task, the
     * composer and the 405 result.
     */
    private ArrayList<GenericPhoto> mSelectedPhotos = new ArrayList<GenericPhoto>();
    private int mAlbumSort = 0;

    private static final String SLIDE_SHOW_IN_PROGRESS = "slideShowInProgress";
    /**
     * 15 minutes = 900000 ms; at a 3000 ms interval this is reached after 300 slides.
     */
    private static final int SLIDE_SHOW_SLEEP_TIME = 15 * 60 * 1000;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Settings are read before initUI and the photo query because the adapter is built from
        // them.
        final SettingsManager settingsManager = SettingsManager.getInstance();
        mShowCaption = settingsManager.getBrowsingCaption(this);
        mCachePhotos = settingsManager.getCachePhotos(this);
        mPhotoSize = settingsManager.getWebPhotoSize(this);
        mSlideShowInterval = settingsManager.getSlideShowInterval(this);
        mSlideShowRandom = settingsManager.getSlideshowRandom(this);
        mAlbumSort = settingsManager.getAlbumSort(this);

        // Sets mPosition from the intent first, so a saved position below overrides it after
        // recreation.
        parseIntent();

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("position")) {
                mPosition = savedInstanceState.getInt("position", 0);
            }
            if (savedInstanceState.containsKey(SLIDE_SHOW_IN_PROGRESS)) {
                mSlideShowInProgress = savedInstanceState.getBoolean(SLIDE_SHOW_IN_PROGRESS, false);
            }
        }

        // initUI must run before queryItems because the query callback uses mGallery.
        initUI();
        queryItems();
    }

    private void parseIntent() {
        // Requires the intent to carry extras, and the album extra is needed by initUI for the
        // title.
        mUserId = getIntent().getExtras().getString("userId");
        mAlbum = (WebAlbum) getIntent().getExtras().getSerializable("album");
        mPosition = getIntent().getExtras().getInt("position", 0);
    }

    private void initUI() {
        // Window features must be requested before setContentView, or Android throws.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // On Honeycomb and later the action bar overlays the gallery, so showing or hiding it does
        // not resize the content; older versions just drop the title bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        } else {
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        setContentView(R.layout.photo_browser);
        setTitle(mAlbum.getTitle());

        mGallery = (Gallery) this.findViewById(R.id.gallery);
        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // A tap toggles the action bar only when no slideshow is running, always stops any
            // slideshow, and clears the resume flag so onResume will not restart it.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mSlideShowHandler == null) {
                    toggleActionBar();
                }
                endSlideShow(true);
                mSlideShowInProgress = false;
            }
        });
    }

    private void queryItems() {
        try {
            // Asynchronous; the callback feeds showItems. The same call reloads the album after
            // edit, delete and move.
            WebPhotoManager.getInstance().getPhotos(this, mUserId, mAlbum.getId(), new WebPhotoCallback() {
                @Override
                public void onWebPhotoResult(WebPhotoResult result) {
                    WebPhotoBrowser.this.showItems(result.items);
                }
            });
        } catch (RejectedExecutionException e) {
            // Thrown when the task executor refuses more work; other failures are only logged and
            // the gallery keeps its state.
            Alert.show(this, R.string.title_too_many_tasks, R.string.msg_too_many_tasks);
        } catch (Exception e) {
            Log.d(getClass().getName(), e.toString());
        }
    }

    private void showItems(ArrayList<GenericPhoto> items) {
        TextView emptyText = (TextView) this.findViewById(R.id.empty);
        // A null or empty result shows the empty text and leaves the gallery adapter unchanged.
        if (items != null && items.size() > 0) {
            // A new adapter on each load; syncGallery then restores the remembered index.
            BaseAdapter adapter = new WebImageAdapter(this, items, mVideoPlayCallback, mCachePhotos, mPhotoSize, mShowCaption);
            mGallery.setAdapter(adapter);
            syncGallery();
            emptyText.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Restored into mPosition by onCreate and applied by syncGallery once the photos load.
        bundle.putInt("position", mGallery.getSelectedItemPosition());
        // True if a slideshow is running or was paused with a restart pending.
        bundle.putBoolean(SLIDE_SHOW_IN_PROGRESS, mSlideShowInProgress || mSlideShowHandler != null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getSupportMenuInflater();
        if (mUserId.equals("default")) {
            inflater.inflate(R.menu.web_photo_browser_opt, menu);
        } else {
            inflater.inflate(R.menu.web_photo_browser_social_opt, menu);
        }
        setOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Opening the menu always brings the action bar back.
        if (!isActionBarVisible()) {
            showActionBar();
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = true;
        // Captured before dispatch and handed to the delete dialog.
        final int position = mGallery.getSelectedItemPosition();

        // Photo actions need loaded photos; without an adapter only the slideshow is handled here.
        if (mGallery.getAdapter() == null && item.getItemId() != R.id.slideshow) {
            return super.onOptionsItemSelected(item);
        }

        switch (item.getItemId()) {
            case R.id.move:
                // The move path works on lists, so the current photo is wrapped in a one-element
                // list.
                final ArrayList<GenericPhoto> photos = new ArrayList<GenericPhoto>();
                photos.add(getCurrentPhoto());
                loadMoveToAlbums(photos);
                break;
            case R.id.share_link:
                shareOneLink();
                break;
            case R.id.copy_link:
                copyOneLink();
                break;
            case R.id.slideshow:
                startSlideShow(true);
                break;
            case R.id.photo_edit:
                launchPhotoEditor();
                break;
            case R.id.photo_download:
                downloadPhoto();
                break;
            case R.id.photo_delete:
                showDeleteDialog(position);
                break;
            case R.id.email_image:
                emailOneImage();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Reply from the album editor started by addAlbum: "album" is the new album and
            // "photos" the array that was sent. The photos are moved, the album manager is reset
            // and code 101 is reported to the caller.
            case 301:
                if (resultCode == Activity.RESULT_OK) {
                    final WebAlbum album = (WebAlbum) data.getSerializableExtra("album");
                    final ArrayList<GenericPhoto> photos = new ArrayList<GenericPhoto>();
                    // The extra is read as Object[] and each element cast, so no array-type cast
                    // is needed.
                    for (final Object item : (Object[]) data.getSerializableExtra("photos")) {
                        photos.add((GenericPhoto) item);
                    }
                    moveToAlbum(album, photos);
                    WebAlbumManager.getInstance().reset();
                    setResult(101);
                }
                break;
            // The editor saved a change: reload, and syncGallery reselects the index stored in
            // launchPhotoEditor.
            case 402:
                if (resultCode == Activity.RESULT_OK) {
                    queryItems();
                    setResult(101);
                }
                break;
            // The mail chooser returned with any result code; schedule renaming the attachment
            // back to its cache name.
            case 405:
                if (mSelectedPhotos.size() > 0) {
                    restoreCache(mSelectedPhotos.get(0), mPhotoSize);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Flag set by onPause or saved state; cleared only by a gallery tap.
        if (mSlideShowInProgress) {
            startSlideShow(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the slideshow silently while paused but marks it for restart.
        if (mSlideShowHandler != null) {
            mSlideShowInProgress = true;
            endSlideShow(false);
        }
    }

    private void syncGallery() {
        // Clamps into range, e.g. 12 with 10 photos becomes 9, and -1 becomes 0.
        if (mPosition < 0) {
            mPosition = 0;
        }
        if (mPosition >= mGallery.getCount()) {
            mPosition = mGallery.getCount() - 1;
        }
        mGallery.setSelection(mPosition);
    }

    private void launchPhotoEditor() {

        final Intent intent = new Intent(this, WebPhotoEditor.class);
        intent.setAction(Intent.ACTION_EDIT);
        intent.putExtra("photo", getCurrentPhoto());

        startActivityForResult(intent, 402);

        // Stored so the reload after a successful edit reselects the same photo.
        mPosition = mGallery.getSelectedItemPosition();
    }

    private GenericPhoto getCurrentPhoto() {
        // Assumes an adapter is installed; the menu guard ensures this for menu actions.
        final WebImageAdapter adapter = (WebImageAdapter) mGallery.getAdapter();
        return (GenericPhoto) adapter.getItem(mGallery.getSelectedItemPosition());
    }

    private void showDeleteDialog(final int position) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.msg_web_photo_delete_confirm));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The reload after deletion reselects the same index, which then shows the
                // following photo, or the new last one if the last was deleted.
                mPosition = position;
                startDeletePhoto(position);
                dialog.cancel();
            }
        });

        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        final AlertDialog alert = builder.create();
        alert.setTitle(getString(R.string.confirm));
        alert.setIcon(R.drawable.ic_dialog_alert);
        alert.show();
    }

    private void startDeletePhoto(final int position) {
        try {

            final ArrayList<GenericPhoto> photos = new ArrayList<GenericPhoto>();
            // Deletes whichever photo is selected when the user confirms.
            photos.add(getCurrentPhoto());

            WebPhotoManager.getInstance().deletePhotos(this, photos, new WebCallback() {

                public void onWebResult(WebResult result) {
                    queryItems();
                }
            });
        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());
        }
        // Reported as soon as the request is started, before its callback runs.
        setResult(101);
    }

    private void downloadPhoto() {
        final GenericPhoto photo = getCurrentPhoto();
        // show a warning dialog with overwrite and rename choices if the
        // file already exists
        final File file = SettingsManager.getInstance().getPhotoDownloadPath(this, photo);
        // For an existing file, Yes overwrites it, Rename downloads a clone titled with the local
        // photo name, and No does nothing.
        if (file.exists()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.confirm));
            builder.setMessage(getString(R.string.msg_confirm_download_overwrite));
            builder.setIcon(R.drawable.ic_dialog_alert);
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    launchDownloadService(photo);
                }
            });
            builder.setNeutralButton(getString(R.string.button_rename), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    final GenericPhoto newPhoto = photo.clone();
                    newPhoto.setTitle(SettingsManager.getLocalPhotoName(photo));
                    launchDownloadService(newPhoto);
                }
            });
            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // do nothing
                }
            });

            final AlertDialog alert = builder.create();
            alert.show();

        } else {
            launchDownloadService(photo);
        }
    }

    private void launchDownloadService(final GenericPhoto photo) {
        final ArrayList<GenericPhoto> photos = new ArrayList<GenericPhoto>();
        photos.add(photo);
        // The service takes a list, so the single photo is wrapped.
        final Intent intent = MediaDownloadService.createIntent(this, photos, true);
        startService(intent);
    }

    private void startSlideShow(final boolean showToast) {
        hideActionBar();

        // create handler
        if (mSlideShowHandler == null) {
            mSlideShowHandler = new Handler();
            final WebImageAdapter adapter = (WebImageAdapter) mGallery.getAdapter();
            if (adapter != null) {
                // enable caching during playback
                adapter.setCachePhotos(true);
            }
        }

        // schedule the first slide
        mSlideShowHandler.removeCallbacks(mSlideShowTask);
        mSlideShowHandler.postDelayed(mSlideShowTask, (long) (mSlideShowInterval * 0.75));

        if (showToast) {
            Toast.makeText(this, R.string.msg_slideshow_started, Toast.LENGTH_LONG).show();
        }

        // In random mode the first target is chosen and prefetched now, because the first run of
        // the task reads mNextPosition.
        if (mSlideShowRandom) {
            prepareNextPosition();
        }

        // Resetting here makes the 15-minute screen timeout count from each start, including a
        // restart in onResume.
        mSlideShowElapsedTime = 0;
        aquireWakeLock();
    }

    private void endSlideShow(boolean showToast) {

        // Cleared even when no slideshow is running, since tapping calls this unconditionally.
        releaseWakeLock();

        if (mSlideShowHandler != null) {
            // remove handler
            mSlideShowHandler.removeCallbacks(mSlideShowTask);
            // A null handler marks the slideshow as stopped for every other check.
            mSlideShowHandler = null;
            if (showToast) {
                Toast.makeText(this, R.string.msg_slideshow_stopped, Toast.LENGTH_SHORT).show();
            }
        }

        // restore caching to its default value
        final WebImageAdapter adapter = (WebImageAdapter) mGallery.getAdapter();
        if (adapter != null) {
            adapter.setCachePhotos(mCachePhotos);
        }
    }

    private void prepareNextPosition() {
        final WebImageAdapter adapter = (WebImageAdapter) mGallery.getAdapter();
        if (adapter == null) {
            return;
        }
        // Math.random is below 1, so this yields 0..count-1, e.g. count 10 and random 0.734 give
        // 7; the current photo may be picked again.
        mNextPosition = (int) Math.floor(adapter.getCount() * Math.random());
        final GenericPhoto nextPhoto = (GenericPhoto) adapter.getItem(mNextPosition);
        // Fetches the chosen photo in the background at mPhotoSize ahead of its display; errors
        // are only logged.
        new EnsureCacheTask().execute(nextPhoto);
    }

    private void aquireWakeLock() {
        // Only a window flag keeps the screen on; no system wake lock is taken.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void releaseWakeLock() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Each run advances one slide and then reposts itself, so the chain continues until
     * endSlideShow removes it.
     */
    private Runnable mSlideShowTask = new Runnable() {
        public void run() {

            // Drops any duplicate pending post before reposting below.
            mSlideShowHandler.removeCallbacks(this);

            // prepare next position for message posted in this pass.
            if (mSlideShowRandom) {
                // Random mode shows the index prefetched last time and immediately picks and
                // prefetches the next.
                mPosition = mNextPosition;
                prepareNextPosition();
            } else {
                // Sequential mode continues from the current selection, so a manual swipe changes
                // where the show goes on.
                mPosition = mGallery.getSelectedItemPosition();
                mPosition++;
            }

            mSlideShowElapsedTime += mSlideShowInterval;
            // At 3000 ms, the 300th run reaches 900000 and the screen may sleep, but slides keep
            // advancing.
            if (mSlideShowElapsedTime >= SLIDE_SHOW_SLEEP_TIME) {
                releaseWakeLock();
            }

            // Wraps after the last photo, e.g. with 10 photos index 9 goes to 10 and then to 0.
            if (mPosition >= mGallery.getCount()) {
                mPosition = 0;
            }
            syncGallery();

            // Later slides use the full interval, unlike the 75% first delay.
            mSlideShowHandler.postDelayed(this, mSlideShowInterval);
        }
    };

    private VideoPlayCallback mVideoPlayCallback = new VideoPlayCallback() {
        // Position comes from the adapter's video item; the player receives the photo as the
        // "photo" extra.
        public void onVideoPlayRequest(int position) {
            final WebImageAdapter adapter = (WebImageAdapter) mGallery.getAdapter();
            final GenericPhoto photo = (GenericPhoto) adapter.getItem(position);

            final Intent intent = new Intent(WebPhotoBrowser.this, WebVideoPlayer.class);
            intent.putExtra("photo", photo);
            startActivity(intent);
        }
    };

    private void shareOneLink() {
        final GenericPhoto photo = getCurrentPhoto();
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, photo.getShareLinkUrl());
        intent.putExtra(Intent.EXTRA_SUBJECT, photo.toString());
        intent.setType("text/plain");
        // A null chooser title lets the system choose its default heading.
        startActivity(Intent.createChooser(intent, null));
    }

    @SuppressWarnings("deprecation")
    private void copyOneLink() {
        final GenericPhoto photo = getCurrentPhoto();
        final ClipboardManager clipman = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipman.setText(photo.getShareLinkUrl());
        Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    private void emailOneImage() {
        final GenericPhoto photo = getCurrentPhoto();
        // The one-element list is shared with PrepareAttachmentTask, composeEmailWithAttachment
        // and the 405 result handler.
        mSelectedPhotos.clear();
        mSelectedPhotos.add(photo);
        new PrepareAttachmentTask().execute((Void) null);
    }

    /**
     * Shows a loading toast, fetches the photo at mPhotoSize on a background thread, then composes
     * the email or reports failure.
     */
    private class PrepareAttachmentTask extends AsyncTask<Void, Void, Void> {

        private Toast mToast;
        private boolean mHasFailed = false;

        @Override
        protected void onPreExecute() {
            mToast = Toast.makeText(WebPhotoBrowser.this, R.string.label_loading, Toast.LENGTH_SHORT);
            mToast.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The list is filled by emailOneImage before execute, so element 0 is present.
                final GenericPhoto photo = mSelectedPhotos.get(0);
                WebPhotoProxy.getPhoto(photo, true, mPhotoSize);
            } catch (Exception e) {
                Log.e(WebPhotoSelector.class.getName(), e.toString());
                mHasFailed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {

            // The loading toast is cancelled whether or not the fetch failed.
            mToast.cancel();

            if (mHasFailed) {
                showCannotAttachToast();
            } else {
                composeEmailWithAttachment();
            }
        }
    }


    private void composeEmailWithAttachment() {

        final GenericPhoto photo = mSelectedPhotos.get(0);
        // The attachment is the cache file path plus ".jpeg", so the sent file name ends in .jpeg.
        final File cache = SettingsManager.getPhotoCachePath(photo.getPicasaId(), mPhotoSize);
        final File attachment = new File(cache.getAbsolutePath() + ".jpeg");
        // An attachment left by an earlier send is reused as is; otherwise the cache file is
        // renamed, and a failed rename aborts with a toast.
        final Boolean success = attachment.exists() || cache.renameTo(attachment);
        if (!success) {
            showCannotAttachToast();
        } else {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("plain/text");
            intent.putExtra(Intent.EXTRA_SUBJECT, photo.toString());
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachment));
            // Started for result 405 so onActivityResult can rename the file back.
            startActivityForResult(Intent.createChooser(intent, null), 405);
        }
    }

    /**
     * Static, so the delayed handler captures only the photo and size, not the activity.
     */
    private static void restoreCache(GenericPhoto selectedPhoto, int photoSize) {
        // Rename the attachment back to its cache file after a delay
        try {
            // Created on the main thread here, so handleMessage runs on the main looper.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        final File cache = SettingsManager.getPhotoCachePath(selectedPhoto.getPicasaId(), photoSize);
                        final File attachment = new File(cache.getAbsolutePath() + ".jpeg");
                        // A failed rename is ignored, leaving the .jpeg file to be reused by the
                        // next email.
                        attachment.renameTo(cache);
                    } catch (Exception e) {
                        Log.d(WebPhotoSelector.class.getName(), e.toString());
                    }
                }
            };
            final Message message = new Message();
            // Waits 10000 ms before renaming the attachment back.
            handler.sendMessageDelayed(message, 10000);
        } catch (Exception e) {
            Log.d(WebPhotoSelector.class.getName(), e.toString());
        }
    }

    /**
     * Prefetches a slideshow photo at mPhotoSize; failures are only logged.
     */
    private class EnsureCacheTask extends AsyncTask<GenericPhoto, Void, Void> {
        @Override
        protected Void doInBackground(GenericPhoto... photos) {
            try {
                WebPhotoProxy.getPhoto(photos[0], true, mPhotoSize);
            } catch (Exception e) {
                Log.e(WebPhotoSelector.class.getName(), e.toString());
            }
            return null;
        }
    }

    private void showCannotAttachToast() {
        // Clearing the selection means a later 405 result schedules no rename.
        mSelectedPhotos.clear();
        Toast.makeText(this, R.string.attachment_failure, Toast.LENGTH_LONG).show();
    }

    private void loadMoveToAlbums(final ArrayList<GenericPhoto> photos) {
        // From the menu the list always holds one photo, so this branch serves other callers.
        if (photos.size() == 0) {
            Toast.makeText(this, R.string.msg_web_photo_batch_empty, Toast.LENGTH_LONG).show();
        } else {
            // Albums are fetched with the user's sort order.
            WebAlbumManager.getInstance().getAlbums(this, mAlbumSort, null, new WebAlbumCallback() {
                @Override
                public void onWebAlbumResult(WebAlbumResult result) {
                    if (result != null && result.items != null) {
                        // The placeholder entry for a new album is later told apart by its null
                        // id.
                        final WebAlbum newAlbum = new WebAlbum();
                        newAlbum.setTitle("[" + getString(R.string.title_new_web_album) + "]");
                        // Copied before inserting at index 0 so the placeholder is listed first.
                        final ArrayList<WebAlbum> items = new ArrayList<WebAlbum>(result.items);
                        items.add(0, newAlbum);
                        result.items = items;
                        promptForMoveToAlbum(result, photos);
                    } else {
                        Alert.show(WebPhotoBrowser.this, R.string.msg_error, R.string.msg_web_failure);
                    }
                }
            });
        }
    }

    private void promptForMoveToAlbum(WebAlbumResult result, final ArrayList<GenericPhoto> photos) {
        // prompt for target album
        final ArrayList<WebAlbum> albums = new ArrayList<WebAlbum>();
        final ArrayList<CharSequence> names = new ArrayList<CharSequence>();
        for (final WebAlbum album : result.items) {
            // Skips the current album and instant-upload albums; albums and names stay parallel,
            // so the dialog index maps straight to an album.
            if (!mAlbum.getId().equals(album.getId())
                    && !album.isInstantUpload()) {
                albums.add(album);
                names.add(album.getTitle());
            }
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_move_to);
        builder.setItems(names.toArray(new CharSequence[names.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final WebAlbum target = albums.get(which);
                if (target.getId() == null) {
                    // Placeholder chosen: the album editor creates the album, and its reply comes
                    // back under request 301.
                    addAlbum(photos);
                } else {
                    moveToAlbum(target, photos);
                }
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void addAlbum(final ArrayList<GenericPhoto> photos) {
        final Intent i = new Intent(this, WebAlbumEditor.class);
        // Photos travel as a serializable array; onActivityResult casts each element back.
        i.putExtra("photos", (Serializable) photos.toArray(new GenericPhoto[0]));
        i.setAction(Intent.ACTION_INSERT);
        startActivityForResult(i, 301);
    }

    private void moveToAlbum(final WebAlbum album, final ArrayList<GenericPhoto> photos) {
        // On completion the album is reloaded and code 101 is reported to the caller.
        WebPhotoManager.getInstance().movePhotos(this, photos, album, new WebCallback() {

            public void onWebResult(WebResult result) {
                queryItems();
                setResult(101);
            }
        });
    }
}
