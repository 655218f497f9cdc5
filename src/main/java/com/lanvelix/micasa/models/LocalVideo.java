package com.lanvelix.micasa.models;

import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.net.Utility;

import java.io.File;
import java.io.Serializable;

/**
 * This class represents a local video model.
 */
public class LocalVideo implements Serializable {

    /** To make Java shut up about serialization */
    private static final long serialVersionUID = -2021445243610204913L;

    /** The ID used by the phones media store */
    private long mMediaStoreId = -1;

    /** The title of this video. */
    private String mTitle;

    /** Description of this video. */
    private String mDescription;

    /** The web identifier of the album that this video belongs to */
    private String mAlbumId = "default";

    /** The local content type of this video. */
    private String mContentType;

    /** Local timestamp */
    private long mTimestamp = 0;

    /** The size of this video in bytes. */
    private long mFileSize;

    /** The path of the local video file */
    private String mLocalPath = null;

    public void setPicasaId(String value) {
    }

    /**
     * The basic constructor.
     */
    public LocalVideo() {
    }

    /**
     * Set the id that is fetched from the phone's media store.
     *
     * @param localId the video's id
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
     * Set the title for this video.
     *
     * @param value the title of this video.
     */
    public void setTitle(final String value) {
        mTitle = value;
    }

    /**
     * Get the title of this video, falling back to a generated or file name.
     *
     * @return the title of this video
     */
    public String getTitle() {

        // A null or empty title, or one whose first character lies above 255, is replaced. The result is
        // stored, so the check does not repeat once it passes.
        if ((mTitle == null) || mTitle.isEmpty() || (mTitle.charAt(0) > 255)) {
            if (mLocalPath == null) {
                // Generated names always use "mp4", whatever the content type.
                mTitle = SettingsManager.getLocalPhotoName("mp4");
            } else {
                mTitle = new File(mLocalPath).getName();
            }
        }

        return mTitle;
    }

    /**
     * Set the description for this video.
     *
     * @param value the description of this video
     */
    public void setDescription(final String value) {
        mDescription = value;
    }

    /**
     * Get the description of this video, which is user-provided.
     *
     * @return the description of this video
     */
    public String getDescription() {
        return mDescription;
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
     * Set the size of this video in bytes.
     *
     * @param value The size of this video in bytes
     */
    public void setFileSize(final long value) {
        mFileSize = value;
    }

    /**
     * Get the size of this video in bytes.
     *
     * @return The size of this video in bytes
     */
    public long getFileSize() {
        return mFileSize;
    }

    /**
     * Set the content type.
     *
     * @param value the content type
     */
    public void setContentType(final String value) {
        mContentType = value;
    }

    /**
     * Get the content type.
     *
     * @return the content type
     */
    public String getContentType() {
        return mContentType;
    }

    /**
     * Set the timestamp for this video.
     *
     * @param value the local timestamp
     */
    public void setTimestamp(long value) {
        mTimestamp = value;
    }

    /**
     * Get the timestamp for this video.
     *
     * @return the local timestamp
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * Get the local path.
     *
     * @return the local path
     */
    public String getLocalPath() {
        return mLocalPath;
    }

    /**
     * Set the local path of this video.
     *
     * @param value the local path
     */
    public void setLocalPath(final String value) {
        mLocalPath = value;
    }

    /**
     * Convert this video into an atom entry.
     *
     * @return the atom entry that represents this video
     */
    public String toAtomInsertString() {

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
        // Videos are sent with the same photo kind term as photos.
        entry.append(" term=\"http://schemas.google.com/photos/2007#photo\" />\n");

        // Mandatory Title
        entry.append(String.format("<title>%s</title>\n", Utility.escapeXML(getTitle())));

        // Optional Description
        if (mDescription != null) {
            entry.append(String.format("<summary type='plain'>%s</summary>\n",
                Utility.escapeXML(mDescription)));
        }

        // Media timestamp
        entry.append(String.format("<gphoto:timestamp>%s</gphoto:timestamp>\n", mTimestamp));

        // Close out the block
        entry.append("</entry>\n");

        return entry.toString();
    }
}
