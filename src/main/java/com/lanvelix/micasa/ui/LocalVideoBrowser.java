/*
 * Shows the videos of one media group as a swipeable gallery and lets the user upload, share or
 * delete the selected one. onCreate reads settings and the launching intent. queryVideos then
 * loads the group, and showVideos builds the adapter and reselects mPosition through syncGallery.
 * Upload runs startUpload, the optional caption dialog and the optional album choice, which may
 * open the album editor whose result returns in onActivityResult under request code 301. It ends
 * in invokeUploadService, which gets an auth token before starting the upload service. Deleting
 * re-runs the query and keeps the index, so the gallery lands on the neighbouring video.
 */
package com.lanvelix.micasa.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.AuthenticationCallback;
import com.lanvelix.micasa.callbacks.LocalVideoCallback;
import com.lanvelix.micasa.callbacks.VideoPlayCallback;
import com.lanvelix.micasa.callbacks.WebAlbumCallback;
import com.lanvelix.micasa.db.LocalVideoHelper;
import com.lanvelix.micasa.managers.AuthenticationManager;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.managers.WebAlbumManager;
import com.lanvelix.micasa.managers.WebPhotoManager;
import com.lanvelix.micasa.models.LocalVideo;
import com.lanvelix.micasa.models.MediaGroup;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.net.proxies.AuthenticationResult;
import com.lanvelix.micasa.net.proxies.WebAlbumResult;
import com.lanvelix.micasa.services.VideoUploadService;
import com.lanvelix.micasa.tasks.VideoQueryTask;
import com.lanvelix.micasa.ui.adapters.LocalVideoPreviewAdapter;
import com.lanvelix.micasa.ui.compat.ActionActivity;
import com.lanvelix.micasa.ui.menus.OverflowMenu;
import com.lanvelix.micasa.ui.misc.Alert;

import java.io.Serializable;
import java.util.ArrayList;

public class LocalVideoBrowser extends ActionActivity {

    private Gallery mGallery;
    private MediaGroup mMediaGroup;
    private LocalVideoPreviewAdapter mAdapter;
    /**
     * Index to select once videos load; it comes from the intent, then from saved state, and
     * syncGallery clamps it to the loaded count.
     */
    private int mPosition = 0;
    /**
     * These settings are read only in onCreate, so changes made while this screen is open apply on
     * its next creation.
     */
    private boolean mPromptForCaption = false;
    private boolean mPromptForAlbum = false;
    private boolean mShowCaption = true;
    /**
     * Album used when the album prompt is turned off.
     */
    private String mDefaultAlbumId;
    private int mAlbumSort = 0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OverflowMenu.showAlways(this);

        SettingsManager settingsManager = SettingsManager.getInstance();

