package com.lanvelix.micasa.models;

import android.util.Log;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * Represents the image itself. <br />
 * Each image will have the following info: <br />
 * <ul>
 * <li> video or image </li>
 * <li> title and description, if any </li>
 * <li> download url, if any </li>
 * <li> video urls, locations, if applicable </li>
 * <li> exif tags, if applicable </li>
 * <li> thumbnail, display, and shareable photo instances </li>
 * <li> location info, if any</li>
 * <li> file size </li>
 * <li> date taken </li>
 * <li> date published </li>
 * <li> position in the selected sort </li>
 * </ul>
 * 
 */
public class WebPhoto implements Serializable, Cloneable {

	/**
	 * Changing this value makes WebPhoto instances serialized under the old value fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 8611459748517377018L;

	// Mimetypes
	public static final String MIME_IMAGE_JPEG = "image/jpeg";
	public static final String MIME_IMAGE_BMP = "image/bmp";
	public static final String MIME_IMAGE_PNG = "image/png";
	public static final String MIME_IMAGE_GIF = "image/gif";
	public static final String MIME_VIDEO_MPEG4 = "video/mpeg4";
	public static final String MIME_VIDEO_FLASH = "application/x-shockwave-flash";

	public static final int MIN_VIEWING_SIZE = 240;
	public static final int MAX_VIEWING_SIZE = 1280;

	/**
	 * Describes where a photo is loaded from, where it is stored and at which
	 * size.
	 */
	public static class LoadInfo {

		private WebPhoto mPhoto;
		private Size mSize;
		private String mSource;
		private File mTarget;
		private boolean mUseLru = false;

		public LoadInfo(WebPhoto photo, Size size, String source,
				File target, boolean useLru) {
			mPhoto = photo;
			mSize = size;
			mSource = source;
			mTarget = target;
			mUseLru = useLru;
		}

		public Size getSize() {
			return mSize;
		}

		/**
		 * Longer side of the requested size, e.g. 640x480 gives 640. Requires a non-null size.
		 */
		public int getMaxSize() {
			return Math.max(mSize.getWidth(), mSize.getHeight());
		}

		public WebPhoto getPhoto() {
			return mPhoto;
		}

		public boolean getUseLru() {
			return mUseLru;
		}

		public File getTarget() {
			return mTarget;
		}

		public String getSource() {
			return mSource;
		}
	}

	/*
	 * An image can either be an image or a video. Videos come in more than one
	 * format, so they are wrapped in an array.
	 */
	private ArrayList<Video> mVideos = new ArrayList<Video>();

	/**
	 * Compared against "final" in isReady(); null counts as not final.
	 */
	private String mVideoStatus;

	/*
	 * Each photo will belong to an album.
	 */
	private String mAlbumId;

	/*
	 * Title
	 */
	private String mTitle;

	/*
	 * Description
	 */
	private String mDescription;

	/*
	 * Location. This can either be a latitude and longitude or a simple name of
	 * a location.
	 */
	private String mLocation;

	/*
	 * Date taken
	 */
	private long mDateTaken;

	/*
	 * Date published
	 */
	private long mDatePublished;

	/*
	 * The file size for the original file.
	 */
	private long mFileSize;

	/*
	 * Mime-type.
	 */
	private String mContentType = MIME_IMAGE_JPEG;

	/*
	 * The position of this image in the list.
	 */
	private float mPosition;

	/*
	 * The id of the photo on the server.
	 */
	private String mPicasaId;

	/*
	 * URL where the photo can be downloaded.
	 */
	private String mDownloadUrl;

	// EXIF tags, if any, are stored here
	public Map<String, String> exifTags;

	// Thumbnail is kept here
	private PhotoInstance mThumbnail;

	// Photo that is browsable
	private PhotoInstance mBrowseablePhoto;

	// Photo that is shareable
	private PhotoInstance mShareablePhoto;

	/**
	 * Sets the Picasa id assigned to this web photo.
	 * 
	 * @param id The Picasa id of this photo
	 */
	public void setPicasaId(String id) {
		mPicasaId = id;
	}

	/**
	 * Returns this web photo's Picasa ID.
	 */
	public String getPicasaId() {
		return mPicasaId;
	}

