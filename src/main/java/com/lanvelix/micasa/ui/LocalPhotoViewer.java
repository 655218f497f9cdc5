/*
 * Shows a single photo, passed in as a GenericPhoto under EXTRA_PHOTO, in a one-item gallery that
 * uses the browser's layout and menu. Upload and share run the base class chain on that photo.
 * Delete removes it from MediaStore by its store id, sets result 101 and closes the screen.
 * Tapping the photo only toggles the action bar.
 */
package com.lanvelix.micasa.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanvelix.micasa.R;
import com.lanvelix.micasa.db.LocalPhotoHelper;
import com.lanvelix.micasa.models.GenericPhoto;
import com.lanvelix.micasa.ui.adapters.LocalImageAdapter;

import java.util.ArrayList;

public class LocalPhotoViewer extends LocalPhotoActivity {

    /**
     * Intent extra key for the Serializable photo; LocalPhotoBrowser sets it after a retouch scan.
     */
    public static final String EXTRA_PHOTO = "extraPhoto";

    private GenericPhoto mPhoto;
    private Gallery mGallery;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPhoto = (GenericPhoto) getIntent().getSerializableExtra(EXTRA_PHOTO);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Requested before setContentView, as Android requires; this is the same window setup as
        // the browser.
        if (Build.VERSION.SDK_INT >= 11) {
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        }
        else {
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        setContentView(R.layout.photo_browser);

        initializeGallery();

        showPhotos();
    }

    private void initializeGallery() {
        mGallery = (Gallery) findViewById(R.id.gallery);

        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Toggle the action bar visibility
                toggleActionBar();
            }
        });
    }

    /**
     * The list always holds exactly one photo, so the gallery never scrolls.
     */
    private void showPhotos() {
        ArrayList<GenericPhoto> photos = new ArrayList<GenericPhoto>();
        photos.add(mPhoto);
        LocalImageAdapter adapter = new LocalImageAdapter(this, photos, getShowCaption());
        mGallery.setAdapter(adapter);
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

        // There is no slideshow case here, so that menu item falls through to the superclass.
        switch (item.getItemId()) {
            case R.id.upload:
                startUpload();
                break;
            case R.id.delete:
                showDeleteDialog();
                break;
            case R.id.share:
                shareOne(mPhoto);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private void startUpload() {
        ArrayList<GenericPhoto> photos = new ArrayList<GenericPhoto>();
        photos.add(mPhoto);
        promptForCaption(photos);
    }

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

    /**
     * Deletes by the photo's own store id rather than a gallery position, then finishes so the
     * caller receives result 101.
     */
    private void deleteCurrentPhoto()  {
        LocalPhotoHelper.delete(this, mPhoto.getMediaStoreId());
        setResult(101);
        finish();
    }
}
