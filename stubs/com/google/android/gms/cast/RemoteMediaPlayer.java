// Stand-in for Google Play services' cast RemoteMediaPlayer: sends media commands to the
// connected CastDevice and, once registered on the media channel, takes the status the device
// sends back and tells its listener.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {
    static final String NAMESPACE = "urn:x-cast:com.google.cast.media";

    private MediaInfo mMediaInfo;
    private MediaStatus mMediaStatus;
    private OnStatusUpdatedListener mOnStatusUpdatedListener;

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        mOnStatusUpdatedListener = listener;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public void load(GoogleApiClient apiClient, MediaInfo mediaInfo, boolean autoplay) {
        Cast.getDevice(apiClient).load(mediaInfo, autoplay);
        mMediaInfo = mediaInfo;
    }

    public void pause(GoogleApiClient apiClient) {
        Cast.getDevice(apiClient).pause();
    }

    public void play(GoogleApiClient apiClient) {
        Cast.getDevice(apiClient).play();
    }

    public void stop(GoogleApiClient apiClient) {
        Cast.getDevice(apiClient).stop();
    }

    /**
     * The media last loaded through this player, or null.
     */
    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    /**
     * The status last received from the device, or null.
     */
    public MediaStatus getMediaStatus() {
        return mMediaStatus;
    }

    /**
     * The device's status message is "playerState idleReason".
     */
    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        String[] fields = message.split(" ");
        mMediaStatus = new MediaStatus(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]));
        if (mOnStatusUpdatedListener != null) {
            mOnStatusUpdatedListener.onStatusUpdated();
        }
    }
}
