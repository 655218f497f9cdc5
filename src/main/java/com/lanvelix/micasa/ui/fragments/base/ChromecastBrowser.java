/*
 * Shows the current photo or video of an image browser on a cast receiver, using the sender held
 * by the CastManager singleton. A page change or a new connection sends the current photo, but
 * only when its id differs from the last one sent. Opening a video tries the receiver first and
 * falls back to the inherited player. A broadcast receiver, registered only between onResume and
 * onPause, reports media status changes. Each change shows or hides the on-screen media
 * controller, and after a finished or canceled video it sends the current photo again.
 */
package com.lanvelix.micasa.ui.fragments.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.lanvelix.cast.managers.CastManager;
import com.lanvelix.micasa.R;
import com.lanvelix.micasa.models.Video;
import com.lanvelix.micasa.models.WebPhoto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Image browser that can show the current photo or video on a cast receiver.
 */
public abstract class ChromecastBrowser extends WebImageBrowser {


    /**
     * Step passed to changeVolume for each volume key press; volume down passes its negation, so
     * one up press and one down press cancel out.
     */
    private static final double VOLUME_INCREMENT = 0.1;
    /**
     * Created in onActivityCreated, registered in onResume and unregistered in onPause, so status
     * updates arrive only while the fragment is resumed.
     */
    private BroadcastReceiver mStateChangeReceiver;
    private View mMediaController;
    private TextView mReceiverTitle;
    private View mPauseButton;
    private View mResumeButton;


    /**
     * Nothing is cached in the fragment; every call asks the CastManager singleton again, and
     * getSender goes through it too.
     */
    private CastManager getManager(){
        return CastManager.getInstance();
    }

