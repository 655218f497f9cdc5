/*
 * Upload entry made from a bare file with no LocalMedia: it passes null media to the base class
 * and keeps title, description, date, orientation and remote id in its own fields, overriding the
 * base getters that would otherwise read the null media.
 */
package com.lanvelix.micasa.models;

import java.io.File;

public class InstantPhoto extends LocalMediaUploadInfo {

	private static final long serialVersionUID = 6058842881287440833L;

	private String mPicasaId;
	private String mTitle;
	private String mDescription;
	private long mDateTaken;
	private int mOrientation;

	/**
	 * The base constructor sets the source file only from media, so it is assigned afterwards;
	 * date taken defaults to construction time.
	 */
	public InstantPhoto(File source, String albumId) {
		super(null, albumId);
		super.setSourceFile(source);
		mDateTaken = System.currentTimeMillis();
	}
	
	@Override
	public LocalMedia getMedia() {
		return null;
	}

	@Override
	public void setPhoto(LocalMedia photo) {
	}

	@Override
	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	@Override
	public String getDescription() {
		return mDescription;
	}

	@Override
	public void setDescription(String description) {
		mDescription = description;
	}

	@Override
	public long getDateTaken() {
		return mDateTaken;
	}

	public void setDateTaken(long dateTaken) {
		mDateTaken = dateTaken;
	}

	@Override
	public int getOrientation() {
		return mOrientation;
	}

	public void setOrientation(int orientation) {
		mOrientation = orientation;
	}

	/**
	 * With null media, the base class stores this location in its own field rather than on a media
	 * object.
	 */
	public void setLocation(double latitude, double longitude) {
		super.setLocation(new Location(latitude, longitude));
	}

	@Override
	public void setPicasaId(String picasaId) {
		mPicasaId = picasaId;
	}

	@Override
	public String getPicasaId() {
		return mPicasaId;
	}
	
	@Override
	public int getMediaStoreId() {
		return -1;
	}

}
