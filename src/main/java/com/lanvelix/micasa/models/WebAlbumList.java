/*
 * Album list that also carries its own ETag and a Quota object, which starts with zero limit and
 * zero use.
 */
package com.lanvelix.micasa.models;

import java.util.ArrayList;

public class WebAlbumList extends ArrayList<WebAlbum> {

	// ================================================================================
	// Constants
	// ================================================================================

	private static final long serialVersionUID = 5125938624636707640L;

	// ================================================================================
	// Member variables
	// ================================================================================

	private String mETag;
	/**
	 * Created with the list and returned by reference, so callers update it in place.
	 */
	private Quota mQuota = new Quota();

	// ================================================================================
	// Properties
	// ================================================================================

	public String getETag() {
		return mETag;
	}

	public void setETag(String value) {
		mETag = value;
	}

	/**
	 * Returns an empty list with the same ETag but none of the albums and a fresh Quota rather
	 * than this list's.
	 */
	public WebAlbumList getShallowCopy() {
		WebAlbumList copy =  new WebAlbumList();
		copy.setETag(mETag);
		return copy;
	}

	public Quota getQuota() {
		return mQuota;
	}
}
