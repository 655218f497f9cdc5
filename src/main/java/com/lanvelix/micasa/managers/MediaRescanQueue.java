/*
 * Single shared queue of LocalMedia items awaiting a rescan, built lazily with empty lists. It
 * keeps the base behaviour, so an equal item can be queued twice.
 */
package com.lanvelix.micasa.managers;

import com.lanvelix.micasa.models.LocalMedia;

import java.util.ArrayList;

public class MediaRescanQueue extends ProcessingQueue<LocalMedia> {

    private static MediaRescanQueue mInstance = null;

    private MediaRescanQueue() {
        super();
        setPendingItems(new ArrayList<LocalMedia>());
        setProcessedItems(new ArrayList<LocalMedia>());
    }

    public static MediaRescanQueue getInstance() {
        if(mInstance == null) mInstance = new MediaRescanQueue();
        return mInstance;
    }
}
