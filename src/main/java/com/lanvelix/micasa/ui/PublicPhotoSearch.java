/*
 * Fragment that searches public web photos by a typed query and shows the results in a thumbnail
 * grid. A query from the keyboard action or from the button clears the grid, resets
 * PublicPhotoManager and asks it for photos. Its callback stores the list in mPhotos, and
 * showPhotos builds the adapter. Tapping a thumbnail opens PublicPhotoBrowser with the same query
 * and position, and a context menu downloads, shares, copies or emails one photo. Emailing is a
 * chain that shares mSelectedPhotos: EnsureCacheTask fetches the photo, composeEmailWithAttachment
 * sends it, and onActivityResult schedules removal of the attachment file.
 */
package com.lanvelix.micasa.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.WebPhotoCallback;
import com.lanvelix.micasa.managers.PublicPhotoManager;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.GenericPhoto;
import com.lanvelix.micasa.net.proxies.WebPhotoProxy;
import com.lanvelix.micasa.net.proxies.WebPhotoResult;
import com.lanvelix.micasa.services.MediaDownloadService;
import com.lanvelix.micasa.ui.adapters.WebThumbnailAdapter;

import java.io.File;
import java.util.ArrayList;

public class PublicPhotoSearch extends SherlockFragment {

    /**
     * Result list from the last query callback; it is null until one arrives, and showPhotos
     * treats null and empty alike.
     */
    private ArrayList<GenericPhoto> mPhotos;
    private TextView mQueryInput;
    private ImageButton mQueryButton;
    private GridView mGrid;
    private TextView mEmptyText;
    private String mQuery;
    /**
     * Grid position to select after results load; it is reset to 0 on a new query and restored
     * from the bundle, where it may hold -1 when nothing was selected.
     */
    private int mListPosition = 0;
    /**
     * Photo being emailed; only index 0 is used, filled by emailOneImage and read by
     * EnsureCacheTask, composeEmailWithAttachment and onActivityResult.
     */
    private ArrayList<GenericPhoto> mSelectedPhotos = new ArrayList<GenericPhoto>();
    /**
     * Size passed to the fetch and cache-path calls; onCreate replaces the 800 default with the
     * web photo size setting.
     */
    private int mPhotoSize = 800;
    private boolean mShowLargeThumbnails = false;
    
