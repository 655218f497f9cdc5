package com.lanvelix.micasa.models;

import android.util.Log;

import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.net.Utility;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * This class represents the generic photo model.
 */
public class GenericPhoto implements Serializable, Cloneable {

    /** To make Java shut up about serialization */
    private static final long serialVersionUID = 8611459748517377018L;

    /** A standard content type: JPEG */
    public static final String MIME_IMAGE_JPEG = "image/jpeg";

    /** A standard content type: GIF */
    public static final String MIME_IMAGE_GIF = "image/gif";

    /** A standard content type: PNG */
    public static final String MIME_IMAGE_PNG = "image/png";

    /** A standard content type: BMP */
    public static final String MIME_IMAGE_BMP = "image/bmp";

    /** A video content type: MP4 */
    public static final String MIME_VIDEO_MPEG4 = "video/mpeg4";

    /** The ID used by the phones media store */
    private long mMediaStoreId = -1;

    /** The web provided identifier */
    private String mPicasaId;

    /** The title of this photo. */
    private String mTitle;

    /** Description of this photo. */
    private String mDescription;

    /** The web URL of this photo. */
    private String mWebUrl;

    /** Local path of the thumbnail */
    private String mLocalThumbnailPath;

    /** The local URI of this photo. */
    private String mLocalUri;

    /** The web identifier of the album that this photo belongs to */
    private String mAlbumId = "default";

    /** The size of this photo in bytes. */
    private long mFileSize;

    /** The date the photo was taken. */
    private long mDateTaken;

    /** Thumbnail URLs for different sizes of this photo. */
    private ArrayList<Thumbnail> mWebThumbnails = new ArrayList<Thumbnail>();

    /**
     * Video processing status as set by the caller. It is only stored and read back here.
     */
    private String mVideoStatus;

    /**
     * A non-empty list is what makes this model a video (see isVideo).
     */
    private ArrayList<Video> mVideos = new ArrayList<Video>();

    /** The path of the local photo file */
    private String mLocalPath = null;

    /** Metadata about the photo */
    private String mLocation;

    /** Metadata about the photo */
    private int mRotation = 0;

    /** Metadata about the photo */
    private String mContentType = MIME_IMAGE_JPEG;

    /** Timestamp */
    private long mTimestamp = new Date().getTime();

    public void setPicasaId(String value) {
        mPicasaId = value;
    }

    public String getPicasaId() {
        return mPicasaId;
    }

    /**
     * The basic constructor.
     */
    public GenericPhoto() {
    }

    /**
     * The constructor.
     *
     * @param albumId the album identifier
     */
    public GenericPhoto(final String albumId) {
        mAlbumId = albumId;
    }

    /**
     * Set the id that is fetched from the phone's media store.
     *
     * @param localId the photo's id
     */
    public void setMediaStoreId(final long localId) {
        mMediaStoreId = localId;
    }

    /**
     * Get the id that was fetched from the phone's media store.
     *
     * @return the media store id
     */
    public long getMediaStoreId() {
        return mMediaStoreId;
    }

    /**
     * Set the title for this photo.
     *
     * @param value the title of this photo.
     */
    public void setTitle(final String value) {
        mTitle = value;
    }

    /**
     * Get the title of this photo, which is user-provided.
     *
     * @return the title of this photo
     */
    public String getTitle() {

        // The fallback title is stored, not just returned. After the first call isTitleSet reports
        // true, even when the title was only generated.
        if (mTitle == null) {
            if (mLocalPath == null) {
                // With no local path, the generated name's extension follows the content type (see
                // getStandardExtension).
                mTitle = SettingsManager.getLocalPhotoName(getStandardExtension());
            } else {
                mTitle = new File(mLocalPath).getName();
            }
        }

        return mTitle;
    }

    /**
     * Is the title set yet?
     *
     * @return true, if the title of this photo was set
     */
    public boolean isTitleSet() {
        return (mTitle != null);
    }

