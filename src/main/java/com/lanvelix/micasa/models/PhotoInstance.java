package com.lanvelix.micasa.models;

import java.io.Serializable;

/**
 * One rendition of a web photo: its URL and size.
 */
public class PhotoInstance implements Serializable {

	private static final long serialVersionUID = 1L;

	private int mWidth;
	private int mHeight;
	private String mUrl;

	public PhotoInstance() {
	}

	public PhotoInstance(int width, int height, String url) {
		mWidth = width;
		mHeight = height;
		mUrl = url;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String value) {
		mUrl = value;
	}

	/**
	 * The longer side.
	 */
	public int getMaxSize() {
		return Math.max(mWidth, mHeight);
	}
}
