/*
 * Keeps one shared ProcessingQueue of WebPhotoDeleteInfo entries; getInstance builds it lazily,
 * and the private constructor starts it with empty pending and processed lists.
 */
package com.lanvelix.micasa.managers;

import com.lanvelix.micasa.models.WebPhotoDeleteInfo;

import java.util.ArrayList;

public class WebPhotoDeleteQueue extends ProcessingQueue<WebPhotoDeleteInfo> {

	// ================================================================================
	// Singleton
	// ================================================================================

	private static WebPhotoDeleteQueue mInstance;

	private WebPhotoDeleteQueue() {
		setPendingItems(new ArrayList<WebPhotoDeleteInfo>());
		setProcessedItems(new ArrayList<WebPhotoDeleteInfo>());
	}

	/**
	 * Every call after the first returns the instance made by that first call.
	 */
	public static WebPhotoDeleteQueue getInstance() {
		if (mInstance == null) {
			mInstance = new WebPhotoDeleteQueue();
		}
		return mInstance;
	}

}
