/*
 * Plays one of a photo's videos full screen and finishes when playback completes. onCreate sorts
 * the photo's videos, picks the one at mVideoIndex, starts it and shows a buffering message. When
 * the player is prepared, the listener seeks to any position restored from a saved instance state
 * and clears the message. onSaveInstanceState pauses and stores the current position so a
 * recreated activity resumes there.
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
import com.lanvelix.micasa.models.GenericPhoto;
import com.lanvelix.micasa.models.Video;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WebVideoPlayer extends Activity {
	MediaController mMediaController;
	VideoView mVideoView;
	TextView mStatusView;
	ArrayList<Video> mVideos;
	/**
	 * Playback offset in milliseconds; 0 means start from the beginning, so the prepared listener
	 * skips the seek.
	 */
	int mPosition = 0;
	int mVideoIndex = 0;
	BroadcastReceiver mScreenOffReceiver;
	private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener(){
		@Override
		public void onPrepared(MediaPlayer mp) {
			Log.d(WebVideoPlayer.class.getName(), "onPrepared");			
			// Runs once the stream is prepared, so the restored offset is applied to the loaded
			// video.
			if (mPosition>0){
				mVideoView.seekTo(mPosition);
            }
            mStatusView.setText("");			
		}		 
	};
	
	private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener(){
		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.d(WebVideoPlayer.class.getName(), "onCompletion");		
			// Ends the activity after one video; nothing advances to another entry in the list.
			finish();
		}		 
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to be called before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the screen from turning off during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.video_player_controller);
        
        GenericPhoto photo = (GenericPhoto) getIntent().getSerializableExtra("photo");
        // The list must hold at least one video, since the entry at mVideoIndex, 0, is read below.
        mVideos = photo.getVideos();
        // Sorts ascending by width, so index 0 picks the narrowest video.
        Collections.sort(mVideos, new Comparator<Video>() {
			@Override
			public int compare(Video lhs, Video rhs) {
				return Integer.compare(lhs.getWidth(), rhs.getWidth());
			}			
		});
        
        // Only present when the activity is recreated; a saved value of 42000 resumes 42 seconds
        // in.
        if (savedInstanceState != null && savedInstanceState.containsKey("position")){
        	mPosition = savedInstanceState.getInt("position", 0);
        	Log.d(getClass().getName(), "onCreate:position="+mPosition);
        }
        
        mMediaController = new MediaController(this);
        mVideoView = (VideoView) findViewById(R.id.video);
        mStatusView = (TextView) findViewById(R.id.status);

        mVideoView.setVideoURI(Uri.parse(mVideos.get(mVideoIndex).getUrl()));
        mVideoView.setMediaController(mMediaController);
        mVideoView.setOnPreparedListener(mOnPreparedListener);
        mVideoView.setOnCompletionListener(mOnCompletionListener);
        mVideoView.requestFocus();
        // VideoView accepts start before preparing ends: it records the request and playback
        // begins once the stream is prepared.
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

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);    	
    	// Pausing first keeps the stored offset at the frame last shown.
    	mVideoView.pause();
    	mPosition = mVideoView.getCurrentPosition();
    	outState.putInt("position", mPosition);
    	Log.d(getClass().getName(), "onSaveInstanceState:position="+mPosition);
    }
    
    public void onLayoutClick(View view){
        // Shows the playback controls on demand; the null check covers a call before onCreate made
        // the controller.
        if (mMediaController != null){
            mMediaController.show();
        }
    }
}
