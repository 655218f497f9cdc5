/*
 * Plays a web photo's video full screen with the screen kept on, picking the narrowest of its
 * video versions. The playback position is saved when instance state is saved, and it is restored
 * by seeking once the recreated player is prepared. The activity finishes when playback completes.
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
import com.lanvelix.micasa.models.Video;
import com.lanvelix.micasa.models.WebPhoto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WebVideoPlayer extends Activity {
    /**
     * Intent extra key for the Serializable WebPhoto whose videos are played.
     */
    public static final String PHOTO = "photo";
    private MediaController mMediaController;
    ArrayList<Video> mVideos;
    private VideoView mVideoView;
    private TextView mStatusView;
    /**
     * Playback position in milliseconds, restored from the "position" key; 0 means start from the
     * beginning.
     */
    private int mPosition = 0;

    /**
     * Never changed here, so the first entry after sorting plays.
     */
    int mVideoIndex = 0;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Called before setContentView, as window features must be requested before content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.video_player_controller);
        WebPhoto photo = (WebPhoto) getIntent().getSerializableExtra(PHOTO);
        mVideos = photo.getVideos();
        // Sorts the photo's list in place by width, ascending. Example: widths 1280 and 640 put
        // 640 first, and that one plays.
        Collections.sort(mVideos, new Comparator<Video>() {
            @Override
            public int compare(Video object1, Video object2) {
                return Integer.compare(object1.getWidth(), object2.getWidth());
            }
        });
        if (b != null) {
            if (b.containsKey("position")) {
                mPosition = b.getInt("position", 0);
                Log.d(this.getClass().getName(), "onCreate:position=" + mPosition);

            }
        }
        mMediaController = new MediaController(this);
        mVideoView = (VideoView) findViewById(R.id.video);
        mStatusView = (TextView) findViewById(R.id.status);
        // The list must hold at least one video.
        mVideoView.setVideoURI(Uri.parse(mVideos.get(mVideoIndex).getUrl()));
        mVideoView.setMediaController(mMediaController);
        mVideoView.setOnPreparedListener(mOnPreparedListener);
        mVideoView.setOnCompletionListener(mOnCompletionListener);
        mVideoView.requestFocus();
        // Playback is requested before preparation finishes, and the buffering text shows until
        // onPrepared clears it.
        mVideoView.start();
        mStatusView.setText(R.string.msg_buffering);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void onLayoutClick(View view) {
        if ((mMediaController != null))
            mMediaController.show();
    }

    private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mediaPlayer) {
            Log.d(WebVideoPlayer.class.getName(), "onPrepared");
            // Seeks only for a restored, positive position.
            if (mPosition > 0)
                mVideoView.seekTo(mPosition);
            mStatusView.setText("");
        }
    };
    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            Log.d(WebVideoPlayer.class.getName(), "onCompletion");

            finish();
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        mVideoView.pause();
        mPosition = mVideoView.getCurrentPosition();
        b.putInt("position", mPosition);
        Log.d(this.getClass().getName(), "onSaveInstanceState:position=" + mPosition);

    }

}
