/*
 * Shows the video upload queue as a list with the item being uploaded placed first, and a progress
 * indicator only while an upload is running. onCreate sets the title and calls refresh, which
 * reads the queue singleton and replaces the adapter only when the list or current item differs
 * from what was last shown.
 */
package com.lanvelix.micasa.ui;

import android.os.Bundle;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.VideoUploadQueue;
import com.lanvelix.micasa.models.LocalVideo;
import com.lanvelix.micasa.ui.adapters.VideoUploadQueueAdapter;
import com.lanvelix.micasa.ui.base.TransferQueueRenderer;

import java.util.ArrayList;

public class VideoUploadQueueRenderer extends TransferQueueRenderer {

    /**
     * Last rendered current item and list, kept so refresh can tell whether the adapter must be
     * replaced.
     */
    private LocalVideo mCurrentItem;
    private ArrayList<LocalVideo> mItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setTitle(R.string.video_upload_queue);
        refresh();
    }
    
    @Override
    protected void refresh() {
        VideoUploadQueue queue = VideoUploadQueue.getInstance();
        // Copied so that inserting the current item below does not change the queue's own list.
        ArrayList<LocalVideo> items = new ArrayList<LocalVideo>(queue.getItems());
        LocalVideo currentItem = queue.getCurrentItem();
        boolean showProgress = currentItem != null;
        showTransferProgress(showProgress);
        setTransferProgress(queue.getProgress());
        if (showProgress) {
            items.add(0, currentItem); 
        }
        // Compares references. The adapter is rebuilt only when the uploading item or the listed
        // items change, so progress-only refreshes keep the existing list.
        if (mCurrentItem != currentItem || !items.equals(mItems)) {
            VideoUploadQueueAdapter adapter = new VideoUploadQueueAdapter(this, items);
            setAdapter(adapter);
            mItems = items;
        }
        mCurrentItem = currentItem;
    }

    @Override
    protected void cancelAll() {
        VideoUploadQueue.getInstance().cancel();
    }
        
}
