/*
 * Base for a paged fragment that shows a list of web photos one per page and runs actions on the
 * photo at the pager's current position. The list is held in mItemList, replaced through
 * setItemList, and read by ItemAdapter to build each page. The photo size is read from settings in
 * onActivityCreated. getCurrentItem indexes the list with the pager position, and every action
 * starts from it. Move, delete and download push an info object onto a singleton queue and then
 * start the matching service. Image sharing renames the cached file to add an extension, and
 * onActivityResult renames it back.
 */
package com.lanvelix.micasa.ui.fragments.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.MediaDownloadQueue;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.managers.WebPhotoDeleteQueue;
import com.lanvelix.micasa.managers.WebPhotoMoveQueue;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.Size;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.models.WebPhoto;
import com.lanvelix.micasa.models.WebPhotoDeleteInfo;
import com.lanvelix.micasa.models.WebPhotoDownloadInfo;
import com.lanvelix.micasa.models.WebPhotoList;
import com.lanvelix.micasa.models.WebPhotoMoveInfo;
import com.lanvelix.micasa.net.PhotoListProxy;
import com.lanvelix.micasa.services.MediaDownloadService;
import com.lanvelix.micasa.services.WebPhotoDeleteService;
import com.lanvelix.micasa.services.WebPhotoMoveService;
import com.lanvelix.micasa.ui.activities.DialogContainer;
import com.lanvelix.micasa.ui.activities.ModalContainer;
import com.lanvelix.micasa.ui.activities.WebMapActivity;
import com.lanvelix.micasa.ui.activities.WebVideoPlayer;
import com.lanvelix.micasa.ui.activities.base.ActionBarActivity;
import com.lanvelix.micasa.ui.components.WebImageView;
import com.lanvelix.micasa.ui.components.ZoomableImageAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public abstract class WebImageBrowser extends BrowserFragment {

    /**
     * Null until setItemList is called. Its indices match pager positions, and ItemAdapter reads
     * it on every call.
     */
    private WebPhotoList mItemList;
    /**
     * Null until onActivityCreated has run.
     */
    private Size mPhotoSize;

    /**
     * Directory holding each photo's cached media, named by the photo's id.
     */
    protected abstract File getMediaCachePath();
    protected abstract File getMetaCacheFile();
    protected abstract void readCachePaths();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read once each time the activity is created, so a later settings change is not seen
        // until the fragment is recreated.
        mPhotoSize = SettingsManager.getPhotoSize( getActivity() );
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {

        super.onActivityResult( requestCode, resultCode, data );

        switch( requestCode ) {

            // Returning from image share: restore the cache file name
            case REQUEST_SEND:
                // Reverses the rename in shareImages. Both names are built from the current item:
                // the bare id and the id plus its first extension. The result of renameTo is
                // ignored, and any exception is only logged.
                try {
                    File mediaCacheFile = getMediaCacheFile( false );
                    File attachmentFile = getMediaCacheFile( true );
                    attachmentFile.renameTo( mediaCacheFile );
                }
                catch( Exception e )  {
                    Log.e( getClass().getName(), e.toString() );
                }
                break;
        }
    }

    /**
     * For example, with withExtension true, an id of "abc" and standard extensions starting with
     * "jpg", this gives "abc.jpg" under getMediaCachePath(); with false it gives "abc". Only the
     * first extension is ever used.
     */
    protected File getMediaCacheFile( WebPhoto photo, boolean withExtension ) {
        String fileName = photo.getPicasaId();
        if( withExtension ) {
            fileName += "." + photo.getStandardExtensions()[0];
        }
        return new File( getMediaCachePath(), fileName );
    }

    /**
     * Resolves the photo at the pager's current position and builds its cache file name.
     */
    protected File getMediaCacheFile( boolean withExtension ) {
        WebPhoto photo = getCurrentItem();
        return getMediaCacheFile( photo, withExtension );
    }

    protected Size getPhotoSize() {
        return mPhotoSize;
    }

    /**
     * Both LoadInfo arguments come from mPhotoSize, the second through getPhotoSize(), so a
     * subclass that overrides getPhotoSize changes only the second one.
     */
    protected PhotoListProxy.LoadInfo getLoadInfo() {
        return new PhotoListProxy.LoadInfo( mPhotoSize, getPhotoSize() );
    }


    protected WebPhotoList getItemList() {
        return mItemList;
    }

    /**
     * Stores the given list itself, not a copy. It then notifies the adapter so the pager recounts
     * its pages. Any exception from the notification is logged and swallowed.
     */
    protected void setItemList( WebPhotoList itemList ) {
        mItemList = itemList;

        try {
            if( getAdapter() != null ) {
                getAdapter().notifyDataSetChanged();
            }
        }
        catch( Exception e ) {
            Log.e( getClass().getName(), e.toString() );
        }
    }

    /**
     * Returns null when the list is null or empty; otherwise the pager position is taken to be
     * within the list.
     */
    protected WebPhoto getCurrentItem() {
        return mItemList != null && mItemList.size() > 0 ? mItemList.get( getPager().getCurrentItem() ) : null;
    }

    /**
     * Overwrites in place at the pager position and does nothing when there is no list or it is
     * empty.
     */
    protected void replaceCurrentItem( WebPhoto photo ) {
        if( mItemList != null && mItemList.size() > 0 ) {
            mItemList.set( getPager().getCurrentItem(), photo );
        }
    }

    @Override
    public void onPageSelected( int position ) {
        super.onPageSelected( position );
        try {
            // The size check skips positions past the end of the list. The caption uses the
            // description when it is non-empty and falls back to the title otherwise.
            if( getItemList() != null && getItemList().size() > position ) {
                WebPhoto photo = getItemList().get( position );
                if( photo.getDescription() != null && photo.getDescription().length() > 0 ) {
                    setCaption( photo.getDescription() );
                }
                else {
                    setCaption( photo.getTitle() );
                }
            }
        }
        catch( Exception e ) {
            Log.e( getClass().getName(),  e.toString() );
        }
    }

    /**
     * Pages read the outer fragment's list, so setItemList followed by notifyDataSetChanged is
     * enough to change what is shown.
     */
    public class ItemAdapter extends ZoomableImageAdapter {

        private final LayoutInflater mInflater;

        public ItemAdapter( Context context ) {
            mInflater = LayoutInflater.from( context );
        }

        @Override
        public int getCount() {
            // Zero pages while no list has been set.
            return getItemList() == null ? 0 : getItemList().size();
        }

        @SuppressLint("InflateParams")
        @Override
        public Object instantiateItem( View collection, int position ) {

            // Get view
            View view = mInflater.inflate( R.layout.view_webphoto, null );
            ((ViewPager) collection).addView( view, 0 );

            // The position is expected to be below getCount().
            final WebPhoto item = getItemList().get( position );

            WebImageView imageView =  (WebImageView) view.findViewById( R.id.image );
            // Loads into the bare, extensionless cache name, the same file that
            // getMediaCacheFile(false) returns for sharing and setting the wallpaper.
            WebPhoto.LoadInfo loadInfo = item.getPhotoLoadInfo( getPhotoSize() , new File( getMediaCachePath(), item.getPicasaId() ) );

            imageView.setProgressBar( view.findViewById( R.id.progressBar ) );
            imageView.load( loadInfo );

            imageView.setZoomable( true );

            // Show play button for videos
            View playButton = view.findViewById( R.id.play );
            // INVISIBLE rather than GONE keeps the button's layout space for non-video photos.
            playButton.setVisibility( !item.isVideo() ? View.INVISIBLE : View.VISIBLE );

            playButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    // The item captured for this page is played, not whatever the pager's current
                    // item is at click time.
                    launchVideoPlayer( item );
                }
            } );

            return view;
        }

    }

    /**
     * Does nothing when checkNetwork fails or there is no current photo. The album may be null and
     * is passed on as is. The request code equals the action id.
     */
    protected void edit( @Nullable WebAlbum album ) {

        if( !checkNetwork() ) {
            return;
        }

        WebPhoto photo = getCurrentItem();

        if( photo != null ) {
            Intent intent = new Intent( getActivity(), ModalContainer.class );
            intent.putExtra( "actionId", ActionBarActivity.ACTION_WEBPHOTO_INFO );
            intent.putExtra( "webPhoto", photo );
            intent.putExtra( "webAlbum", album );
            startActivityForResult( intent, ActionBarActivity.ACTION_WEBPHOTO_INFO );
        }
    }

    /**
     * The request code is the picker action id, so a result handler can tell this result apart
     * from others.
     */
    protected void selectMoveTarget() {
        Intent intent = new Intent( getActivity(), DialogContainer.class );
        intent.putExtra( "actionId", ActionBarActivity.ACTION_WEBALBUM_PICKER );
        intent.putExtra( DialogContainer.TITLE, getString( R.string.title_move_to ) );
        startActivityForResult( intent, ActionBarActivity.ACTION_WEBALBUM_PICKER );
    }

    protected void move( @Nullable String sourceAlbumId, String targetAlbumId ) {
        final WebPhoto photo = getCurrentItem();
        if( photo != null ) {
            // A null source falls back to the album id stored on the photo.
            String actualSourceAlbumId = sourceAlbumId == null ? photo.getAlbumId() : sourceAlbumId;
            WebPhotoMoveInfo info = new WebPhotoMoveInfo( photo, actualSourceAlbumId, targetAlbumId );
            // The item is queued before the service is started, and it leaves the list at once,
            // before the move has run.
            WebPhotoMoveQueue.getInstance().push( info );

            removeCurrentPhoto();

            Intent intent = new Intent( getActivity(), WebPhotoMoveService.class );
            getActivity().startService( intent );

            Toast.makeText( getActivity(), R.string.msg_web_photo_move_progress, Toast.LENGTH_SHORT ).show();
        }
    }

    protected void download( String albumName ) {
        WebPhoto photo = getCurrentItem();
        if( photo != null ) {
            WebPhotoDownloadInfo info = new WebPhotoDownloadInfo( photo, albumName );
            // Queued before MediaDownloadService is started with the DOWNLOAD_PHOTOS request type.
            MediaDownloadQueue.getInstance().push( info );

            Intent intent = new Intent( getActivity(), MediaDownloadService.class );
            // DOWNLOAD_PHOTOS is passed to the download service with the queued item.
            intent.putExtra( "requestType", MediaDownloadService.DOWNLOAD_PHOTOS );

            getActivity().startService( intent );

            Toast.makeText( getActivity(), R.string.msg_downloading, Toast.LENGTH_SHORT ).show();
        }
    }

    /**
     * Only the positive button calls delete(); the negative button and dismissing the dialog do
     * nothing.
     */
    protected void confirmDelete() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                switch( which ){
                    case DialogInterface.BUTTON_POSITIVE:
                        delete();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        builder.setTitle( R.string.prompt_title_confirm )
                .setMessage( R.string.prompt_msg_delete_photo )
                .setPositiveButton( android.R.string.yes, dialogClickListener )
                .setNegativeButton( android.R.string.no, dialogClickListener );
        builder.show();
    }

    protected void delete() {

        final PicasaAccount account = getAccount();
        // When impersonating, the account's user name is stored on the delete info; otherwise no
        // user id is set.
        final boolean isImpersonating = account.isImpersonating();
        final WebPhoto photo = getCurrentItem();

        if( photo != null ) {
            final WebPhotoDeleteQueue queue = WebPhotoDeleteQueue.getInstance();
            final WebPhotoDeleteInfo info = new WebPhotoDeleteInfo( photo );

            if( isImpersonating )
                info.setUserId( account.getUserName() );

            queue.push( info );

            // The photo leaves the list right after queueing, before the service has run.
            removeCurrentPhoto();

            final Intent intent = new Intent( getActivity(), WebPhotoDeleteService.class );
            getActivity().startService( intent );

            Toast.makeText( getActivity(), R.string.toast_launch_delete, Toast.LENGTH_SHORT ).show();
        }
    }

    /**
     * Records the adapter position as the item index, then removes the current photo and notifies
     * the adapter. It marks the activity result as RESULT_FIRST_USER, so the caller can tell the
     * list changed. An emptied list finishes the activity; otherwise the items are shown again.
     */
    protected void removeCurrentPhoto() {
        int position = getAdapter().getPosition();
        setItemIndex( position );

        getItemList().remove( getCurrentItem() );
        getAdapter().notifyDataSetChanged();

        // Set before any finish() below, so the result goes back with the finishing activity.
        getActivity().setResult( Activity.RESULT_FIRST_USER );

        if( getItemList().size() == 0 ) {
            getActivity().finish();
        }
        else {
            showItems();
        }
    }

    protected void promptShare() {
        // The dialog shows the options in this order, and the clicked index maps back to a string
        // id: 0 shares the URL and 1 shares the image.
        final int[] keys = new int[] { R.string.prompt_opt_share_mode_url, R.string.prompt_opt_share_mode_image };
        final CharSequence[] items = getCharSequences( keys );

        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        builder.setTitle( R.string.action_share );
        builder.setItems( items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                int key = keys[which];
                switch( key ) {
                    case R.string.prompt_opt_share_mode_url:
                        shareLinks();
                        break;

                    case R.string.prompt_opt_share_mode_image:
                        shareImages();
                        break;
                }
            }
        } );
        builder.setNegativeButton( android.R.string.cancel, null );
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Any exception, including one from a missing current item, is logged and shown to the user.
     */
    protected void shareLinks() {
        try {
            WebPhoto item = getCurrentItem();

            Intent intent = new Intent( Intent.ACTION_SEND );
            intent.putExtra( Intent.EXTRA_TEXT, item.getShareableUrl() );
            intent.putExtra( Intent.EXTRA_SUBJECT, item.getTitle() );
            intent.setType( "text/plain" );

            startActivity( Intent.createChooser( intent, null ) );
        }
        catch( Exception e ) {
            Log.e( getClass().getName(), e.toString() );
            showException( e );
        }
    }

    protected void shareImages() {

        WebPhoto item = getCurrentItem();
        if( item == null ) {
            return;
        }

        File originalFile = getMediaCacheFile( false );
        File attachmentFile = getMediaCacheFile( true );

        // Gives the shared file a type extension, for example "abc" becomes "abc.jpg". The MIME
        // type is always image/jpeg whatever the extension. The REQUEST_SEND result triggers the
        // rename back.
        originalFile.renameTo( attachmentFile );

        final Intent emailIntent = new Intent( android.content.Intent.ACTION_SEND );
        emailIntent.putExtra( Intent.EXTRA_SUBJECT, item.getTitle() );
        emailIntent.setType( "image/jpeg" );

        Uri uri = Uri.fromFile( attachmentFile );

        emailIntent.putExtra( Intent.EXTRA_STREAM, uri );
        startActivityForResult( emailIntent, REQUEST_SEND );
    }

    protected void copyLink() {
        WebPhoto item = getCurrentItem();

        if( item != null ) {
            // Uses the android.text clipboard manager and copies the shareable URL as plain text.
            ClipboardManager clipman = (ClipboardManager) getActivity().getSystemService( Context.CLIPBOARD_SERVICE );
            clipman.setText( item.getShareableUrl() );
            Toast.makeText( getActivity(), R.string.toast_copied_to_clipboard, Toast.LENGTH_SHORT ).show();
        }
    }

    /**
     * Shows no dialog when there is no current photo. Confirming starts SetWallpaperTask.
     */
    protected void confirmSetAsWallpaper() {

        WebPhoto photo = getCurrentItem();
        if( photo == null ) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        builder.setTitle( R.string.title_confirm );
        builder.setMessage( R.string.confirm_set_wallpaper );

        builder.setPositiveButton( android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialogInterface, int i ) {
                new SetWallpaperTask().execute();
            }
        } );

        builder.setNegativeButton( android.R.string.no, null );
        builder.show();
    }

    /**
     * Reads the current item's extensionless cache file in the background and passes it to
     * WallpaperManager. The current item is looked up when the task runs, not when the dialog was
     * confirmed.
     */
    private class SetWallpaperTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set on the background thread if anything throws and read in onPostExecute on the UI
         * thread.
         */
        private boolean mFailed = false;

        @Override
        protected void onPreExecute() {
            Toast.makeText( getActivity(), R.string.toast_setting_wallpaper, Toast.LENGTH_SHORT ).show();
        }

        @Override
        protected Void doInBackground( Void... params ) {
            try {
                InputStream inputStream = null;
                File cacheFile = getMediaCacheFile( false );
                inputStream = new FileInputStream( cacheFile );

                try {
                    WallpaperManager wm = WallpaperManager.getInstance( getActivity() );
                    wm.setStream( inputStream );
                }
                finally {
                    // Closes the stream whether or not setStream throws; an exception still
                    // reaches the outer catch and marks the task failed.
                    inputStream.close();
                }
            }
            catch( Exception e ) {
                Log.e( getClass().getName(), e.toString() );
                mFailed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute( Void aVoid ) {
            // The fragment may have been detached while the task ran, and getActivity would then
            // be null. A failure shows no "done".
            if( isAdded() && !mFailed ) {
                Toast.makeText( getActivity(), R.string.toast_done, Toast.LENGTH_SHORT ).show();
            }
        }
    }

    protected void launchVideoPlayer( WebPhoto photo ) {
        final Intent intent = new Intent( getActivity(), WebVideoPlayer.class );
        // The photo travels to the player in the "photo" extra.
        intent.putExtra( "photo", photo );
        startActivity( intent );
    }

    /**
     * Does nothing without a current photo. A null album is passed through unchanged.
     */
    protected void showMap( @Nullable WebAlbum album ) {
        WebPhoto photo = getCurrentItem();
        if( photo != null ) {
            Intent intent = new Intent( getActivity(), WebMapActivity.class );
            intent.putExtra( "webAlbum", album );
            intent.putExtra( "webPhoto", photo );
            startActivity( intent );
        }
    }

}