    /**
     * Settings are read once here, so a changed thumbnail or photo size setting only takes effect
     * when the fragment is created again.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShowLargeThumbnails = SettingsManager.getInstance().getShowLargeThumbnails(getActivity());
        mPhotoSize = SettingsManager.getInstance().getWebPhotoSize(getActivity());
    }

    public View onCreateView(
            LayoutInflater inflater, 
            ViewGroup container,
            Bundle bundle
    ) {
        // Inflated without a parent; the widgets are found and wired in onActivityCreated, once
        // getView() returns this view.
        View view = inflater.inflate(R.layout.public_photo_search
                , null);
        
        return view;
    }
    
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mQueryInput = (TextView) getView().findViewById(R.id.query);
        mQueryInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, Next and the bare Enter key (IME_NULL) run the search and return false so
                // the event is not consumed; any other action returns true without searching.
                boolean handled = true;
                switch (actionId)
                {
                case EditorInfo.IME_NULL:
                case EditorInfo.IME_ACTION_DONE:
                case EditorInfo.IME_ACTION_NEXT:
                    handled = false;
                    PublicPhotoSearch.this.onQuery(null);
                    break;
                }
                return handled;
            }
        });
        
        mQueryButton = (ImageButton) getView().findViewById(R.id.show);
        mQueryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PublicPhotoSearch.this.onQuery(v);
            }
        });
        
        mGrid = (GridView) getView().findViewById(R.id.grid);
        mGrid.setOnItemClickListener(new GridView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PublicPhotoSearch.this.launchPhotoBrowser(position);
            }
            
        });
        
        // A long press on a grid cell opens the menu built in onCreateContextMenu, and its items
        // read the cell position from AdapterContextMenuInfo.
        registerForContextMenu(mGrid);
        
        mEmptyText = (TextView) getView().findViewById(R.id.empty);
        
        // Runs last because restoring can start a query, and the result needs mGrid and mEmptyText
        // to be found already.
        restoreState(savedInstanceState);
    }
    
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null)
        {
            return;
        }
        
        if (savedInstanceState.containsKey("position"))
        {
            mListPosition = savedInstanceState.getInt("position", 0);
        }

        // A saved null query means no search was made, so nothing is requested; otherwise the old
        // query runs again and showPhotos selects the saved position.
        if (savedInstanceState.containsKey("query"))
        {
            mQuery = savedInstanceState.getString("query");
            if (mQuery != null)
            {
                queryPhotos();
            }
        }

    }
    
    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.web_photo_selector_social_ctx, menu);
    }
    
    @Override
    public boolean onContextItemSelected (MenuItem item) {
        boolean handled = true;
        // The position indexes the grid adapter, so each action works on the photo under the
        // long-pressed cell.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        
        switch (item.getItemId())
        {
        case R.id.download:
            downloadPhoto(info.position);
            break;
        case R.id.share_link:
            shareOneLink(info.position);
            break;
        case R.id.copy_link:
            copyOneLink(info.position);
            break;
        case R.id.email_image:
            emailOneImage(info.position);
            break;
        default:
            handled = super.onContextItemSelected(item);
            break;
        }

        return handled;
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        // 405 is the request code given to the chooser in composeEmailWithAttachment, so this runs
        // when the email chooser returns, whatever the result code.
        case 405:
            if (mSelectedPhotos.size() > 0)
            {
                removeTempPhoto(mSelectedPhotos.get(0), mPhotoSize);
            }
            break;
        }
    }
    
    public void onQuery(View view) {
        try
        {
            // Hiding the keyboard is best effort; a failure is logged and the search still goes
            // ahead.
            InputMethodManager imm = 
                (InputMethodManager)getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mQueryInput.getWindowToken(), 0);
        }
        catch (Exception e)
        {
            // PASS (no big deal)
            Log.e(getClass().getName(), e.toString());
        }
        mListPosition = 0;
        mQuery = mQueryInput.getText().toString();
        // Clearing the adapter and hiding the empty text keep old results and the no-results
        // message off screen while the new search runs.
        mGrid.setAdapter(null);
        mEmptyText.setVisibility(View.GONE);
        // PublicPhotoManager is reset before each typed query, but not when restoreState reruns a
        // saved one.
        PublicPhotoManager.getInstance().reset();
        queryPhotos();
    }
    
    public void queryPhotos() 
    {
        // The callback replaces mPhotos with result.items and redraws; the grid stays empty until
        // it fires.
        PublicPhotoManager.getInstance().getPhotos(getActivity(), mQuery, new WebPhotoCallback() {
            public void onWebPhotoResult (WebPhotoResult result) {
                mPhotos = result.items;
                showPhotos();
            }
        });
    }
    
    private void showPhotos() {
        // With no results the empty text is shown and the adapter is left as it was, which is null
        // after onQuery.
        if (mPhotos == null || mPhotos.size() == 0)
        {
            mEmptyText.setVisibility(View.VISIBLE);
        }
        else
        {
            WebThumbnailAdapter adapter = new WebThumbnailAdapter(
                    getActivity()
                    , mPhotos
                    , null
                    , false
                    , mShowLargeThumbnails
            );
            
            // Large thumbnails widen the grid columns to the large container dimension; otherwise
            // the layout's column width stays.
            if (mShowLargeThumbnails)
            {
                mGrid.setColumnWidth(
                        (int) getResources().getDimension(
                                R.dimen.large_photo_thumbnail_container_size
                        )
                );
            }
            
            mGrid.setAdapter(adapter);

            // The range check skips selection for a saved -1, or for a position beyond a shorter
            // result list, for example a saved 40 with 25 results.
            if (mListPosition >= 0 && mListPosition < mPhotos.size())
            {
                mGrid.setSelection(mListPosition);
            }
        }
    }
    
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // getSelectedItemPosition gives -1 (INVALID_POSITION) when no cell is selected, as in
        // touch mode.
        bundle.putInt("position", mGrid.getSelectedItemPosition());
        bundle.putString("query", mQuery);
    }
        

    private void launchPhotoBrowser(int position) {
        // The browser receives only the query and the tapped index, not the photo list.
        Intent intent = new Intent(getActivity(), PublicPhotoBrowser.class);
        intent.putExtra("query"
                , mQuery 
        );
        intent.putExtra("position", position);
        startActivity(intent);
    }
    
    private void downloadPhoto(int position) {
        // The target path comes from the settings for this photo; if a file is already there, the
        // user picks overwrite, rename or cancel.
        GenericPhoto photo = (GenericPhoto)mGrid.getAdapter().getItem(position);
        File file = SettingsManager.getInstance().getPhotoDownloadPath(
                getActivity(), photo
        );
        
        if (file.exists())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.confirm));
            builder.setMessage(getString(R.string.msg_confirm_download_overwrite));
            builder.setIcon(R.drawable.ic_dialog_alert);
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    launchDownloadService(photo);
                }
            });
            // Rename downloads a clone titled by SettingsManager.getLocalPhotoName, so the grid's
            // own photo object keeps its title.
            builder.setNeutralButton(getString(R.string.button_rename), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    GenericPhoto newPhoto = photo.clone();
                    newPhoto.setTitle(SettingsManager.getLocalPhotoName(photo));
                    launchDownloadService(newPhoto);
                }
            });
            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                   // Do Nothing 
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        else
        {
            launchDownloadService(photo);
        }
    }
    
    private void launchDownloadService(GenericPhoto photo) {
        // MediaDownloadService takes a list, so the single photo is wrapped in a one-element list.
        ArrayList<GenericPhoto> photos = new ArrayList<GenericPhoto>();
        photos.add(photo);
        Intent intent = MediaDownloadService.createIntent(
                getActivity()
                , photos
                , false
        );
        getActivity().startService(intent);
    }
    
    private void shareOneLink(int position) {
        WebThumbnailAdapter adapter = (WebThumbnailAdapter) mGrid.getAdapter();
        GenericPhoto photo = adapter.getItem(position);
        // Shares the photo's link as plain text through the system chooser, with the photo's
        // toString as the subject.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, photo.getShareLinkUrl());
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, photo.toString());
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, null));
    }
    
    private void copyOneLink(int position) {
        WebThumbnailAdapter adapter = (WebThumbnailAdapter) mGrid.getAdapter();
        GenericPhoto photo = adapter.getItem(position);
        ClipboardManager clipman = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // This is the older android.text ClipboardManager, which takes plain text through setText.
        clipman.setText(photo.getShareLinkUrl());
        Toast.makeText(getActivity(), R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    private void emailOneImage(int position) {
        WebThumbnailAdapter adapter = (WebThumbnailAdapter) mGrid.getAdapter();
        GenericPhoto photo = adapter.getItem(position);
        mSelectedPhotos.clear();
        mSelectedPhotos.add(photo);
        // The fetch runs off the UI thread, and composing the email continues in
        // EnsureCacheTask.onPostExecute.
        new EnsureCacheTask().execute((Void) null);
    }

    private void composeEmailWithAttachment()
    {
        GenericPhoto photo = mSelectedPhotos.get(0);
        File cache = SettingsManager.getPhotoCachePath(
                photo.getPicasaId()
                , mPhotoSize
        );
        // The attachment is the cached file with .jpeg appended. An existing one from an earlier
        // email is reused; otherwise the cache file is renamed, so it no longer exists under its
        // plain name.
        File attachment = new File(cache.getAbsolutePath() + ".jpeg");
        Boolean success = attachment.exists() || cache.renameTo(attachment);
        // If the rename fails, the selection is cleared and a toast reports it.
        if (!success)
        {
            showCannotAttachToast();
        }
        else
        {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("plain/text");
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, photo.toString());
            intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(attachment));
            // Request code 405 routes the return to onActivityResult, which schedules deletion of
            // this .jpeg file.
            startActivityForResult(Intent.createChooser(intent, null), 405);
        }
    }

    /**
     * Takes the photo and size as arguments, so the deletion uses the values from when it was
     * scheduled even if mSelectedPhotos changes later.
     */
    private static void removeTempPhoto(GenericPhoto selectedPhoto, int photoSize)
    {
        // The Handler binds to the calling thread's looper, here the UI thread from
        // onActivityResult, and handleMessage deletes the .jpeg copy; any error is only logged.
        Handler handler = new Handler() {
            public void handleMessage(Message message) {
                try
                {
                    File cache = SettingsManager.getPhotoCachePath(
                            selectedPhoto.getPicasaId()
                            , photoSize
                    );
                    File attachment = new File(cache.getAbsolutePath() + ".jpeg");
                    attachment.delete();
                }
                catch (Exception e)
                {
                    Log.d(WebPhotoSelector.class.getName(), e.toString());
                }
            }
        };
        Message message = new Message();
        // delete the attachment after a delay
        handler.sendMessageDelayed(message, 10 * 1000);
    }
    
