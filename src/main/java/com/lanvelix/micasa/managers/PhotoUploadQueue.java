/*
 * Single shared queue of photo uploads with its own empty lists. Duplicate checking is on, so
 * pushing one item equal to a pending one replaces that item instead of queueing it twice.
 */
package com.lanvelix.micasa.managers;

import com.lanvelix.micasa.models.LocalMediaUploadInfo;

import java.util.ArrayList;

public class PhotoUploadQueue extends MediaUploadQueue {

    private static PhotoUploadQueue mInstance = null;

    private PhotoUploadQueue() {
        super();

        setPendingItems(new ArrayList<LocalMediaUploadInfo>());
        setProcessedItems(new ArrayList<LocalMediaUploadInfo>());
    }

    public static PhotoUploadQueue getInstance() {
        if(mInstance == null) mInstance = new PhotoUploadQueue();
        return mInstance;
    }

    protected boolean preventDuplicates() { return true; }
}
