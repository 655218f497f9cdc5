/*
 * Serializable bean for a video rendition's URL and pixel width and height, all filled through
 * setters after construction, so unset fields stay null or 0.
 */
package com.lanvelix.micasa.models;

import java.io.Serializable;

/**
 * One video rendition of a web photo.
 */
public class Video implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mUrl;
	private int mWidth;
	private int mHeight;

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String value) {
		mUrl = value;
	}

	public int getWidth() {
		return mWidth;
	}

	public void setWidth(int value) {
		mWidth = value;
	}

	public int getHeight() {
		return mHeight;
	}

	public void setHeight(int value) {
		mHeight = value;
	}
}
