/*
 * Serializable metadata for one remote album: id, title, description, photo count, access, links,
 * ETag, cache flag, album type and collaboration flag. The album type string drives the type
 * predicates, which in turn decide isEditable and isSpecial, and getThumbnail builds a WebPhoto
 * carrying the album's thumbnail URL.
 */
package com.lanvelix.micasa.models;

import java.io.Serializable;

public class WebAlbum implements Serializable {

	// ================================================================================
	// Constants
	// ================================================================================

	private static final long serialVersionUID = 2789082994776981994L;

	// ================================================================================
	// Member variables
	// ================================================================================

	private String mId;
	private String mTitle;
	private String mDescription;
	/**
	 * -1 until a count is set; access starts as private.
	 */
	private int mNumPhotos = -1;
	private String mAccess = "private";
	private String mAlternateLink;
	private String mThumbnailUrl;
	private String mETag;
	private boolean mUseCache = false;
	private String mAlbumType;
	private boolean mCollaborative = false;

	// ================================================================================
	// Properties
	// ================================================================================

	public void setId(String value) {
		mId = value;
	}

	public String getId() {
		return mId;
	}

	public void setTitle(String value) {
		mTitle = value;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setDescription(String value) {
		mDescription = value;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setETag(String value) {
		mETag = value;
	}

	public String getETag() {
		return mETag;
	}

	public void setNumPhotos(int value) {
		mNumPhotos = value;
	}

	public int getNumPhotos() {
		return mNumPhotos;
	}

	public void setAccess(String value) {
		mAccess = value;
	}

	public String getAccess() {
		return mAccess;
	}

	public void setAlternateLink(String value) {
		mAlternateLink = value;
	}

	public String getAlternateLink() {
		return mAlternateLink;
	}

	public void setThumbnailUrl(String value) {
		mThumbnailUrl = value;
	}

	public String getThumbnailUrl() {
		return mThumbnailUrl;
	}

	public void setUseCache(boolean value) {
		mUseCache = value;
	}

	public boolean getUseCache() {
		return mUseCache;
	}

	public String getAlbumType() {
		return mAlbumType;
	}

	public void setAlbumType(String value) {
		mAlbumType = value;
	}
	
	@Override
	public String toString() {
		return mTitle;
	}

	/**
	 * Each type check is a null-safe exact string match, so an album with no type is none of these
	 * kinds.
	 */
	public boolean isInstantUpload() {
		return mAlbumType != null && mAlbumType.equals("InstantUpload");
	}

	public boolean isBuzz() {
		return mAlbumType != null && mAlbumType.equals("Buzz");
	}

	public boolean isBlogger() {
		return mAlbumType != null && mAlbumType.equals("Blogger");
	}

	public boolean isScrapBook() {
		return mAlbumType != null && mAlbumType.equals("ScrapBook");
	}

	public boolean isDefault() {
		return mAlbumType != null && mAlbumType.equals("Default");
	}
	
	/**
	 * Editable when the album has no type or is a Blogger or Buzz album; InstantUpload, ScrapBook
	 * and Default albums are not.
	 */
	public boolean isEditable() {
		return mAlbumType == null || isBlogger() || isBuzz();
	}

	public boolean isSpecial() {
		return isBuzz() || isBlogger() || isScrapBook();
	}

	/**
	 * Builds a WebPhoto for the album cover from the album id, gives it a remote id made of the
	 * thumbnail URL's hash with an "_a" suffix, and attaches a PhotoInstance pointing at that URL.
	 * Needs a thumbnail URL to be set.
	 */
	public WebPhoto getThumbnail() {
		WebPhoto thumbnail = new WebPhoto(mId);
		thumbnail.setPicasaId(Integer.toString(mThumbnailUrl.hashCode()) + "_a");
		PhotoInstance media = new PhotoInstance();
		media.setUrl(mThumbnailUrl);
		thumbnail.setThumbnail(media);
		return thumbnail;
	}

	public boolean isCollaborative() {
		return mCollaborative;
	}

	public void setCollaborative(boolean value) {
		mCollaborative = value;
	}

	/**
	 * Copies only id, ETag, title and description; photo count, access, links, type and flags in
	 * the target stay as they were.
	 */
	public void copyTo(WebAlbum album) {
		album.setId(getId());
		album.setETag(getETag());
		album.setTitle(getTitle());
		album.setDescription(getDescription());
	}
}
