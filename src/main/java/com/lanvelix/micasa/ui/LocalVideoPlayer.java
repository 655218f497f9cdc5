/*
 * Plays one local video fullscreen with the screen kept on, using the local path of the LocalVideo
 * in the video extra. Playback starts in onCreate with a buffering status; once the player is
 * prepared, the status is cleared and any saved offset is sought. onSaveInstanceState pauses and
 * records the current offset so a recreated activity resumes there, and the activity finishes when
 * the video ends.
 */
package com.lanvelix.micasa.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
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
import com.lanvelix.micasa.models.LocalVideo;

public class LocalVideoPlayer extends Activity {

    MediaController mMediaController;
    VideoView mVideoView;
    TextView mStatusView;
    BroadcastReceiver mScreenOffReceiver;
    /**
     * Playback offset in milliseconds, restored from saved state and applied in onPrepared.
     */
    int mPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title must be removed before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the display awake while the video plays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        setContentView(R.layout.video_player_controller);
        // The video extra must be present; its local path becomes the playback URI.
        LocalVideo video = (LocalVideo)getIntent().getSerializableExtra("video");

        if (savedInstanceState != null && savedInstanceState.containsKey("position")) {
            mPosition = savedInstanceState.getInt("position", 0);
            Log.d(this.getClass().getName(),"onCreate:position="+mPosition);
        }

        mMediaController = new MediaController(this);
        mVideoView = (VideoView) findViewById(R.id.video);
        mStatusView = (TextView) findViewById(R.id.status);

        mVideoView.setVideoURI(Uri.parse(video.getLocalPath()));
        mVideoView.setMediaController(mMediaController);
        mVideoView.setOnPreparedListener(mOnPreparedListener);
        mVideoView.setOnCompletionListener(mOnCompletionListener);
        mVideoView.requestFocus();
        // start() is called before preparation finishes; the buffering text stays until onPrepared
        // clears it.
        mVideoView.start();
        mStatusView.setText(R.string.msg_buffering);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        mVideoView.pause();
        // VideoView reports milliseconds, which onPrepared later seeks back to.
        mPosition = mVideoView.getCurrentPosition();
        bundle.putInt("position", mPosition);
        Log.d(this.getClass().getName(),"onSaveInstanceState:position="+mPosition);
    }

    /**
     * Brings up the playback controls.
     */
    public void onLayoutClick(View view) {
        if (mMediaController != null) {
            mMediaController.show();
        }
    }

    private MediaPlayer.OnPreparedListener mOnPreparedListener =
            new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    Log.d(WebVideoPlayer.class.getName(), "onPrepared");
                    // Zero means play from the start, so no seek is needed.
                    if (mPosition > 0) {
                        mVideoView.seekTo(mPosition);
                    }
                    mStatusView.setText("");
                }
            };

    private MediaPlayer.OnCompletionListener mOnCompletionListener =
            new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    Log.d(WebVideoPlayer.class.getName(), "onCompletion");
                    // Closes the player when playback ends.
                    finish();
                }
            };
}