	/**
	 * Sets the title.
	 * 
	 * @param title The title for this web photo.
	 */
	public void setTitle(String title) {
		mTitle = title;
	}

	/**
	 * Returns this web photo's title.
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * Sets the description.
	 * 
	 * @param description The description for this web photo.
	 */
	public void setDescription(String description) {
		mDescription = description;
	}

	/**
	 * Returns this web photo's description.
	 */
	public String getDescription() {
		return mDescription;
	}

	/**
	 * Sets the download url.
	 * 
	 * @param source The download url for this web photo.
	 */
	public void setDownloadUrl(String source) {
		mDownloadUrl = source;
	}

	/**
	 * Returns this web photo's download url.
	 */
	public String getDownloadUrl() {
		return mDownloadUrl;
	}

	/**
	 * Sets the file size.
	 * 
	 * @param fileSize The file size for this web photo.
	 */
	public void setFileSize(long fileSize) {
		mFileSize = fileSize;
	}

	/**
	 * Returns this web photo's file size.
	 */
	public long getFileSize() {
		return mFileSize;
	}

	/**
	 * Returns this web photo's date taken timestamp.
	 */
	public long getDateTaken() {
		return mDateTaken;
	}

	/**
	 * Sets the date taken timestamp.
	 * 
	 * @param dateTaken The date taken timestamp for this web photo.
	 */
	public void setDateTaken(long dateTaken) {
		mDateTaken = dateTaken;
	}

	/**
	 * Returns this web photo's date published timestamp.
	 */
	public long getDatePublished() {
		return mDatePublished;
	}

	/**
	 * Sets the date published timestamp.
	 * 
	 * @param datePublished The date published timestamp for this web photo.
	 */
	public void setDatePublished(long datePublished) {
		mDatePublished = datePublished;
	}

	@Override
	public String toString() {
		// Prefers the description and falls back to the title, so this returns null when both are
		// unset.
		return (mDescription == null) ? mTitle : mDescription;
	}

	/*
	 * Returns the thumbnail.
	 */
	public PhotoInstance getThumbnail() {
		return mThumbnail;
	}

	/*
	 * Sets the thumbnail.
	 */
	public void setThumbnail(PhotoInstance thumbnail) {
		mThumbnail = thumbnail;
	}

	/*
	 * Returns the browseable photo.
	 */
	public PhotoInstance getBrowseablePhoto() {
		return mBrowseablePhoto;
	}

	/*
	 * Sets the browseable photo.
	 */
	public void setBrowseablePhoto(PhotoInstance browseablePhoto) {
		mBrowseablePhoto = browseablePhoto;
	}

	/*
	 * Returns the shareable photo.
	 */
	public PhotoInstance getShareablePhoto() {
		return mShareablePhoto;
	}

	/*
	 * Sets the shareable photo.
	 */
	public void setShareablePhoto(PhotoInstance shareablePhoto) {
		mShareablePhoto = shareablePhoto;
	}

	/**
	 * Constructor.
	 */
	public WebPhoto() {
		super();
	}

	/**
	 * Constructor with an album id.
	 */
	public WebPhoto(String albumId) {
		// All other fields keep their defaults, including the JPEG content type.
		mAlbumId = albumId;
	}

	/**
	 * Returns an array of videos.
	 */
	public ArrayList<Video> getVideos() {
		return mVideos;
	}

	/**
	 * Returns true if this is a video
	 */
	public boolean isVideo() {
		// One video entry is enough to make this a video, which also drives getContentType() and
		// isReady().
		return mVideos.size() > 0;
	}

	/**
	 * Sets the video status.
	 */
	public void setVideoStatus(String videoStatus) {
		mVideoStatus = videoStatus;
	}

	/**
	 * Returns the video status.
	 */
	public String getVideoStatus() {
		return mVideoStatus;
	}

	/**
	 * Returns the largest available video.
	 */
	public Video getLargestVideo() {
		// Picks by pixel area, e.g. 640x360 (230400) beats 320x240 (76800). Ties keep the first
		// entry. Returns null when the list is empty or every area is 0.
		long size = 0;
		Video result = null;
		for (Video v : mVideos) {
			long s = v.getHeight() * v.getWidth();
			if (s > size) {
				size = s;
				result = v;
			}
		}
		return result;
	}

