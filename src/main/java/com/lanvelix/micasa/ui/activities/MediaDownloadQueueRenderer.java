/*
 * Shows the media download queue. Each refresh reads the MediaDownloadQueue singleton, puts the
 * item in progress ahead of the pending items and updates the progress display. It swaps in a new
 * ItemAdapter only when that list has changed. onCreate resolves the thumbnail size and the
 * account's media cache directory before the first refresh, because ItemAdapter loads each
 * thumbnail from a file in that directory.
 */
package com.lanvelix.micasa.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.MediaDownloadQueue;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.Size;
import com.lanvelix.micasa.models.WebPhotoDownloadInfo;
import com.lanvelix.micasa.ui.activities.base.TransferQueueRenderer;
import com.lanvelix.micasa.ui.components.WebImageView;

import java.io.File;
import java.util.ArrayList;

public class MediaDownloadQueueRenderer extends TransferQueueRenderer {

    private WebPhotoDownloadInfo mCurrentItem;
    private ArrayList<WebPhotoDownloadInfo> mItems;
    private Size mThumbnailSize;
    private File mMediaCachePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.download_queue);

        PicasaAccount account = SettingsManager.getCurrentAccount(this);
        mThumbnailSize = SettingsManager.getThumbnailSize(this);
        mMediaCachePath = SettingsManager.getMediaCachePath(this, account, true, mThumbnailSize);
        mMediaCachePath.mkdirs();

        refresh();
    }

    @Override
    protected void refresh() {
        MediaDownloadQueue queue = MediaDownloadQueue.getInstance();

        // Copies the pending items, so inserting the current item below never changes the queue's
        // own list.
        ArrayList<WebPhotoDownloadInfo> items = new ArrayList<WebPhotoDownloadInfo>(queue.getPendingItems());

        WebPhotoDownloadInfo currentItem = queue.getCurrentItem();

        boolean hasCurrentItem = currentItem != null ? true : false;

        showTransferProgress(hasCurrentItem);

        setTransferProgress(queue.getProgressPercent());

        if (hasCurrentItem) {
            items.add(0, currentItem);
        }

        // Rebuild the list only when the item in progress or the queued items change
        if (mCurrentItem != currentItem || !items.equals(mItems)) {
            // The current item is compared by reference and the list by element equals; on the
            // first call mItems is null, so an adapter is always built.
            setAdapter(new ItemAdapter(this, items));
        }

        // Kept for the next comparison; the adapter just built holds this same list instance.
        mCurrentItem = currentItem;
        mItems = items;
    }

    @Override
    protected void cancelAll() {
        MediaDownloadQueue.getInstance().cancel();
    }

    /**
     * Adapter over one snapshot of the queue; a changed queue gets a new adapter rather than an
     * update to this one.
     */
    private class ItemAdapter extends BaseAdapter {

        private ArrayList<WebPhotoDownloadInfo> mItems;
        private final LayoutInflater mInflater;

        public ItemAdapter(Context context, ArrayList<WebPhotoDownloadInfo> items) {
            mItems = items;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mItems == null ? 0 : mItems.size();
        }

        public WebPhotoDownloadInfo getItem(int position) {
            return mItems == null ? null : mItems.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View view, ViewGroup root) {
            WebPhotoDownloadInfo item = getItem(position);

            if (view == null) {
                view = mInflater.inflate(R.layout.view_download_queue_item, null);
            }

            WebImageView thumbnail = (WebImageView)view.findViewById(R.id.image);
            TextView label = (TextView)view.findViewById(R.id.title);

            // Each thumbnail's cache file is named by the photo's Picasa id inside the directory
            // chosen in onCreate.
            File mediaCacheFile = new File(mMediaCachePath, item.getPhoto().getPicasaId());
            thumbnail.load(item.getPhoto().getThumbnailLoadInfo(mThumbnailSize, mediaCacheFile));

            label.setText(item.getPhoto().getTitle());

            return view;
        }

    }
}