        mShowCaption = settingsManager.getBrowsingCaption(this);
        mDefaultAlbumId = settingsManager.getDefaultAlbumId(this);
        mPromptForCaption = settingsManager.getPromptForDescriptionOnManualUpload(this);
        mPromptForAlbum = settingsManager.getPromptForAlbum(this);
        mAlbumSort = settingsManager.getAlbumSort(this);
        // getExtras() must be non-null, so the intent has to carry extras (including mediaGroup);
        // position defaults to 0.
        mPosition = getIntent().getExtras().getInt("position", 0);
        mMediaGroup = (MediaGroup)getIntent().getExtras().getSerializable("mediaGroup");
        // A selection saved by a recreated activity wins over the intent's starting position.
        if (savedInstanceState != null && savedInstanceState.containsKey("position")) {
            mPosition = savedInstanceState.getInt("position", 0);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features have to be requested before setContentView below. On API 11+ the action
        // bar overlays the fullscreen gallery instead of pushing it down; older versions drop the
        // title bar.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        } else {
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

       setContentView(R.layout.local_video_browser);

       mGallery = (Gallery)findViewById(R.id.gallery);
       mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override
           public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping an item shows or hides the action bar rather than playing; playback goes
                // through mVideoPlayCallback.
                toggleActionBar();
           }
       });

       queryVideos();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.local_video_opt, menu);
        setOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {

        // Opening the menu also brings back a hidden action bar.
        if (!isActionBarVisible()) {
            showActionBar();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.upload :
                startUpload();
                break;
            case R.id.delete :
                showDeleteDialog();
                break;
            case R.id.share:
                shareOne();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Handed to the adapter; opens LocalVideoPlayer with the adapter item at the requested
     * position.
     */
    private VideoPlayCallback mVideoPlayCallback = new VideoPlayCallback() {
        public void onVideoPlayRequest(int position) {
            LocalVideoPreviewAdapter adapter = (LocalVideoPreviewAdapter)mGallery.getAdapter();
            LocalVideo video = adapter.getItem(position);
            Intent intent = new Intent(LocalVideoBrowser.this, LocalVideoPlayer.class);
            intent.putExtra("video", video);
            startActivity(intent);
        }
    };

    // support callbacks
    private void queryVideos() {
        // The callback rebuilds the adapter from the results, so this call also serves as the
        // refresh after a delete.
        VideoQueryTask task = new VideoQueryTask(this,
                new LocalVideoCallback() {

            @Override
            public void onLocalVideoResult(ArrayList<LocalVideo> videos) {
                showVideos(videos);
            }
        });
        task.execute(mMediaGroup);
    }

    private void showVideos(ArrayList<LocalVideo> videos) {
        // A new adapter each time replaces the old list outright.
        mAdapter = new LocalVideoPreviewAdapter(this, videos, mVideoPlayCallback, mShowCaption);
        mGallery.setAdapter(mAdapter);
        syncGallery();
        View emptyView = findViewById(R.id.empty);
        // The empty view appears only when the group yields no videos.
        emptyView.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void syncGallery() {
        // Clamps an index past the end to the last item, e.g. mPosition 5 with 3 videos selects
        // index 2.
        if (mPosition > -1) {
            if (mPosition >= mAdapter.getCount()) {
                mPosition = mAdapter.getCount() -1;
            }
            mGallery.setSelection(mPosition);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
       super.onSaveInstanceState(bundle);
       // Stores the live selection, which differs from mPosition after swiping; AdapterView
       // reports -1 when nothing is selected.
       bundle.putInt("position", mGallery.getSelectedItemPosition());
    }


    // support methods
    private LocalVideo getCurrentVideo() {
        int position = mGallery.getSelectedItemPosition();
        // -1 means no selection, so callers get null and return early.
        return position > -1 ? mAdapter.getItem(position) : null;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
        switch (requestCode) {
            // 301 is the request code addAlbum uses for the album editor.
            case 301 :

                if (resultCode == RESULT_OK) {
                    WebAlbum album = (WebAlbum)data.getSerializableExtra("album");
                    ArrayList<LocalVideo> videos = new ArrayList<LocalVideo>();
                    // The videos travel as an array extra and come back as Object[], so each
                    // element is cast back to LocalVideo.
                    Object[] photos = (Object[])data.getSerializableExtra("photos");
                    for (Object photo : photos) {
                        videos.add((LocalVideo)photo);
                    }
                    // Uploads into the newly created album, then resets WebAlbumManager.
                    invokeUploadService(videos, album.getId());
                    WebAlbumManager.getInstance().reset();
                }
                break;
            default:
                break;
        }
    }

    private void startUpload() {
        LocalVideo video = getCurrentVideo();
        if (video == null) {
            return;
        }
        // 100 MB upload limit
        if (video.getFileSize() >= 104857600L) {
            // The limit is 100 × 1024 × 1024 bytes and the check is >=, so a file of exactly
            // 104857600 bytes is refused too.
            Toast toast = Toast.makeText(this, R.string.msg_file_too_big, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            // A one-item batch reuses the list-based caption and album flow.
            ArrayList<LocalVideo> videos = new ArrayList<LocalVideo>();
            videos.add(video);
            promptForCaption(videos);
        }
    }

    private void promptForCaption(final ArrayList<LocalVideo> videos) {
        // The positive button applies the same typed caption to every video and continues; cancel
        // clears the descriptions and stops, so nothing is uploaded.
        if (mPromptForCaption) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.title_photo_caption_prompt));
            final EditText input = new EditText(this);
            input.setHint(getString(R.string.title_photo_caption_hint));

            alert.setView(input);

            alert.setPositiveButton(getString(R.string.upload), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    for (LocalVideo video : videos) {
                        video.setDescription(input.getText().toString());
                    }
                    loadTargetAlbumList(videos);
                }
            });

            alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    for (LocalVideo photo : videos) {
                        photo.setDescription(null);
                    }
                }
            });
            alert.show();
        } else {
            loadTargetAlbumList(videos);
        }
    }

    private void loadTargetAlbumList(final ArrayList<LocalVideo> photos) {
        // An empty batch stops with a toast instead of fetching albums.
        if (photos.size() == 0) {
            Toast.makeText(this, R.string.msg_web_photo_batch_empty, Toast.LENGTH_LONG).show();
        } else {
            if (mPromptForAlbum) {
                // Albums are fetched in the saved sort order; a null result or null item list
                // shows an error and aborts the upload.
                WebAlbumManager.getInstance().getAlbums(this, mAlbumSort, null, new WebAlbumCallback() {
                    @Override
                    public void onWebAlbumResult(WebAlbumResult result) {
                        if (result == null || result.items == null) {
                            Alert.show(LocalVideoBrowser.this, R.string.msg_error, R.string.msg_web_failure);
                        } else {
                            // Placeholder entry that carries only a bracketed title; no id is set
                            // on it, and picking it leads to album creation.
                            WebAlbum newAlbum = new WebAlbum();
                            newAlbum.setTitle("[" + getString(R.string.title_new_web_album) + "]");
                            // Writing the copy back into result keeps dialog indexes aligned with
                            // result.items, from which the names are built: the placeholder is
                            // index 0 and fetched album k becomes index k + 1.
                            ArrayList<WebAlbum> items = new ArrayList<WebAlbum>(result.items);
                            items.add(0, newAlbum);
                            result.items = items;
                            promptForTargetAlbum(photos, result);
                        }
                    }
                });
            } else {
                // Without the album prompt, the configured default album id is used directly.
                invokeUploadService(photos, mDefaultAlbumId);
            }
        }
    }

    private void promptForTargetAlbum(final ArrayList<LocalVideo> photos, final WebAlbumResult result) {
        ArrayList<CharSequence> names = new ArrayList<CharSequence>();
        for (WebAlbum album : result.items) {
            names.add(album.getTitle());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_upload_to);
        builder.setItems(names.toArray(new CharSequence[names.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                WebAlbum target = result.items.get(which);
                // A null id marks the placeholder and opens the album editor; any other choice
                // uploads into that album.
                if (target.getId() == null) {
                    addAlbum(photos);
                } else {
                    invokeUploadService(photos, target.getId());
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void addAlbum(ArrayList<LocalVideo> videos) {
        Intent i = new Intent(this, WebAlbumEditor.class);
        // Request code 301 routes the editor's result to onActivityResult, which uploads the
        // videos into the created album.
        i.putExtra("photos", (Serializable) videos.toArray(new LocalVideo[]{}));
        i.setAction(Intent.ACTION_INSERT);
        startActivityForResult(i, 301);
    }

    private void invokeUploadService(final ArrayList<LocalVideo> videos, final String albumId) {
        // The upload starts only inside the token callback, once the token is available.
        AuthenticationManager.getInstance().getAuthToken(this, new AuthenticationCallback() {
            @Override
            public void onAuthenticationResult(AuthenticationResult result) {
                for (LocalVideo video : videos) {
                    // Each video gets the target album and an empty picasa id before the batch
                    // goes to the service.
                    video.setAlbumId(albumId);
                    video.setPicasaId("");
                }
                // The service receives the token and the whole batch in one intent.
                Intent intent = VideoUploadService.createIntent(LocalVideoBrowser.this, result.authToken, videos);
                startService(intent);
                WebPhotoManager.getInstance().reset();
                Toast toast = Toast.makeText(LocalVideoBrowser.this, R.string.msg_uploading, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    private void shareOne() {
        LocalVideo video = getCurrentVideo();
        if (video == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Builds a content URI from the MediaStore id, e.g. id 42 gives the external video
        // collection URI with /42 appended.
        Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.toString(video.getMediaStoreId()));
        // A setting can advertise the video as image/jpeg instead of its own content type.
        if (SettingsManager.getInstance().getShareVideoAsPhoto(this)) {
            intent.setType("image/jpeg");
        } else {
            intent.setType(video.getContentType());
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // A chooser with no title lets the user pick the receiving app.
        startActivity(Intent.createChooser(intent, null));
        WebPhotoManager.getInstance().reset();
    }

    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.msg_confirm_delete_local_video))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    // The video is deleted only on Yes; No just dismisses the dialog.
                    public void onClick(DialogInterface dialog, int id) {
                        deleteCurrentVideo();
                        dialog.cancel();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.setTitle(getString(R.string.confirm));
        alert.setIcon(R.drawable.ic_dialog_alert);
        alert.show();
    }

    private void deleteCurrentVideo() {
        LocalVideo video = getCurrentVideo();
        if (video != null) {
            // Remembering the index lets the re-query reselect the same slot, which now holds the
            // next video, or the new last one if the deleted item was last.
            mPosition = mGallery.getSelectedItemPosition();
            // Deletion is keyed on the adapter's item id, not on the list index.
            long imageId = mAdapter.getItemId(mPosition);
            LocalVideoHelper.delete(this, imageId);
            queryVideos();
            // Result code 101 is set only after a delete.
            setResult(101);
        }
    }

}
