// Stand-in for Google Play services' cast MediaInfo: the media a receiver is asked to play.
package com.google.android.gms.cast;

public final class MediaInfo {
    public static final int STREAM_TYPE_NONE = 0;
    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String mContentId;
    private final String mContentType;
    private final int mStreamType;
    private final MediaMetadata mMetadata;

    private MediaInfo(Builder builder) {
        mContentId = builder.mContentId;
        mContentType = builder.mContentType;
        mStreamType = builder.mStreamType;
        mMetadata = builder.mMetadata;
    }

    public String getContentId() {
        return mContentId;
    }

    public String getContentType() {
        return mContentType;
    }

    public int getStreamType() {
        return mStreamType;
    }

    public MediaMetadata getMetadata() {
        return mMetadata;
    }

    public static final class Builder {
        private final String mContentId;
        private String mContentType;
        private int mStreamType = STREAM_TYPE_NONE;
        private MediaMetadata mMetadata;

        public Builder(String contentId) {
            mContentId = contentId;
        }

        public Builder setContentType(String contentType) {
            mContentType = contentType;
            return this;
        }

        public Builder setStreamType(int streamType) {
            mStreamType = streamType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            mMetadata = metadata;
            return this;
        }

        /**
         * build never validates here, while Play services throws IllegalArgumentException when the
         * content type is empty or no valid stream type was set.
         */
        public MediaInfo build() {
            return new MediaInfo(this);
        }
    }
}
