package com.lanvelix.micasa.models;

import android.support.annotation.Nullable;

import java.io.File;
import java.io.Serializable;

public class WebPhotoDownloadInfo implements Serializable {

	private static final long serialVersionUID = 1500440210339539581L;

	private WebPhoto mPhoto;
	/**
	 * Null until setTargetPath() is called.
	 */
	private File mTargetPath;

	/*
	 * The album name may be null.
	 */
	private String mAlbumName;

	public WebPhotoDownloadInfo(WebPhoto photo, @Nullable String albumName) {
		super();
		// Stores a copy, so later field changes on the caller's photo do not affect it. The copy
		// is shallow, and photo must be non-null.
		mPhoto = photo.clone();
		mAlbumName = albumName;
	}

	/**
	 * @return the Photo
	 */
	public WebPhoto getPhoto() {
		return mPhoto;
	}

	/**
	 * @param photo the Photo to set
	 */
	public void setPhoto(WebPhoto photo) {
		// Stores the given instance as is, without the copy the constructor makes.
		mPhoto = photo;
	}

	/**
	 * @return the AlbumName
	 */
	@Nullable
	public String getAlbumName() {
		return mAlbumName;
	}

	/**
	 * @param albumName the AlbumName to set
	 */
	public void setAlbum(String albumName) {
		mAlbumName = albumName;
	}

	/**
	 * @return the TargetPath
	 */
	public File getTargetPath() {
		return mTargetPath;
	}

	/**
	 * @param targetPath the TargetPath to set
	 */
	public void setTargetPath(File targetPath) {
		mTargetPath = targetPath;
	}
}
