/*
 * Serializable description of one on-device photo or video: store id, remote id, title, path,
 * size, dates, orientation, location and MIME type. Its LoadInfo factories pair the item with a
 * target Size and two flags, LRU use and thumbnail mode, plus an optional cache root, so a loader
 * receives one object per request.
 */
package com.lanvelix.micasa.models;

import android.support.annotation.Nullable;

import java.io.File;
import java.io.Serializable;

public class LocalMedia implements Serializable {

	// ================================================================================
	// Constants
	// ================================================================================

	public static final int SIZE_MICRO = 96;
	public static final int SIZE_MINI = 384;

	// ================================================================================
	// Member variables
	// ================================================================================

	private static final long serialVersionUID = -3013852510401466271L;

	/**
	 * -1 means no media store id has been assigned yet.
	 */
	private int mMediaStoreId = -1;
	private String mPicasaId;
	
	private String mTitle;
	private String mLocalPath;
	private String mDescription;
	
	private long mFileSize;
	private long mDateTaken;
	private long mDateAdded;
	
	private int mOrientation;
	private boolean mIsVideo;
	
	private Location mLocation;
	/**
	 * MIME type reported for items whose type is never set; getContentType may replace it for
	 * videos.
	 */
	private String mContentType = "image/jpeg";
	
	public String targetContainerId;
	
	// ================================================================================
	// Properties
	// ================================================================================
	
	public int getMediaStoreId() {
		return mMediaStoreId;
	}
	
	public void setMediaStoreId(int value) {
		mMediaStoreId = value;
	}
	
	public void setPicasaId(String value) {
		mPicasaId = value;
	}
	
	public String getPicasaId() {
		return mPicasaId;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String value) {
		mTitle = value;
	}

	public String getLocalPath() {
		return mLocalPath;
	}

	public void setLocalPath(String value) {
		mLocalPath = value;
	}

	public long getFileSize() {
		return mFileSize;
	}

	public void setFileSize(long value) {
		mFileSize = value;
	}

	public long getDateTaken() {
		return mDateTaken;
	}
	public void setDateTaken(long value) {
		mDateTaken = value;
	}
	
	public long getDateAdded() {
		return mDateAdded;
	}
	
	public void setDateAdded(long value) {
		mDateAdded = value;
	}
	
	/**
	 * Default thumbnail request: a 96 by 96 Size from SIZE_MICRO, with LRU use and the thumbnail
	 * flag both on.
	 */
	public LoadInfo getThumbnailLoadInfo() {
		return new LoadInfo(this, new Size(SIZE_MICRO, SIZE_MICRO), true, true);
	}
	
	public LoadInfo getThumbnailLoadInfo(Size size) {
		return new LoadInfo(this, size, true, true);
	}
	
	/**
	 * Full-image request: both flags off, so this load neither uses the LRU nor counts as a
	 * thumbnail.
	 */
	public LoadInfo getImageLoadInfo(Size size) {
		return new LoadInfo(this, size, false, false);
	}
	
	public int getOrientation() {
		return mOrientation;
	}
	
	public void setOrientation(int value) {
		mOrientation = value;
	}
	
	public boolean getIsVideo() {
		return mIsVideo;
	}

	public void setIsVideo(boolean value) {
		this.mIsVideo = value;
	}

	/**
	 * A video whose path ends in .3gp reports video/3gpp whatever the stored type; anything else
	 * gets the stored value, image/jpeg unless changed. The path is only read for videos.
	 */
	@Nullable
	public String getContentType() {
		if (mIsVideo && mLocalPath.endsWith(".3gp")) {
			return "video/3gpp";
		}
		return mContentType;
	}
	
	public void setContentType(String value) {
		mContentType = value;
	}
	
	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String value) {
		mDescription = value;
	}

	public Location getLocation() {
		return mLocation;
	}

	public void setLocation(Location value) {
		mLocation = value;
	}

	// ================================================================================
	// Load info
	// ================================================================================
	
	public static class LoadInfo {

		/**
		 * Request parameters for one image load; the media, size and flags are fixed at
		 * construction, while the cache root can be set later.
		 */
		private LocalMedia mPhoto;
		private Size mSize;
		private boolean mUseLru = false;
		private boolean mIsThumbnail = true;
		
		private File mCacheRoot;
		
		public LoadInfo(LocalMedia photo, Size size, boolean useLru, boolean isThumbnail) {
			mPhoto = photo;
			mSize = size;
			mUseLru = useLru;
			mIsThumbnail = isThumbnail;
		}
		
		public Size getSize() {
			return mSize;
		}

		public LocalMedia getPhoto() {
			return mPhoto;
		}
		
		public boolean getUseLru() {
			return mUseLru;
		}
		
		public boolean isThumbnail() {
			return mIsThumbnail;
		}

		/**
		 * Null unless setCacheRoot was called after construction.
		 */
		public File getCacheRoot() {
			return mCacheRoot;
		}

		public void setCacheRoot(File value) {
			mCacheRoot = value;
		}
	}
}
