/*
 * Plays one local video full screen from the local path of the VIDEO extra, keeping the screen on
 * during playback. The playback position survives recreation: onSaveInstanceState pauses the video
 * and stores the position, onCreate reads it back, and the prepared listener seeks to it. A status
 * line shows a buffering message until the player is prepared, or a metadata message when the path
 * is missing, and the end of playback closes the activity.
 */
package com.lanvelix.micasa.ui.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.models.LocalMedia;

public class LocalVideoPlayer extends Activity {
    public static final String VIDEO = "video";

    /**
     * Milliseconds; 0 means start from the beginning, so onPrepared skips the seek.
     */
    private int mPosition = 0;

    private MediaController mMediaController;
    private VideoView mVideoView;
    private TextView mStatusView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature is requested before setContentView, which Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.video_player_controller);
        LocalMedia video = (LocalMedia) getIntent().getSerializableExtra(VIDEO);
        mStatusView = (TextView) findViewById(R.id.status);

        // Without a path no player or controller is created, so later handlers find them null.
        if (video.getLocalPath() == null) {
            mStatusView.setText(R.string.msg_video_corrupt_metadata);
        } else {
            if (savedInstanceState != null
                    && savedInstanceState.containsKey("position")) {
                mPosition = savedInstanceState.getInt("position", 0);
                Log.d(getClass().getName(), "onCreate:position=" + mPosition);
            }

            // Creating media controller
            mMediaController = new MediaController(this);

            mVideoView = (VideoView) findViewById(R.id.video);

            mVideoView.setVideoURI(Uri.parse(video.getLocalPath()));
            mVideoView.setMediaController(mMediaController);
            mVideoView.setOnPreparedListener(mOnPreparedListener);
            mVideoView.setOnCompletionListener(mOnCompletionListener);
            mVideoView.requestFocus();
            // start may come before preparation; VideoView begins playing once it is prepared.
            mVideoView.start();

            mStatusView.setText(R.string.msg_buffering);
        }
    }

    private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.d(LocalVideoPlayer.class.getName(), "onPrepared");
            if (mPosition > 0) {
                mVideoView.seekTo(mPosition);
            }
            // Clearing the status removes the buffering message set in onCreate.
            mStatusView.setText("");
        }
    };

    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.d(LocalVideoPlayer.class.getName(), "onCompletion");
            finish();
        }

    };

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Stores the current playback position in the Bundle
        if (mVideoView != null) {
            mVideoView.pause();
            mPosition = mVideoView.getCurrentPosition();
        }
        bundle.putInt("position", mPosition);
        Log.d(getClass().getName(), "onSaveInstanceState:position=" + mPosition);
    }

    /**
     * Shows the playback controls on a tap; it does nothing when no video was loaded.
     */
    public void onLayoutClick(View view) {
        if (mMediaController != null)
            mMediaController.show();
    }
}
