/*
 * Wraps a LocalMedia item with upload settings: source file, target album and user defaulting to
 * "default", a lazily read file size and a restricted flag. Title, description, date, orientation
 * and ids delegate to the media and so need it non-null unless a subclass overrides them; location
 * falls back to a local field when there is no media. Equality and hashing use only the source
 * file.
 */
package com.lanvelix.micasa.models;

import java.io.File;
import java.io.Serializable;

public class LocalMediaUploadInfo implements Serializable {

	// ================================================================================
	// Constants
	// ================================================================================

	public static final String DEFAULT_ALBUM_ID = "default";
	public static final String DEFAULT_USER_ID = "default";
	
	// ================================================================================
	// Member variables
	// ================================================================================

	private static final long serialVersionUID = 5684622233464366772L;

	private File mSourceFile;
	private LocalMedia mLocalMedia;
	private String mTargetAlbumId = DEFAULT_ALBUM_ID;
	private String mTargetUserId = DEFAULT_USER_ID;
	private long mFileSize = -1;
	private boolean mRestricted = false;
	private Location mLocation;

	// ================================================================================
	// Constructor
	// ================================================================================

	public LocalMediaUploadInfo(LocalMedia photo, String target) {
		// With null media the source file stays null until setSourceFile; a null target becomes
		// DEFAULT_ALBUM_ID, as in setTargetAlbumId.
		mLocalMedia = photo;
		if (photo != null) {
			mSourceFile = new File(photo.getLocalPath());
		}
		mTargetAlbumId = (target == null) ? DEFAULT_ALBUM_ID : target;
	}

	// ================================================================================
	// Photo stuff
	// ================================================================================

	public LocalMedia getMedia() {
		return mLocalMedia;
	}

	public void setPhoto(LocalMedia photo) {
		mLocalMedia = photo;
	}

	public String getTargetAlbumId() {
		return mTargetAlbumId;
	}

	public void setTargetAlbumId(String value) {
		mTargetAlbumId = (value == null) ? DEFAULT_ALBUM_ID : value;
	}

	public File getSourceFile() {
		return mSourceFile;
	}

	public void setSourceFile(File value) {
		mSourceFile = value;
	}

	/**
	 * -1 means unread: the first call stores the file's length, and a missing file reads as 0
	 * through File.length(), which is then kept. Needs a source file unless a size was set.
	 */
	public long getFileSize() {
		if (mFileSize == -1) {
			mFileSize = mSourceFile.length();
		}
		return mFileSize;
	}

	public void setFileSize(long value) {
		mFileSize = value;
	}

	public String getTitle() {
		return mLocalMedia.getTitle();
	}

	public String getDescription() {
		return mLocalMedia.getDescription();
	}

	public void setDescription(String value) {
		mLocalMedia.setDescription(value);
	}

	public long getDateTaken() {
		return mLocalMedia.getDateTaken();
	}

	public int getOrientation() {
		return mLocalMedia.getOrientation();
	}

	/**
	 * Reads from the same place setLocation writes, the media when present, else the local field.
	 */
	public Location getLocation() {
		return (mLocalMedia == null) ? mLocation : mLocalMedia.getLocation();
	}

	public void setLocation(Location location) {
		if (mLocalMedia == null) {
			mLocation = location;
		}
		else {
			mLocalMedia.setLocation(location);
		}
	}

	public void setPicasaId(String value) {
		mLocalMedia.setPicasaId(value);
	}

	public String getPicasaId() {
		return mLocalMedia.getPicasaId();
	}

	public int getMediaStoreId() {
		return mLocalMedia.getMediaStoreId();
	}

	public boolean isRestricted() {
		return mRestricted;
	}

	public void setRestricted(boolean value) {
		mRestricted = value;
	}

	/**
	 * Entries for the same source file are equal whatever their media or album, so a set holds one
	 * per file; an entry without a source file equals nothing, not even itself.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o != null && o instanceof LocalMediaUploadInfo && mSourceFile != null) {
			LocalMediaUploadInfo other = (LocalMediaUploadInfo) o;
			if (mSourceFile.equals(other.getSourceFile())) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		return (mSourceFile == null) ? 0 : mSourceFile.hashCode();
	}

	public String getTargetUserId() {
		return mTargetUserId;
	}

	public void setTargetUserId(String mTargetUserId) {
		this.mTargetUserId = mTargetUserId;
	}
}
