/*
 * Shared base for screens that show device photos, and the chain that uploads or shares them.
 * onCreate reads the browsing and upload preferences once into fields. An upload runs in order:
 * promptForCaption optionally asks for a description, and loadTargetAlbumList either fetches
 * albums for promptForTargetAlbum or uses the default album id. invokeUploadService then gets an
 * auth token and starts PhotoUploadService. Picking the placeholder album instead launches
 * WebAlbumEditor with request code 301, and a subclass's onActivityResult must pick the upload
 * back up; onRetouchComplete is an empty hook for subclasses.
 */
package com.lanvelix.micasa.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.AuthenticationCallback;
import com.lanvelix.micasa.callbacks.WebAlbumCallback;
import com.lanvelix.micasa.managers.AuthenticationManager;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.managers.WebAlbumManager;
import com.lanvelix.micasa.managers.WebPhotoManager;
import com.lanvelix.micasa.models.GenericPhoto;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.net.proxies.AuthenticationResult;
import com.lanvelix.micasa.net.proxies.WebAlbumResult;
import com.lanvelix.micasa.services.PhotoUploadService;
import com.lanvelix.micasa.ui.compat.ActionActivity;
import com.lanvelix.micasa.ui.misc.Alert;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class LocalPhotoActivity extends ActionActivity {

    private boolean mShowCaption;
    /**
     * Sort order passed to the album fetch when the user is asked to pick a target album.
     */
    private int mAlbumSort = 0;

    /**
     * Album id used for every upload when mPromptForAlbum is false.
     */
    private String mDefaultAlbumId;
    private boolean mPromptForDescription;
    private boolean mPromptForAlbum;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SettingsManager settingsManager = SettingsManager.getInstance();
        // Preferences are read only here, so a setting changed while this screen is open takes
        // effect on the next onCreate.
        mShowCaption = settingsManager.getBrowsingCaption(this);

        mAlbumSort = settingsManager.getAlbumSort(this);
        mDefaultAlbumId = settingsManager.getDefaultAlbumId(this);

        mPromptForDescription = settingsManager.getPromptForDescriptionOnManualUpload(this);
        mPromptForAlbum = settingsManager.getPromptForAlbum(this);
    }

    /**
     * Subclasses pass this to LocalImageAdapter when they build their gallery.
     */
    public boolean getShowCaption() {
        return mShowCaption;
    }

    /**
     * Empty hook that receives the retouched file; LocalPhotoBrowser overrides it to rescan the
     * file and open it.
     */
    protected void onRetouchComplete(File result) {

    }

    /**
     * Start of the upload chain. With description prompting on, Upload applies the same typed text
     * to every photo in the batch and goes on to album selection. Cancel sets every description to
     * null and ends the chain without uploading. With prompting off it goes straight to album
     * selection and leaves descriptions as they are.
     */
    protected void promptForCaption(final ArrayList<GenericPhoto> photos) {

        if (mPromptForDescription) {

            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle(getString(R.string.title_photo_caption_prompt));

            // Set an EditText view
            final EditText input = new EditText(this);
            input.setHint(getString(R.string.title_photo_caption_hint));
            alert.setView(input);

            alert.setPositiveButton(getString(R.string.upload), new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int whichButton) {
                          for (GenericPhoto photo : photos) {
                              photo.setDescription(input.getText().toString());
                          }
                          loadTargetAlbumList(photos);
                      }
            });

            alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int whichButton) {
                          for (GenericPhoto photo : photos) {
                              photo.setDescription(null);
                          }
                      }
            });
            alert.show();
        } else {
            loadTargetAlbumList(photos);
        }
    }

    protected void loadTargetAlbumList(final ArrayList<GenericPhoto> photos) {
        // An empty batch stops the chain here with a toast; a browser with no selected photo ends
        // an upload attempt this way.
        if (photos.size() == 0) {
            Toast.makeText(this, R.string.msg_web_photo_batch_empty, Toast.LENGTH_LONG).show();
        } else {
            //callback has a different "this" context
            if (mPromptForAlbum) {

                //Display a pick list with the albums
                WebAlbumManager.getInstance()
                               .getAlbums(this, mAlbumSort, null, new WebAlbumCallback() {
                    @Override
                    public void onWebAlbumResult(WebAlbumResult result) {
                        // A null result or a null item list is treated as a network failure, and
                        // the chain stops with an alert.
                        if (result == null || result.items == null) {
                            Alert.show(LocalPhotoActivity.this, R.string.msg_error, R.string.msg_web_failure);
                        } else {

                            // A placeholder with only a bracketed title is put at index 0, so the
                            // pick list offers a new album first. Its id is not set here, and
                            // promptForTargetAlbum relies on that to tell it apart. For example,
                            // albums A and B become [placeholder, A, B].
                            WebAlbum newAlbum = new WebAlbum();
                            newAlbum.setTitle("[" + getString(R.string.title_new_web_album) + "]");
                            // The items are copied into a fresh list before the insert, and the
                            // copy replaces result.items so that the dialog indexes match the list
                            // the click handler reads.
                            ArrayList<WebAlbum> items = new ArrayList<WebAlbum>(result.items);
                            items.add(0,newAlbum);
                            result.items = items;

                            LocalPhotoActivity.this.promptForTargetAlbum(photos,result);
                        }
                    }
                });
            } else {
                invokeUploadService(photos, mDefaultAlbumId);
            }
        }
    }

    /**
     * Rows are built from result.items in order, so the clicked index "which" maps straight back
     * to the same album. An album with a null id starts album creation; any other album receives
     * the upload directly.
     */
    protected void promptForTargetAlbum(final ArrayList<GenericPhoto> photos, final WebAlbumResult result) {

        ArrayList<CharSequence> names = new ArrayList<CharSequence>();
        for (WebAlbum album : result.items) {
            names.add(album.getTitle());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.title_upload_to);
        builder.setItems(names.toArray(new CharSequence[names.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        WebAlbum target = result.items.get(which);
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

    protected void addAlbum(ArrayList<GenericPhoto> photos) {
        // The photos go to the editor as a GenericPhoto array, which is Serializable. The handler
        // for request 301 reads "photos" and "album" back and finishes the upload.
        Intent i = new Intent(LocalPhotoActivity.this, WebAlbumEditor.class);
        i.putExtra("photos",
                   (Serializable) photos.toArray(new GenericPhoto[0]));
        i.setAction(Intent.ACTION_INSERT);
        startActivityForResult(i, 301);
    }

    protected void invokeUploadService(final ArrayList<GenericPhoto> photos, final String albumId) {
        // Nothing is uploaded until the token callback runs. Each photo is then stamped with the
        // target album id and an empty Picasa id before the intent is built, so the service gets
        // photos already addressed to the album.
        AuthenticationManager.getInstance()
                             .getAuthToken(this, new AuthenticationCallback() {
                @Override
                public void onAuthenticationResult(AuthenticationResult result) {

                    //This callback hierarchy is creating an ambiguity in "this" context
                    for (GenericPhoto photo : photos) {
                        photo.setAlbumId(albumId);
                        photo.setPicasaId("");
                    }
                    Intent intent = PhotoUploadService.createIntent(LocalPhotoActivity.this,
                                                                    result.authToken,
                                                                    photos);

                    LocalPhotoActivity.this.startService(intent);
                    // WebPhotoManager is reset only after the service has been started.
                    WebPhotoManager.getInstance().reset();
                    Toast toast = Toast.makeText(LocalPhotoActivity.this,
                                                 R.string.msg_uploading,
                                                 Toast.LENGTH_SHORT);
                    toast.show();
                }
        });
    }

    // This is for sharing a single photo at a time
    protected void shareOne(GenericPhoto photo) {

        // Shares one photo as a MediaStore content URI built from its store id; for example, id 42
        // appends "/42" to the external images URI. The type is always image/jpeg, whatever the
        // file format.
        Intent intent = new Intent(Intent.ACTION_SEND);

        Uri uri = Uri.withAppendedPath(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                       Long.toString(photo.getMediaStoreId()));
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        //Give the user the choice of the target app
        startActivity(Intent.createChooser(intent, null));

        // As after an upload, WebPhotoManager is reset once the chooser has been launched.
        WebPhotoManager.getInstance().reset();
    }
}
