/*
 * Base fragment behaviour for a grid of web photos that acts on the current selection: delete,
 * download, move, copy or share links, and share the image files themselves. Delete, download and
 * move each turn every selected photo into an info object, push it onto a singleton queue, and
 * only then start the matching service, so the service finds the work already queued. Image
 * sharing runs ShareImageTask, which fetches each photo into a media cache directory and renames
 * it to a .jpg name. It records both names in two fields shared with onActivityResult, which
 * renames them back once the send activity returns. ItemAdapter draws the square thumbnails and
 * each cell's selection marker.
 */
package com.lanvelix.micasa.ui.fragments.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v7.view.ActionMode;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.MediaDownloadQueue;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.managers.WebPhotoDeleteQueue;
import com.lanvelix.micasa.managers.WebPhotoMoveQueue;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.Size;
import com.lanvelix.micasa.models.WebPhoto;
import com.lanvelix.micasa.models.WebPhotoDeleteInfo;
import com.lanvelix.micasa.models.WebPhotoDownloadInfo;
import com.lanvelix.micasa.models.WebPhotoMoveInfo;
import com.lanvelix.micasa.services.MediaDownloadService;
import com.lanvelix.micasa.services.WebPhotoDeleteService;
import com.lanvelix.micasa.services.WebPhotoMoveService;
import com.lanvelix.micasa.tasks.WebImageLoadTask;
import com.lanvelix.micasa.ui.activities.DialogContainer;
import com.lanvelix.micasa.ui.activities.base.ActionBarActivity;
import com.lanvelix.micasa.ui.components.WebImageView;
import com.lanvelix.micasa.ui.interfaces.TaskCompleteListener;

import java.io.File;
import java.util.ArrayList;

public abstract class WebPhotoGridRenderer extends WebGridSelector {

    /**
     * Progress dialog owned by ShareImageTask but held by the fragment, so onDestroy can dismiss
     * it and a new task can dismiss one left by an earlier task.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Paired by index with mAttachmentPaths: entry i is the name a fetched image had in the cache,
     * and entry i of mAttachmentPaths is the .jpg name it was given for sending.
     */
    private ArrayList<File> mCachePaths;
    private ArrayList<File> mAttachmentPaths;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception from dismissing is only logged, so destruction carries on.
        try {
            if (mProgressDialog != null) { mProgressDialog.dismiss(); }
        } catch (Exception ex) {
            Log.e(getClass().getName(), ex.toString());
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // The super call runs first, so other request codes, such as the album picker started by
        // selectMoveTarget, still reach the base class.
        super.onActivityResult(requestCode, resultCode, data);

        // restore the shared attachments to their cache names
        if (requestCode == REQUEST_SEND_MULTIPLE
                && mCachePaths != null && mAttachmentPaths != null) {
            // resultCode is not checked, so the cache names come back whether or not the sending
            // app finished. For example, "abc.jpg" is renamed back to "abc".
            for (int i = 0; i < mAttachmentPaths.size() ; i++) {
                mAttachmentPaths.get(i).renameTo(mCachePaths.get(i));
            }
        }
    }

    /**
     * Only the positive button acts; a negative click falls through the switch, so the action mode
     * stays open with the selection intact.
     */
    protected void confirmDelete(final ActionMode mode) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes button clicked
                        delete();
                        mode.finish();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The count is read when the dialog is built, so with 3 photos selected the format string
        // receives 3.
        String msg = String.format(getString(R.string.prompt_msg_delete_photos),
                getSelectedItems().size());

