/*
 * Holds the single process-wide queue of WebPhoto items, built on ProcessingQueue and started with
 * empty pending and processed lists.
 */
package com.lanvelix.micasa.managers;

import com.lanvelix.micasa.models.WebPhoto;

import java.util.ArrayList;

public class WebPhotoCacheQueue extends ProcessingQueue<WebPhoto> {

	// ================================================================================
	// Singleton
	// ================================================================================

	private static WebPhotoCacheQueue mInstance;

	private WebPhotoCacheQueue() {
		setPendingItems(new ArrayList<WebPhoto>());
		setProcessedItems(new ArrayList<WebPhoto>());
	}

	/**
	 * Creates the instance on the first call and returns that same one on every later call.
	 */
	public static WebPhotoCacheQueue getInstance() {
		if (mInstance == null) {
			mInstance = new WebPhotoCacheQueue();
		}
		return mInstance;
	}

}