	/**
	 * Sets the location.
	 * 
	 * @param location The location name or coordinates
	 */
	public void setLocation(String location) {
		mLocation = location;
	}

	/**
	 * Sets the location.
	 * 
	 * @param latitude
	 * @param longitude
	 */
	public void setLocation(double latitude, double longitude) {
		// Stores the Location's string form, so getLocation() always returns a string whichever
		// setter was used.
		mLocation = new Location(latitude, longitude).toString();
	}

	/**
	 * Returns this web photo's location.
	 */
	public String getLocation() {
		return mLocation;
	}

	/**
	 * Sets the album id.
	 * 
	 * @param albumId The Picasa id of the album to which this web photo belongs
	 */
	public void setAlbumId(String albumId) {
		mAlbumId = albumId;
	}

	/**
	 * Returns this web photo's album Picasa id
	 */
	public String getAlbumId() {
		return mAlbumId;
	}

	/**
	 * Returns the content type
	 */
	public String getContentType() {
		// Any video reports MPEG-4 whatever content type was set.
		return (isVideo()) ? MIME_VIDEO_MPEG4 : mContentType;
	}

	/**
	 * Sets the content type (mime type)
	 */
	public void setContentType(String contentType) {
		mContentType = contentType;
	}

	/**
	 * Returns true unless this is a video whose status is not "final".
	 */
	public boolean isReady() {
		// A video with a null status is not ready.
		return (isVideo()) ? "final".equals(mVideoStatus) : true;
	}

	public float getPosition() {
		return mPosition;
	}

	public void setPosition(float position) {
		mPosition = position;
	}

	/**
	 * Returns a shallow copy of this photo, or null if cloning fails.
	 */
	@Override
	public WebPhoto clone() {
		// The copy shares the video list, EXIF map and photo instances with this photo. Since the
		// class implements Cloneable, super.clone() does not throw here.
		WebPhoto photo = null;
		try {
			photo = (WebPhoto) super.clone();
		} catch (CloneNotSupportedException e) {
			Log.e(getClass().getName(), e.toString());
		}
		return photo;
	}

	/**
	 * Returns an array of standard extensions for this content type.
	 */

	public String[] getStandardExtensions() {

		// Video maps to mp4. A null or unknown type falls back to jpg and jpeg, with jpg first.
		String contentType = getContentType();
		return (WebPhoto.MIME_VIDEO_MPEG4.equals(contentType)) ? new String[] {
			"mp4"
		} :

		(WebPhoto.MIME_IMAGE_BMP.equals(contentType)) ? new String[] {
			"bmp"
		} :

		(WebPhoto.MIME_IMAGE_GIF.equals(contentType)) ? new String[] {
			"gif"
		}

		:

		(WebPhoto.MIME_IMAGE_PNG.equals(contentType)) ? new String[] {
			"png"
		} // images end here

			: new String[] {
				"jpg",
				"jpeg"
		};
	}

	/**
	 * Returns a url under which this photo or video can be shared: the
	 * largest video for videos, the shareable photo otherwise.
	 * 
	 * @return URL
	 */
	public String getShareableUrl() {

		// Requires a largest video for videos and a shareable photo otherwise; a null at either
		// point throws NullPointerException.
		return (isVideo()) ? getLargestVideo().getUrl() : getShareablePhoto()
				.getUrl();
	}

	/**
	 * Returns the load info for the thumbnail of this photo.
	 */
	public LoadInfo getThumbnailLoadInfo(Size size, File target) {
		// Source is null when there is no thumbnail. Thumbnail loads ask for the LRU cache, while
		// browseable loads do not.
		String source = (getThumbnail() == null) ? null : getThumbnail()
				.getUrl();
		return new LoadInfo(this, size, source, target, true);
	}

	/**
	 * Returns the load info for the browseable version of this photo.
	 */
	public LoadInfo getPhotoLoadInfo(Size size, File target) {
		String source = (getBrowseablePhoto() == null) ? null
				: getBrowseablePhoto().getUrl();
		return new LoadInfo(this, size, source, target, false);
	}
}