        builder.setTitle(R.string.prompt_title_confirm)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, dialogClickListener)
                .setNegativeButton(android.R.string.no, dialogClickListener);

        builder.show();
    }

    protected void delete() {

        PicasaAccount account = getAccount();
        // Read once before the loop, so every queued item gets the same treatment.
        boolean isImpersonating = account.isImpersonating();

        // enqueue selected items
        WebPhotoDeleteQueue queue = WebPhotoDeleteQueue.getInstance();
        ArrayList<WebPhoto> items = (ArrayList<WebPhoto>)getSelectedItems();
        for(WebPhoto item : items) {
            WebPhotoDeleteInfo info = new WebPhotoDeleteInfo(item);
            // The account's user name is set as the user id only when impersonating; otherwise the
            // info keeps whatever WebPhotoDeleteInfo sets by default.
            if (isImpersonating) {
                info.setUserId(account.getUserName());
            }
            queue.push(info);
        }

        // The photos leave the grid at once, before the service has run.
        removeSelected();

        // start the delete service
        Intent intent = new Intent(getActivity(), WebPhotoDeleteService.class);
        getActivity().startService(intent);

        Toast.makeText(getActivity(), R.string.toast_launch_delete, Toast.LENGTH_SHORT).show();
    }

    protected void copyLinks(ActionMode actionMode) {
        try {
            ArrayList<WebPhoto> items = (ArrayList<WebPhoto>)getSelectedItems();
            StringBuilder links = new StringBuilder();
            // Gives one URL per line. A failing getShareableUrl still yields a line because the
            // newline is appended outside the inner try; three items where the second fails give
            // "url1", an empty line, "url3", then a final newline.
            for (WebPhoto item : items) {
                try {
                    links.append(item.getShareableUrl());
                } catch (Exception ex) {
                    Log.e(getClass().getName(), ex.toString());
                }
                links.append("\n");
            }

            ClipboardManager clipman = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            clipman.setText(links.toString());

            Toast.makeText(getActivity(), R.string.toast_copied_to_clipboard, Toast.LENGTH_SHORT).show();

            actionMode.finish();
        } catch (Exception ex) {
            // On any outer failure the action mode is not finished, so the selection stays for a
            // retry.
            Log.e(getClass().getName(), ex.toString());
            showException(ex);
        }
    }

    /**
     * albumName may be null; it is passed unchanged to each WebPhotoDownloadInfo when the user
     * confirms.
     */
    protected void confirmDownload(final ActionMode mode, @Nullable final String albumName) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes button clicked
                        download(albumName);
                        mode.finish();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String msg = String.format(getString(R.string.prompt_msg_download_photos),
                getSelectedItems().size());

        builder.setTitle(R.string.prompt_title_confirm)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, dialogClickListener)
                .setNegativeButton(android.R.string.no, dialogClickListener);

        builder.show();
    }

    private void download(@Nullable String albumName) {
        ArrayList<WebPhoto> items = (ArrayList<WebPhoto>)getSelectedItems();
        for (WebPhoto item : items) {
            WebPhotoDownloadInfo info = new WebPhotoDownloadInfo(item, albumName);
            MediaDownloadQueue.getInstance().push(info);
        }

        Intent intent = new Intent(getActivity(), MediaDownloadService.class);
        // The requestType extra tells MediaDownloadService that photos, rather than some other
        // kind of media, are queued.
        intent.putExtra("requestType", MediaDownloadService.DOWNLOAD_PHOTOS);
        getActivity().startService(intent);

        // download does not finish the action mode itself; confirmDownload does that after calling
        // it.
        Toast.makeText(getActivity(), R.string.msg_downloading, Toast.LENGTH_SHORT).show();
    }

    protected void selectMoveTarget() {
        Intent intent = new Intent(getActivity(), DialogContainer.class);
        intent.putExtra("actionId", ActionBarActivity.ACTION_WEBALBUM_PICKER);
        intent.putExtra(DialogContainer.TITLE, getString(R.string.title_move_to));

        // The picker action id doubles as the request code, so the album choice comes back under
        // ACTION_WEBALBUM_PICKER.
        startActivityForResult(intent, ActionBarActivity.ACTION_WEBALBUM_PICKER);
    }

    /**
     * A null sourceAlbumId means each photo's own album id is used as its source, so photos from
     * several albums can be moved in one call.
     */
    protected void move(@Nullable String sourceAlbumId, String targetAlbumId, boolean removeSelected) {
        ArrayList<WebPhoto> items = (ArrayList<WebPhoto>)getSelectedItems();
        for (WebPhoto item : items) {
            WebPhotoMoveInfo info = new WebPhotoMoveInfo(item,
                    sourceAlbumId != null ? sourceAlbumId : item.getAlbumId(),
                    targetAlbumId);

            WebPhotoMoveQueue.getInstance().push(info);
        }

        // With removeSelected false the photos stay visible, and only the selection is cleared and
        // the mode change reported.
        if (removeSelected) {
            removeSelected();
        } else {
            clearSelection();
            onSelectionModeChanged();
        }

        Intent intent = new Intent(getActivity(), WebPhotoMoveService.class);
        getActivity().startService(intent);

        Toast.makeText(getActivity(), R.string.msg_web_photo_move_progress, Toast.LENGTH_SHORT)
                .show();
    }

    protected void promptShare(final ActionMode actionMode, final String title) {
        // The order of keys fixes the order of the labels, and the click handler switches on
        // keys[which] rather than on which, so reordering this array is enough to reorder the
        // options.
        final int[] keys = new int[] {
                R.string.prompt_opt_share_mode_url,
                R.string.prompt_opt_share_mode_image
        };

        CharSequence[] labels = getCharSequences(keys);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.action_share);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (keys[which]) {
                    case R.string.prompt_opt_share_mode_image:
                        shareImages(actionMode, title);
                        break;

                    case R.string.prompt_opt_share_mode_url:
                        shareLinks(actionMode, title);
                        break;
                }
            }
        };

        builder.setItems(labels, listener);
        // A null listener means cancel simply closes the dialog and leaves the action mode open.
        builder.setNegativeButton(android.R.string.cancel, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    protected void shareLinks(final ActionMode actionMode, final String title) {
        try {
            ArrayList<WebPhoto> items = (ArrayList<WebPhoto>)getSelectedItems();
            StringBuilder links = new StringBuilder();
            // The subject starts as the given title; if that is null it becomes the title of the
            // first item whose getTitle returns non-null, or stays null.
            String subject = title;
            for (WebPhoto item : items) {
                try {
                    links.append(item.getShareableUrl());
                } catch (Exception ex) {
                    Log.e(getClass().getName(), ex.toString());
                }

                if (subject == null) {
                    subject = item.getTitle();
                }
                links.append("\n");
            }

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_TEXT, links.toString());
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.setType("text/plain");
            // The chooser is given a null title, so the system default chooser title is shown.
            startActivity(Intent.createChooser(emailIntent, null));

            actionMode.finish();
        } catch (Exception ex) {
            Log.e(getClass().getName(), ex.toString());
            showException(ex);
        }
    }

    protected void shareImages(final ActionMode actionMode, final String title) {
        // Nothing starts unless checkNetwork returns true; the action mode then finishes only on a
        // successful share, so a cancel or an error keeps the selection.
        if (checkNetwork()) {
            new ShareImageTask(title, new TaskCompleteListener() {
                @Override
                public void onComplete(boolean success) {
                    if (actionMode != null && success) {
                        actionMode.finish();
                    }
                }
            }).execute();
        }
    }

    private class ShareImageTask extends WebImageLoadTask {
        /**
         * A field initializer runs before the constructor body, so the selection is captured when
         * the task is created, not when it runs.
         */
        ArrayList<WebPhoto> mItems = (ArrayList<WebPhoto>)getSelectedItems();
        /**
         * Set by the progress dialog's cancel listener and checked before each photo, so a fetch
         * already under way finishes before the loop stops.
         */
        private boolean mIsCancelled = false;
        private Exception mException;
        private String mSubject;
        private TaskCompleteListener mTaskCompleteListener;

        public ShareImageTask(String subject, TaskCompleteListener taskCompleteListener) {
            mSubject = subject;
            mTaskCompleteListener = taskCompleteListener;
            // Replacing the shared lists here drops any pairs left from an earlier share before
            // this task records its own.
            mCachePaths = new ArrayList<>();
            mAttachmentPaths = new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
            // Dismisses a dialog left by an earlier task before the new one replaces the field.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }

            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setCancelable(true);
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            // The bar is determinate with one step per photo: with 4 photos, publishProgress moves
            // it through 1, 2, 3, 4.
            mProgressDialog.setMax(mItems.size());
            mProgressDialog.setProgress(0);

            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mIsCancelled = true;
                }
            });

            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The null check matters because onPostExecute clears the field after dismissing.
            if (mProgressDialog != null) { mProgressDialog.setProgress(values[0]); }
        }

        @Override
        protected Bitmap doInBackground(WebPhoto.LoadInfo... params) {
            try {
                Size photoSize = SettingsManager.getPhotoSize(getActivity());

                // note: this will ensure the directory exists
                File attachmentDir = ensurePathExists(SettingsManager.getMediaCachePath(
                        getActivity(), getAccount(), true, photoSize));

                int i = 0;
                for (WebPhoto item : mItems) {
                    if (mIsCancelled) { return null; }

                    // The cache file is named by the photo's id with no extension, as ItemAdapter
                    // names thumbnail files. Id "abc" is fetched to "abc" and renamed to
                    // "abc.jpg".
                    File cachePath = new File(attachmentDir, item.getPicasaId());
                    File attachmentPath = new File(attachmentDir, item.getPicasaId() + ".jpg");
                    WebPhoto.LoadInfo info = item.getPhotoLoadInfo(photoSize, cachePath);

                    try {
                        getImage(info);

                        // If getImage leaves no file, the photo is skipped, but progress still
                        // advances for it.
                        if (cachePath.exists()) {
                            cachePath.renameTo(attachmentPath);

                            // The pair is recorded whatever renameTo returns, keeping the two
                            // lists the same length and aligned by index.
                            mCachePaths.add(cachePath);
                            mAttachmentPaths.add(attachmentPath);

                            if (mSubject == null) {
                                mSubject = item.getTitle();
                            }
                        }
                    } catch (Exception ex) {
                        Log.e(getClass().getName(), ex.toString());
                    }

                    // Counts attempted photos, failures included, so the bar reaches its maximum
                    // unless cancelled or stopped by an outer error.
                    publishProgress(++i);
                }
            } catch (Exception ex) {
                Log.e(getClass().getName(), ex.toString());
                // An outer failure, such as resolving the photo size or the cache directory, ends
                // the loop and is kept for onPostExecute on the UI thread.
                mException = ex;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            // An error is checked first: it is reported and nothing is sent, even if the user had
            // also cancelled.
            if (mException != null) {
                showException(mException);
            } else if (mIsCancelled) {
                // Nothing is shared, so the files taken for it get their cache names back.
                for (int i = 0; i < mAttachmentPaths.size(); i++) {
                    mAttachmentPaths.get(i).renameTo(mCachePaths.get(i));
                }
            } else {
                try {
                    // Each attachment is sent as a file URI under ACTION_SEND_MULTIPLE, with the
                    // subject worked out in doInBackground.
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mSubject);
                    emailIntent.setType("image/jpeg");

                    ArrayList<android.net.Uri> uris = new ArrayList<>();

                    for (File attachmentpath : mAttachmentPaths) {
                        uris.add(android.net.Uri.fromFile(attachmentpath));
                    }

                    emailIntent.putExtra(Intent.EXTRA_STREAM, uris);
                    // Started for a result so that onActivityResult can rename the attachments
                    // back once the receiving app returns; this happens even when no photo was
                    // fetched and the list is empty.
                    startActivityForResult(emailIntent, REQUEST_SEND_MULTIPLE);
                } catch (Exception ex) {
                    Log.e(getClass().getName(), ex.toString());
                    // A failure to start the send activity is stored, so the listener below
                    // reports failure.
                    mException = ex;
                }
            }

            if (mTaskCompleteListener != null) {
                // Success needs both no stored exception and no cancel, so shareImages finishes
                // the action mode only when the send activity was actually started.
                mTaskCompleteListener.onComplete(mException == null && !mIsCancelled);
            }
        }
    }

    /**
     * Reads getItemList() on every call instead of keeping a copy, so the grid follows whatever
     * list the fragment holds at that moment.
     */
    public class ItemAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;

        public ItemAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return getItemList() == null ? 0 : getItemList().size();
        }

        public WebPhoto getItem(int i) {
            // An index at or past the end gives null, which getView treats as an empty cell.
            return i >= getCount() ? null : (WebPhoto) getItemList().get(i);
        }

        public long getItemId(int i) {
            WebPhoto item = getItem(i);
            // The id is the hash of the photo's id, falling back to the position when the item or
            // its id is null; this lets hasStableIds return true.
            return (item == null || item.getPicasaId() == null) ?
                    i : item.getPicasaId().hashCode();
        }

        public boolean hasStableIds() {
            return true;
        }

        public View getView(int i, View view, ViewGroup viewGroup) {
            // Only newly inflated cells are sized, as a square of getColumnSize() on each side;
            // recycled views keep the size they were given when created.
            if (view == null) {
                view = mInflater.inflate(R.layout.view_web_thumbnail, viewGroup, false);

                int columnSize = getColumnSize();
                view.setLayoutParams(new AbsListView.LayoutParams(columnSize, columnSize));
            }

            WebImageView imageView = (WebImageView)view.findViewById(R.id.image);
            WebPhoto item = getItem(i);
            // A missing item clears the image, so a recycled cell does not keep showing an earlier
            // photo.
            if (item == null) {
                imageView.setImageDrawable(null);
            } else {

                // The thumbnail is cached under the photo's id in getMediaCachePath(), the same
                // naming ShareImageTask uses in its own directory.
                WebPhoto.LoadInfo info = item.getThumbnailLoadInfo(
                        getThumbnailSize(), new File(getMediaCachePath(), item.getPicasaId()));

                imageView.load(info);
            }

            final boolean isSelected = isSelected(i);
            final View selectionMarker = view.findViewById(R.id.selection);

            // INVISIBLE rather than GONE keeps the marker's layout space, so selecting a cell does
            // not shift its contents.
            selectionMarker.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);

            return view;
        }
    }
}
