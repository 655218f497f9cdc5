// Stand-in for Google Play services' cast MediaStatus: a receiver's player state as last reported.
package com.google.android.gms.cast;

public final class MediaStatus {
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;
    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_FINISHED = 1;
    public static final int IDLE_REASON_CANCELED = 2;

    /**
     * Only the player state and idle reason are kept, unlike Play services' MediaStatus, which
     * also reports media info, stream position and volume.
     */
    private final int mPlayerState;
    private final int mIdleReason;

    MediaStatus(int playerState, int idleReason) {
        mPlayerState = playerState;
        mIdleReason = idleReason;
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    public int getIdleReason() {
        return mIdleReason;
    }
}
