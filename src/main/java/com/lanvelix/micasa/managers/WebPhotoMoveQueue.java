/*
 * Shares one ProcessingQueue of WebPhotoMoveInfo entries across callers, created on first request
 * with empty pending and processed lists.
 */
package com.lanvelix.micasa.managers;

import com.lanvelix.micasa.models.WebPhotoMoveInfo;

import java.util.ArrayList;

public class WebPhotoMoveQueue extends ProcessingQueue<WebPhotoMoveInfo> {

	// ================================================================================
	// Singleton
	// ================================================================================

	private static WebPhotoMoveQueue mInstance;

	/**
	 * Private so that getInstance is the only way to obtain the queue.
	 */
	private WebPhotoMoveQueue() {
		setPendingItems(new ArrayList<WebPhotoMoveInfo>());
		setProcessedItems(new ArrayList<WebPhotoMoveInfo>());
	}

	public static WebPhotoMoveQueue getInstance() {
		if (mInstance == null) {
			mInstance = new WebPhotoMoveQueue();
		}
		return mInstance;
	}

}
