/*
 * Base for upload queues. It adds byte-level progress for the current file and a media scan of the
 * uploaded source file, whose result is only logged. It creates no lists itself, so a subclass
 * must call setPendingItems and setProcessedItems before anything is pushed.
 */
package com.lanvelix.micasa.managers;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.lanvelix.micasa.models.LocalMediaUploadInfo;

public abstract class MediaUploadQueue extends ProcessingQueue<LocalMediaUploadInfo> {

    private long mTransferredBytes = 0;

    public synchronized void addTransferredBytes(long value) {
        mTransferredBytes += value;
    }

    public synchronized void resetTransferredBytes() {
        mTransferredBytes = 0;
    }

    /**
     * Uses the same arithmetic as downloads, but the size comes from the upload info itself: 1 of
     * 4 done with 250 of 1000 bytes sent gives 0.25 + 0.0625 = 0.3125.
     */
    public synchronized float getProgress() {
        float progress = super.getProgress();

        int total = size();

        if (total > 0 ) {
            LocalMediaUploadInfo curItem = getCurrentItem();

            if (curItem != null) {
                long curItemSize = curItem.getFileSize();

                if(curItemSize > 0) {
                    progress += ((float)mTransferredBytes/curItemSize)/total;
                }
            }
        }

        return progress;
    }

    public void scanFile(final Context context, LocalMediaUploadInfo info) {
        MediaScannerConnection.scanFile(context, new String[]{info.getSourceFile().toString()}, null, new MediaScannerConnection.OnScanCompletedListener()
        {
            public void onScanCompleted(String path, Uri uri)
            {
                Log.d(getClass().getName(), String.format("Media scan completed, path: %s, uri: %s", path, uri));
            }
        });
    }
}
