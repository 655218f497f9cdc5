// Stand-in for Google Play services' CastDevice. Here it is also the TV itself: it keeps the
// receiver application it runs, its volume and the media it was given, and sends its media status
// to the senders registered on the media channel. A test reads it to see what the TV shows.
package com.google.android.gms.cast;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CastDevice {
    private static final String EXTRA_DEVICE_ID = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID";
    private static final Map<String, CastDevice> sDevices = new HashMap<String, CastDevice>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mDeviceId;
    private final String mFriendlyName;
    private final Map<GoogleApiClient, Cast.MessageReceivedCallback> mMediaChannels =
            new LinkedHashMap<GoogleApiClient, Cast.MessageReceivedCallback>();
    private boolean mReachable = true;
    private String mApplicationId;
    private double mVolume = 0.7;
    private MediaInfo mMediaInfo;
    private int mPlayerState = MediaStatus.PLAYER_STATE_IDLE;
    private int mIdleReason = MediaStatus.IDLE_REASON_NONE;

    /**
     * A device on the network; getFromBundle finds it by its id from then on.
     */
    public CastDevice(String deviceId, String friendlyName) {
        mDeviceId = deviceId;
        mFriendlyName = friendlyName;
        sDevices.put(deviceId, this);
    }

    /**
     * The device whose id putInBundle stored in the extras, or null.
     */
    public static CastDevice getFromBundle(Bundle extras) {
        String deviceId = extras == null ? null : extras.getString(EXTRA_DEVICE_ID);
        return deviceId == null ? null : sDevices.get(deviceId);
    }

    public void putInBundle(Bundle extras) {
        extras.putString(EXTRA_DEVICE_ID, mDeviceId);
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public boolean isReachable() {
        return mReachable;
    }

    /**
     * An unreachable device stays listed but fails every connection attempt.
     */
    public void setReachable(boolean reachable) {
        mReachable = reachable;
    }

    /**
     * The running receiver application's id, or null.
     */
    public String getApplicationId() {
        return mApplicationId;
    }

    public double getVolume() {
        return mVolume;
    }

    /**
     * The media last loaded, or null once it stopped or finished.
     */
    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    public int getIdleReason() {
        return mIdleReason;
    }

    /**
     * Gives true when the application was launched, false when the running one was joined.
     */
    boolean launchApplication(String applicationId, boolean relaunchIfRunning) {
        if (applicationId.equals(mApplicationId) && !relaunchIfRunning) {
            return false;
        }
        closeApplication();
        mApplicationId = applicationId;
        return true;
    }

    void stopApplication() {
        closeApplication();
    }

    private void closeApplication() {
        mApplicationId = null;
        mMediaChannels.clear();
        mMediaInfo = null;
        mPlayerState = MediaStatus.PLAYER_STATE_IDLE;
        mIdleReason = MediaStatus.IDLE_REASON_NONE;
    }

    void setVolume(double volume) {
        mVolume = volume;
    }

    void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, Cast.MessageReceivedCallback callbacks) {
        if (RemoteMediaPlayer.NAMESPACE.equals(namespace)) {
            mMediaChannels.put(client, callbacks);
        }
    }

    void load(MediaInfo mediaInfo, boolean autoplay) {
        mMediaInfo = mediaInfo;
        setPlayerState(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED,
                MediaStatus.IDLE_REASON_NONE);
    }

    void pause() {
        if (mMediaInfo != null) {
            setPlayerState(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
        }
    }

    void play() {
        if (mMediaInfo != null) {
            setPlayerState(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
        }
    }

    void stop() {
        if (mMediaInfo != null) {
            mMediaInfo = null;
            setPlayerState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
        }
    }

    /**
     * Sends "playerState idleReason" on the media channel to each connected sender, on the main
     * looper.
     */
    private void setPlayerState(int playerState, int idleReason) {
        mPlayerState = playerState;
        mIdleReason = idleReason;
        final String message = playerState + " " + idleReason;
        for (Map.Entry<GoogleApiClient, Cast.MessageReceivedCallback> channel : mMediaChannels.entrySet()) {
            final GoogleApiClient client = channel.getKey();
            final Cast.MessageReceivedCallback callbacks = channel.getValue();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (client.isConnected()) {
                        callbacks.onMessageReceived(CastDevice.this, RemoteMediaPlayer.NAMESPACE, message);
                    }
                }
            });
        }
    }
}