    /**
     * Set the description for this photo.
     *
     * @param value the description of this photo
     */
    public void setDescription(final String value) {
        mDescription = value;
    }

    /**
     * Get the description of this photo, which is user-provided.
     *
     * @return the description of this photo
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Set the original source for this photo.
     *
     * @param value the web path to this title
     */
    public void setWebUrl(final String value) {
        mWebUrl = value;
    }

    /**
     * Get the original source of this photo.
     *
     * @return the web path to this photo
     */
    public String getWebUrl() {
        return mWebUrl;
    }

    /**
     * Get the local path of the photo.
     *
     * @return the local path
     */
    public String getLocalPath() {

        if (mLocalPath == null) {
            // Calling this sets the title as a side effect when it was unset.
            return SettingsManager.getLocalPhotoDirectory() + getTitle();
        } else {
            return mLocalPath;
        }
    }

    /**
     * Set the local path of the photo.
     *
     * @param value the photo's local path
     */
    public void setLocalPath(final String value) {
        mLocalPath = value;
    }

    /**
     * Set the size of this photo in bytes.
     *
     * @param value The size of this photo in bytes
     */
    public void setFileSize(final long value) {
        mFileSize = value;
    }

    /**
     * Get the size of this photo in bytes.
     *
     * @return The size of this photo in bytes
     */
    public long getFileSize() {
        return mFileSize;
    }

    /**
     * Get the date this photo was taken.
     *
     * @return The date the photo was taken
     */
    public long getDateTaken() {
        return mDateTaken;
    }

    /**
     * Set the date this photo was taken.
     *
     * @param value the Date that the photo was taken
     */
    public void setDateTaken(final long value) {
        mDateTaken = value;
    }

    /**
     * Get the thumbnail URLs for different sizes of this photo.
     *
     * @return the thumbnail URLs for different sizes of this photo
     */
    public ArrayList<Thumbnail> getWebThumbnails() {
        return mWebThumbnails;
    }

    /**
     * Get the URL of the thumbnail that is 96 pixels wide.
     *
     * @return the URL of the system thumbnail, or null if none is found
     */
    public String getWebThumbnailUrl() {
        String result = null;

        for (Thumbnail item : mWebThumbnails) {
            // Takes the first entry exactly 96 pixels wide. Height is ignored.
            if (item.getWidth() == 96) {
                result = item.getUrl();
                break;
            }
        }

        return result;
    }

    /**
     * Get the URL of an appropriate mobile image.
     *
     * @return the URL of an appropriatly-sized web image, or null if none is found
     */
    public String getWebPhotoUrl() {

        // Default to null
        String result = null;

        // Look for an appropriate image to load
        for (Thumbnail item : mWebThumbnails) {

            int width = item.getWidth();
            int height = item.getHeight();
            int side = Math.max(width, height);

            // Entries with a zero or negative side, or a longer side above 1280, are logged and
            // skipped.
            if ((side <= 1280) && (width > 0) && (height > 0)) {

                result = item.getUrl();

                // This is true exactly when the longer side is not 96. A 96 entry is remembered
                // but the search goes on. For 96x72 then 288x216 the 288x216 URL is returned. With
                // only 96x72, that one is returned.
                if ((side >= 240) || (side != 96)) {
                    break;
                }

            } else {
                Log.d(getClass().getName(), "Invalid photo size: " + width + "x" + height);
            }
        }

        return result;
    }

    /**
     * Get the URL of the useful sharing size.
     *
     * @return the URL to include in sharable forms of this photo
     */
    public String getShareLinkUrl() {

        String result = null;

        if (!isVideo()) {
            long maxArea = 0;

            for (Thumbnail tb : mWebThumbnails) {
                // Picks the largest area. On equal areas the earlier entry wins, because the
                // comparison is strict.
                if ((tb.getWidth() * tb.getHeight()) > maxArea) {
                    result = tb.getUrl();
                    maxArea = tb.getWidth() * tb.getHeight();
                }
            }
        } else {
            // isVideo guarantees at least one video, so index 0 exists.
            result = mVideos.get(0).getUrl();
        }

        return result;
    }

