/*
 * Shows the offline cache queue as a list with a progress bar. onCreate resolves the thumbnail
 * size and the current account's media cache directory, then calls refresh. refresh copies the
 * queue's pending photos, puts the photo in progress first, updates the progress bar, and builds a
 * new adapter only when that snapshot differs from the previous one. Each row loads its thumbnail
 * through a file in the cache directory named by the photo's Picasa id. cancelAll hands cancelling
 * to the shared queue.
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
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.managers.WebPhotoCacheQueue;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.Size;
import com.lanvelix.micasa.models.WebPhoto;
import com.lanvelix.micasa.ui.activities.base.TransferQueueRenderer;
import com.lanvelix.micasa.ui.components.WebImageView;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the photos waiting for the offline cache, with the photo in progress at the top.
 */
public class WebPhotoCacheRenderer extends TransferQueueRenderer {

    /**
     * The item in progress and the full row list from the last refresh. The next refresh compares
     * against them to decide whether the adapter must be rebuilt.
     */
    private WebPhoto mCurrentItem;
    private ArrayList<WebPhoto> mItems;
    private Size mThumbnailSize;
    private File mMediaCachePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.web_photo_cache_queue);

        PicasaAccount account = SettingsManager.getCurrentAccount(this);
        mThumbnailSize = SettingsManager.getThumbnailSize(this);
        // The cache service writes the thumbnails here, so rows show what is already cached.
        mMediaCachePath = SettingsManager.getMediaCachePath(this, account, true, mThumbnailSize);
        // Rows build file paths inside this directory, so it is created first. The result of
        // mkdirs is not checked.
        mMediaCachePath.mkdirs();

        refresh();
    }

    @Override
    protected void refresh() {
        WebPhotoCacheQueue queue = WebPhotoCacheQueue.getInstance();

        // Copied into a new list, so inserting the current item at index 0 does not change the
        // list the queue returned.
        ArrayList<WebPhoto> items = new ArrayList<WebPhoto>(queue.getPendingItems());
        WebPhoto currentItem = queue.getCurrentItem();

        showTransferProgress(currentItem != null);
        // The percentage is set even when the bar has just been hidden.
        setTransferProgress(queue.getProgressPercent());

        if (currentItem != null) {
            items.add(0, currentItem);
        }

        // Rebuild the list only when the item in progress or the queued items change
        if (mCurrentItem != currentItem || !items.equals(mItems)) {
            // The current item is compared by reference and the lists element by element. On the
            // first call mItems is null, so equals is false and an adapter is always built.
            setAdapter(new ItemAdapter(this, items));
        }

        mCurrentItem = currentItem;
        // Each refresh makes a new list, so the list an adapter holds is not changed afterwards.
        mItems = items;
    }

    @Override
    protected void cancelAll() {
        WebPhotoCacheQueue.getInstance().cancel();
    }

    private class ItemAdapter extends BaseAdapter {

        private ArrayList<WebPhoto> mItems;
        private final LayoutInflater mInflater;

        public ItemAdapter(Context context, ArrayList<WebPhoto> items) {
            mItems = items;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mItems.size();
        }

        public WebPhoto getItem(int position) {
            return mItems.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View view, ViewGroup root) {
            WebPhoto item = getItem(position);

            if (view == null) {
                // Inflates a new row only when no recycled view is offered; otherwise the row is
                // refilled in place.
                view = mInflater.inflate(R.layout.view_download_queue_item, null);
            }

            WebImageView thumbnail = (WebImageView) view.findViewById(R.id.image);
            TextView label = (TextView) view.findViewById(R.id.title);

            thumbnail.load(item.getThumbnailLoadInfo(mThumbnailSize, new File(mMediaCachePath, item.getPicasaId())));
            label.setText(item.getTitle());

            return view;
        }
    }
}
