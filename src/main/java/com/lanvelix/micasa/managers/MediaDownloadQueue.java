/*
 * Shared queue of photo and video downloads. It adds byte-level progress for the item in flight.
 * Once a file is saved, it asks the Android media scanner to index the file and copies the
 * downloaded item's data onto the resulting MediaStore row. One byte counter serves whichever item
 * is current, so it is added to during a transfer and reset between files.
 */
package com.lanvelix.micasa.managers;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.lanvelix.micasa.db.LocalPhotoHelper;
import com.lanvelix.micasa.db.LocalVideoHelper;
import com.lanvelix.micasa.models.WebPhotoDownloadInfo;

import java.util.ArrayList;

public class MediaDownloadQueue extends ProcessingQueue<WebPhotoDownloadInfo> {

    private static MediaDownloadQueue mInstance = null;
    private long mTransferredBytes = 0;

    private MediaDownloadQueue() {
        super();
        setPendingItems(new ArrayList<WebPhotoDownloadInfo>());
        setProcessedItems(new ArrayList<WebPhotoDownloadInfo>());
    }

    public static MediaDownloadQueue getInstance() {
        if(mInstance == null) mInstance = new MediaDownloadQueue();
        return mInstance;
    }

    public synchronized void addTransferredBytes(long value) {
        mTransferredBytes += value;
    }

    public synchronized void resetTransferredBytes() {
        mTransferredBytes = 0;
    }

    /**
     * Adds the current item's fraction to the base share of finished items. With 2 of 6 processed
     * and 500 of 1000 bytes done, the result is 2/6 + 0.5/6 = 0.4167. The extra share is skipped
     * when the item, its photo or a positive file size is missing.
     */
    public synchronized float getProgress() {
        float progress = super.getProgress();

        int total = size();

        if (total > 0 ) {
            WebPhotoDownloadInfo curItem = getCurrentItem();

            if (curItem != null && curItem.getPhoto() != null) {
                long curItemSize = curItem.getPhoto().getFileSize();

                if(curItemSize > 0) {
                    progress += ((float)mTransferredBytes/curItemSize)/total;
                }
            }
        }

        return progress;
    }

    public void scanFile(final Context context, final WebPhotoDownloadInfo info) {
        MediaScannerConnection.scanFile(context, new String[]{info.getTargetPath().toString()}, null, new MediaScannerConnection.OnScanCompletedListener()
        {
            public void onScanCompleted(String path, Uri uri)
            {
                Log.d(getClass().getName(), String.format("Media scan completed, path: %s, uri: %s", path, uri));
				try {
                    // The last segment of the content URI is the MediaStore id. A null URI from a
                    // failed scan, or a segment that is not a number, throws and is only logged
                    // below.
                    long mediaStoreId = Long.parseLong(uri.getLastPathSegment());

                    boolean isVideo = uri.toString().contains("video");

                    if(isVideo) {
                        LocalVideoHelper.updateAfterDownload(context, mediaStoreId, info.getPhoto());
                    } else {
                        LocalPhotoHelper.updateAfterDownload(context, mediaStoreId, info.getPhoto());
                        LocalPhotoHelper.updateEmptyDates(context, mediaStoreId, info.getPhoto());
                    }

				} catch(Exception e) { 
					Log.e(getClass().getName(), e.toString());
				}
            }
        });
    }
}