    private CastManager.Sender getSender(){
        return getManager().getSender();
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The action is checked again inside onReceive, so an intent with any other action does
        // nothing.
        mStateChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Must stay equal to the action added to the filter in onResume, or no update
                // would ever reach onMediaStateChange.
                String showActionBroadcast = "com.lanvelix.cast.MEDIA_STATE_CHANGE";
                if (showActionBroadcast.equals(intent.getAction())) {
                    // update the UI to reflect the new media state.
                    onMediaStateChange();
                }
            }
        };

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views looked up below must exist in the layout that super inflates; any failure
        // while wiring them is logged and the partly wired view is still returned.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        try {

            mMediaController = view.findViewById(R.id.media_controller);

            // get a reference to receiver name display
            mReceiverTitle = (TextView) view.findViewById(R.id.receiver_title);

            // handle the pause/resume button callbacks
            mPauseButton = view.findViewById(R.id.pause_button);
            mResumeButton = view.findViewById(R.id.resume_button);
            // Pause and resume share one spot; updateMediaController keeps exactly one of the two
            // visible.
            mPauseButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getSender().pause();
                }
            });
            mResumeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getSender().resume();
                }
            });
            // handle the stop button callback
            view.findViewById(R.id.stop_button).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getSender().stop();
                }
            });


            // Both the down and the up events of the volume keys are consumed, so the device's own
            // volume stays put, but only the down event changes the receiver volume. Example: one
            // press gives ACTION_DOWN, which adds 0.1, then ACTION_UP, which is consumed with no
            // change. Other keys and any exception return false.
            view.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    try{
                        int action = event.getAction();
                        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){
                            if(action == KeyEvent.ACTION_DOWN){
                                getSender().changeVolume(VOLUME_INCREMENT);
                            }
                            return true;
                        }else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
                            if(action == KeyEvent.ACTION_DOWN){
                                getSender().changeVolume(-VOLUME_INCREMENT);
                            }
                            return true;
                        }
                    }catch(Exception e){
                        Log.e(getClass().getName(), e.toString());
                    }

                    return false;
                }
            });


        }catch (Exception e){
            Log.e(getClass().getName(), e.toString());
        }

        return view;
    }


    @Override
    public void onResume() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.lanvelix.cast.MEDIA_STATE_CHANGE");
            // A failed registration is logged rather than thrown, so resuming goes on without
            // status updates.
            getActivity().registerReceiver(mStateChangeReceiver, filter);
        }catch(Exception e){
            Log.e(getClass().getName(), e.toString());
        }
        super.onResume();

        // Runs after registering so the controller matches the sender's current status, which may
        // have changed while no receiver was registered.
        onMediaStateChange();
    }

    @Override
    public void onPause() {
        try{
            // Unregistering a receiver that was never registered throws on Android; that is caught
            // here so super.onPause still runs.
            getActivity().unregisterReceiver(mStateChangeReceiver);
        }catch (Exception e){
            Log.e(getClass().getName(), e.toString());
        }

        super.onPause();
    }


    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        playPhotoIfChanged();
    }

    /**
     * Sends only when the pager exists, the cast is connected, there is a current item with a
     * non-null id, and that id differs from the sender's last played id. Reconnecting or
     * reselecting the same page therefore does not resend the same photo.
     */
    private void playPhotoIfChanged() {

        if(getPager()!=null){
            if(getManager().getConnectionState() == CastManager.STATE_CONNECTED){

                WebPhoto webImage = getCurrentItem();
                if(webImage!=null){
                    if(webImage.getPicasaId()!= null){
                        if(!webImage.getPicasaId().equals(getSender().getLastPlayedMediaId())) {
                            playPhoto();
                        }
                    }
                }
            }
        }
    }

    /**
     * The title prefers a non-empty description, so a description of "" keeps the plain title. The
     * controller is hidden at the end even when nothing was sent because the cast is not connected
     * or there is no current item.
     */
    private void playPhoto() {

        if(getManager().getConnectionState() == CastManager.STATE_CONNECTED){

            WebPhoto webImage = getCurrentItem();

            if(webImage!=null){

                String title = webImage.getTitle();
                if(webImage.getDescription()!=null && webImage.getDescription().length()>0)
                    title = webImage.getDescription();

                MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_PHOTO);
                mediaMetadata.putString(MediaMetadata.KEY_TITLE, title);

                String url = webImage.getBrowseablePhoto().getUrl();
                // The content type is fixed to JPEG, and the stream type is NONE because a still
                // image is not streamed.
                final MediaInfo mediaInfo = new MediaInfo.Builder(url)
                        .setContentType("image/jpeg")
                        .setStreamType(MediaInfo.STREAM_TYPE_NONE)
                        .setMetadata(mediaMetadata)
                        .build();

                // The id and MEDIA_PHOTO passed here are what getLastPlayedMediaId and
                // getLastPlayedMediaType report later to playPhotoIfChanged and
                // onMediaStateChange.
                getSender().play(mediaInfo, webImage.getPicasaId(), CastManager.Sender.MEDIA_PHOTO);

            }

        }

        updateMediaController(View.INVISIBLE, false);
    }

    /**
     * Falls back to the inherited player whenever playVideo returns false: not connected, no
     * current item, or an exception.
     */
    @Override
    protected void launchVideoPlayer(WebPhoto webImage){

        boolean launched = playVideo();
        if(!launched){
            super.launchVideoPlayer(webImage);
        }
    }



    /**
     * Returns true only once play has been called. An item with an empty video list throws at
     * get(0), and the exception is caught here, so the result is false.
     */
    private boolean playVideo() {
        boolean success = false;
        try {

            if (getManager().getConnectionState() == CastManager.STATE_CONNECTED) {

                WebPhoto webImage = getCurrentItem();

                if (webImage != null) {

                    String title = webImage.getTitle();
                    if (webImage.getDescription() != null && webImage.getDescription().length() > 0)
                        title = webImage.getDescription();

                    ArrayList<Video> videos = webImage.getVideos();

                    // widest video first
                    Collections.sort(videos, new Comparator<Video>() {
                        @Override
                        public int compare(Video green, Video red) {
                            return Integer.compare(red.getWidth(), green.getWidth());
                        }
                    });

                    Video video = videos.get(0);

                    MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                    mediaMetadata.putString(MediaMetadata.KEY_TITLE, title);

                    String url = video.getUrl();
                    final MediaInfo mediaInfo = new MediaInfo.Builder(url)
                            .setContentType(webImage.getContentType())
                            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                            .setMetadata(mediaMetadata)
                            .build();


                    getSender().play(mediaInfo, webImage.getPicasaId(), CastManager.Sender.MEDIA_VIDEO);
                    success = true;


                }

            }

        }catch (Exception e){
            Log.e(getClass().getName(), e.toString());
            success = false;
        }

        return success;
    }



    /**
     * Connected sends the current photo if it changed. Failed and idle hide the controller.
     * Connecting only shows a toast.
     */
    @Override
    protected void onConnectionStateChange(){
        super.onConnectionStateChange();

        int state = getManager().getConnectionState();

        // Only the connected state sends anything. The failed and idle states hide the controller
        // because no receiver is playing.
        if(state == CastManager.STATE_CONNECTED){
            playPhotoIfChanged();
        }else if(state == CastManager.STATE_CONNECTING) {
            Toast.makeText(getActivity(), R.string.toast_connecting, Toast.LENGTH_LONG).show();
        }else if(state == CastManager.STATE_FAILED){
            Toast.makeText(getActivity(), R.string.toast_connection_failed, Toast.LENGTH_LONG).show();
            updateMediaController(View.INVISIBLE, false);
        }else if(state == CastManager.STATE_IDLE){
            updateMediaController(View.INVISIBLE, false);
        }

    }

    /**
     * A null status leaves the whole UI untouched. Otherwise the receiver title is set to the
     * selected route's name, or cleared when there is no route.
     */
    private void onMediaStateChange() {

        MediaStatus mediaStatus = getSender().getMediaStatus();
        if ((mediaStatus != null)) {

            // update the name of the receiver device currently connected to in the
            // media controller
            MediaRouter.RouteInfo route = getManager().getSelectedRoute();
            if (route == null) {
                mReceiverTitle.setText("");
            } else {
                mReceiverTitle.setText(route.getName());
            }

            // update the media controller based on the state of the media player at the
            // receiver
            int state = mediaStatus.getPlayerState();
            int idleReason = mediaStatus.getIdleReason();
            // Buffering and playing show the pause button, paused shows the resume button, and
            // idle or any other state hides the controller.
            if (state == MediaStatus.PLAYER_STATE_BUFFERING) {
                updateMediaController(View.VISIBLE, false);
            } else if (state == MediaStatus.PLAYER_STATE_PLAYING) {
                updateMediaController(View.VISIBLE, false);
            } else if (state == MediaStatus.PLAYER_STATE_PAUSED) { // player is in pause
                // mode
                updateMediaController(View.VISIBLE, true);
            } else if (state == MediaStatus.PLAYER_STATE_IDLE) {// player is idle
                updateMediaController(View.INVISIBLE, false);

                // after a video, go back to showing the current photo
                if(getSender().getLastPlayedMediaType() == CastManager.Sender.MEDIA_VIDEO){

                    // After a video that finished or was canceled, the current photo is
                    // sent again. Other idle reasons leave the receiver as it is.
                    if(idleReason == MediaStatus.IDLE_REASON_FINISHED){
                        playPhoto();
                    }else if(idleReason == MediaStatus.IDLE_REASON_CANCELED){
                        playPhoto();
                    }
                }

            }else {
                updateMediaController(View.INVISIBLE, false);
            }
        }
    }

    /**
     * visibility applies to the whole controller. showPlay true shows resume and hides pause; GONE
     * removes the hidden button from the layout.
     */
    private void updateMediaController(int visibility, boolean showPlay) {
        mMediaController.setVisibility(visibility);
        mPauseButton.setVisibility(showPlay? View.GONE :  View.VISIBLE);
        mResumeButton.setVisibility(showPlay ? View.VISIBLE : View.GONE);
    }

    /**
     * Unlike the view's key listener, this returns true only for the ACTION_DOWN of a volume key,
     * so the matching up events are reported as unhandled. An exception is logged and gives false.
     */
    public boolean onVolumePress(KeyEvent event) {
        try {

            boolean handled = false;
            int keyCode = event.getKeyCode();
            int action = event.getAction();
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (action == KeyEvent.ACTION_DOWN) {
                        getSender().changeVolume(VOLUME_INCREMENT);
                        handled = true;
                    }
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (action == KeyEvent.ACTION_DOWN) {
                        getSender().changeVolume(-VOLUME_INCREMENT);
                        handled = true;
                    }
                    break;
                default:
                    break;
            }

            return handled;

        }catch (Exception e){
            Log.e(getClass().getName(), e.toString());
            return false;
        }
    }


    @Override
    protected boolean allowPauseSlidehow(){
        boolean allowed = true;
        try {
            if(getManager().getConnectionState() == CastManager.STATE_CONNECTED)
                allowed = false;
        }catch (Exception e){
            Log.e(getClass().getName(), e.toString());
        }
        return allowed;
    }
}