    public String getLocalThumbnailPath() {
        return mLocalThumbnailPath;
    }

    public void setLocalThumbnailPath(String value) {
        mLocalThumbnailPath = value;
    }

    public ArrayList<Video> getVideos() {
        return mVideos;
    }

    public boolean isVideo() {
        return (mVideos.size() > 0);
    }

    public void setVideoStatus(String value) {
        mVideoStatus = value;
    }

    public String getVideoStatus() {
        return mVideoStatus;
    }

    /**
     * Set model's GPS location.
     *
     * @param value the geo string in the format of: latitude longitude
     */
    public void setLocation(final String value) {
        mLocation = value;
    }

    /**
     * Set model's GPS location.
     *
     * @param latitude the latitude of the location
     * @param longitude the longitude of the location
     *
     */
     public void setLocation(final double latitude, final double longitude) {
         // Stored in the text form produced by Location, the same form the string setter takes.
         mLocation = new Location(latitude, longitude).toString();
     }

    /**
     * Get model's GPS location.
     *
     * @return return the compressed geo string
     */
    public String getLocation() {
        return mLocation;
    }

    /**
     * Set the album identifier.
     *
     * @param value the album's identifier
     */
    public void setAlbumId(final String value) {
        mAlbumId = value;
    }

    /**
     * Get the album identifier.
     *
     * @return the album's identifier
     */
    public String getAlbumId() {
        return mAlbumId;
    }

    /**
     * Get's a local timestamp for this photo.
     *
     * @return a local timestamp for this photo
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * Set the local URI for this photo.
     *
     * @param value the photo's local URI
     */
    public void setLocalUri(final String value) {
        mLocalUri = value;
    }

    /**
     * Get the local URI for this photo.
     *
     * @return the photo's local URI
     */
    public String getLocalUri() {
        return mLocalUri;
    }

    /**
     * Set the local rotation needed by this photo.
     *
     * @param value the model's rotation
     */
    public void setRotation(final int value) {
        mRotation = value;
    }

    /**
     * Get the model's rotation if any.
     *
     * @return the photo's rotation
     */
    public int getRotation() {
        return mRotation;
    }

    /**
     * Get the model's content type, which is defaulted to MIME_IMAGE_JPEG.
     *
     * @return the photo's content type
     */
    public String getContentType() {
        return mContentType;
    }

    /**
     * Set the model's content type.
     *
     * @param value the web content type
     */
    public void setContentType(final String value) {
        mContentType = value;
    }

    /**
     * Get a string reprentation of this photo.
     *
     * @return a short description of the photo
     */
    @Override
    public String toString() {

        String result = getTitle();

        if ((mDescription != null) && (mDescription.length() > 0)) {
            result = mDescription;
        }

        // Long texts are cut to 97 characters plus "...", so a 150-character description becomes
        // exactly 100 characters.
        if (result.length() > 100) {
            result = result.substring(0, 97) + "...";
        }

        return result;
    }

