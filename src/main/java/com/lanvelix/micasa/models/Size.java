/*
 * Width and height plus a one-letter spec, c for cropped or u for uncropped, which also renders as
 * a size string such as 512c.
 */
package com.lanvelix.micasa.models;

public class Size {

	private int mWidth;
	private int mHeight;
	
	private String mSpec = SPEC_UNCROPPED;
	
	public static final String SPEC_CROPPED = "c";
	public static final String SPEC_UNCROPPED = "u";
	
	public Size(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public Size(int width, int height, String spec) {
		mWidth = width;
		mHeight = height;
		mSpec = spec;
	}
	
	/**
	 * Parses a square size: "512c" gives 512 by 512 cropped, while "512" has no letter, is parsed
	 * whole and keeps the uncropped default.
	 */
	public Size(String spec) {
		String specType = spec.substring(spec.length() - 1);
		int maxSize = 0;
		if ("c".equals(specType) || "u".endsWith(specType)) {
			maxSize = Integer.parseInt(spec.substring(0, spec.length() - 1));
			mSpec = specType;
		}
		else {
			maxSize = Integer.parseInt(spec);
		}
		mWidth = maxSize;
		mHeight = maxSize;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public long getArea() {
		return ((long) mHeight) * mWidth;
	}
	
	public int getMaxSize() {
		return Math.max(mWidth, mHeight);
	}
	
	/**
	 * Uses the larger side, so 640 by 480 uncropped yields 640u.
	 */
	public String getSizeSpec() {
		return Integer.toString(getMaxSize()) + mSpec;
	}
	
	@Override
	public String toString() {
		return Integer.toString(mWidth) + mSpec;
	}
}
