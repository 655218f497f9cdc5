package com.lanvelix.micasa.models;

/**
 * Holds a photo to delete and the id of the user it belongs to.
 */
public class WebPhotoDeleteInfo {

	/**
	 * Used as the user id unless setUserId() is called.
	 */
	private String mUserId = "default";
	private WebPhoto mWebPhoto;

	public WebPhotoDeleteInfo(WebPhoto webPhoto) {
		mWebPhoto = webPhoto;
	}

	/**
	 * @return the Photo
	 */
	public WebPhoto getWebPhoto() {
		return mWebPhoto;
	}

	/**
	 * @return the UserId
	 */
	public String getUserId() {
		return mUserId;
	}

	/**
	 * @param userId the UserId to set
	 */
	public void setUserId(String userId) {
		this.mUserId = userId;
	}
}