    /**
     * Convert this photo into an atom entry.
     *
     * @return the atom entry that represents this photo
     */
    public String toAtomInsertString() {

        // Make sure the title is compatable
        String fixedTitle = getTitle();
        // Photo titles without a dot get ".jpg", for example "sunset" becomes "sunset.jpg". Video
        // titles are left as they are.
        if (!isVideo() && !fixedTitle.contains(".")) {
            fixedTitle += ".jpg";
        }

        // Start the body
        StringBuilder entry = new StringBuilder();

        // Open the entry
        entry.append("<entry xmlns='http://www.w3.org/2005/Atom'");

        // Location Info
        entry.append(" xmlns:georss='http://www.georss.org/georss'");
        entry.append(" xmlns:gml='http://www.opengis.net/gml'");

        // Custom gPhoto
        entry.append(" xmlns:gphoto='http://schemas.google.com/photos/2007'>\n");

        // Media type
        entry.append("<category scheme=\"http://schemas.google.com/g/2005#kind\"");
        entry.append(" term=\"http://schemas.google.com/photos/2007#photo\" />\n");

        // Mandatory Title
        entry.append(String.format("<title>%s</title>\n", Utility.escapeXML(fixedTitle)));

        // Optional Description
        if (mDescription != null) {
            entry.append(String.format("<summary type='plain'>%s</summary>\n",
                Utility.escapeXML(mDescription)));
        }

        // Media timestamp
        entry.append(String.format("<gphoto:timestamp>%s</gphoto:timestamp>\n", mTimestamp));

        // Rotation
        if (mRotation > 0) {
            // Zero and negative rotations are never sent.
            entry.append(String.format("<gphoto:rotation>%s</gphoto:rotation>\n", mRotation));
        }

        // Geo-Location
        if (mLocation != null) {
            entry.append("<georss:where>\n");
            entry.append("<gml:Point>\n");
            // The same position is written as the point and as both envelope corners, so the
            // envelope has no extent.
            entry.append(String.format("<gml:pos>%s</gml:pos>\n", mLocation));
            entry.append("</gml:Point>\n");
            entry.append("<gml:Envelope>\n");
            entry.append(String.format("<gml:lowerCorner>%s</gml:lowerCorner>\n", mLocation));
            entry.append(String.format("<gml:upperCorner>%s</gml:upperCorner>\n", mLocation));
            entry.append("</gml:Envelope>\n");
            entry.append("</georss:where>\n");
        }

        // Close out the block
        entry.append("</entry>\n");

        return entry.toString();
    }

    /**
     * Create a representative update string for this photo in Atom.
     *
     * @return a short instruction string
     */
    public String toAtomUpdateString() {

        // Create the common body
        StringBuilder entry = new StringBuilder();

        // Open the entry
        entry.append("<entry xmlns='http://www.w3.org/2005/Atom'");

        // Custom gPhoto
        entry.append(" xmlns:gphoto='http://schemas.google.com/photos/2007'>\n");

        // Media type
        entry.append("<category scheme=\"http://schemas.google.com/g/2005#kind\"");
        entry.append(" term=\"http://schemas.google.com/photos/2007#photo\" />\n");

        // Optional Description
        if (mDescription != null) {
            entry.append(String.format("<summary type='plain'>%s</summary>\n",
                Utility.escapeXML(mDescription)));
        }

        // Album update
        entry.append(String.format("<gphoto:albumid>%s</gphoto:albumid>\n", mAlbumId));

        // Rotation
        if (mRotation > 0) {
            entry.append(String.format("<gphoto:rotation>%s</gphoto:rotation>\n", mRotation));
        }

        // Close out the block
        entry.append("</entry>\n");

        return entry.toString();
    }

    @Override
    public GenericPhoto clone() {
        GenericPhoto result = null;

        try {
            // A shallow copy: the thumbnail and video lists are shared with the clone, not
            // duplicated.
            result = (GenericPhoto) super.clone();
        } catch (CloneNotSupportedException exception) {
            Log.e(getClass().getName(), exception.toString());
        }

        return result;
    }

    /**
     * Fetch the photo's file extension.
     *
     * @return "gif", "jpg", "png", or "bmp"
     */
    public String getStandardExtension() {

        // Figure out the local file's extension
        String contentType = getContentType();
        // Unknown or null content types, including MIME_VIDEO_MPEG4, fall back to "jpg".
        String ext = "jpg";
        if (MIME_IMAGE_JPEG.equals(contentType)) {
            ext = "jpg";
        } else if (MIME_IMAGE_BMP.equals(contentType)) {
            ext = "bmp";
        } else if (MIME_IMAGE_GIF.equals(contentType)) {
            ext = "gif";
        } else if (MIME_IMAGE_PNG.equals(contentType)) {
            ext = "png";
        }

        return ext;
    }
}
