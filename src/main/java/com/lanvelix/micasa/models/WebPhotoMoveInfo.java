package com.lanvelix.micasa.models;

import java.io.Serializable;

public class WebPhotoMoveInfo implements Serializable {

	/**
	 * Changing this value breaks deserialization of move infos serialized under the old value.
	 */
	private static final long serialVersionUID = 5158882643381397213L;

	private WebPhoto mPhoto;
	private String mTargetAlbumId;
	private String mSourceAlbumId;

	public WebPhotoMoveInfo(WebPhoto photo, String sourceAlbumId,
			String targetAlbumId) {
		super();
		// Shallow copy, so the video list and photo instances remain shared. Photo must be
		// non-null.
		mPhoto = photo.clone();
		mSourceAlbumId = sourceAlbumId;
		mTargetAlbumId = targetAlbumId;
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
		// Stores the given instance without copying it.
		mPhoto = photo;
	}

	/**
	 * @return the TargetAlbumId
	 */
	public String getTargetAlbumId() {
		return mTargetAlbumId;
	}

	/**
	 * @param targetAlbumId the TargetAlbumId to set
	 */
	public void setTargetAlbumId(String targetAlbumId) {
		mTargetAlbumId = targetAlbumId;
	}

	/**
	 * @return the SourceAlbumId
	 */
	public String getSourceAlbumId() {
		return mSourceAlbumId;
	}

	/**
	 * @param sourceAlbumId the SourceAlbumId to set
	 */
	public void setSourceAlbumId(String sourceAlbumId) {
		mSourceAlbumId = sourceAlbumId;
	}
}