    private void showCannotAttachToast()
    {
        // Clearing the selection means a later onActivityResult with 405 finds nothing to delete.
        mSelectedPhotos.clear();
        Toast.makeText(getActivity(), R.string.attachment_failure, Toast.LENGTH_LONG).show();
    }

    private class EnsureCacheTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background work ends.
         */
        private boolean mHasFailed = false;
        private Toast mToast;
        
        protected void onPreExecute()
        {
            // A loading toast shows while the photo is fetched, and it is cancelled when the task
            // finishes.
            mToast = Toast.makeText(getActivity(), R.string.label_loading, Toast.LENGTH_SHORT);
            mToast.show();
        }
        
        protected Void doInBackground(Void... params) {
            try
            {
                // Any exception, including get(0) on an empty selection, marks the task as failed
                // and does not end the background thread.
                GenericPhoto photo = PublicPhotoSearch.this.mSelectedPhotos.get(0);
                WebPhotoProxy.getPhoto(
                        photo
                        , true
                        , PublicPhotoSearch.this.mPhotoSize
                );
            }
            catch (Exception e)
            {
                Log.e(WebPhotoSelector.class.getName(), e.toString());
                mHasFailed = true;
            }
            return null;
        }
        
        protected void onPostExecute(Void result) {
            // On success the email is composed from the fetched cache file; on failure the
            // selection is cleared and an attachment-failure toast shows.
            mToast.cancel();
            if (mHasFailed)
            {
                showCannotAttachToast();
            }
            else
            {
                composeEmailWithAttachment();
            }
        }
    }
}
