/*
 * Lazily created single upload queue for videos, which starts with empty pending and processed
 * lists set in the base class.
 */
package com.lanvelix.micasa.managers;

import java.util.ArrayList;

public class VideoUploadQueue extends MediaUploadQueue {
	private static VideoUploadQueue mInstance;
	
    private VideoUploadQueue() {
    	setPendingItems(new ArrayList<>());
    	setProcessedItems(new ArrayList<>());
    }
    
    public static VideoUploadQueue getInstance() {
		if (mInstance == null)
			mInstance = new VideoUploadQueue();
		
    	return mInstance;
    }
}
