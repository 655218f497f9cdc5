/*
 * Keeps process-wide cast state in a lazily created singleton: the discovered routes, the selected
 * route and a connection state, with the Sender doing the Cast work. Sender's MediaRouter callback
 * fills the route map. Choosing a route runs launchReceiver, which connects a GoogleApiClient.
 * onConnected launches or joins the receiver app, registers the media channel and marks the state
 * connected. teardown undoes these steps in reverse. Every state change goes through
 * notifyConnectionChange, which broadcasts CONNECTION_STATE_CHANGE and shows or cancels the
 * ongoing notification. Player status updates broadcast MEDIA_STATE_CHANGE. createSender must run
 * before getSender returns anything but null.
 */
package com.lanvelix.cast.managers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.NotificationCompat;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.lanvelix.cast.CastNotificationDialog;
import com.lanvelix.cast.R;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class CastManager {
    /**
     * Broadcast actions sent through the application context. CastNotificationDialog listens for
     * the connection one.
     */
    public static final String CONNECTION_STATE_CHANGE = "com.lanvelix.cast.CONNECTION_STATE_CHANGE";
    public static final String MEDIA_STATE_CHANGE = "com.lanvelix.cast.MEDIA_STATE_CHANGE";
    /**
     * The same id is used to post and to cancel, so each post replaces the earlier notification.
     */
    public static final int NOTIFICATION_ID = 101;
    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_FAILED = 3;

    private static CastManager mInstance = null;
    /**
     * Keyed by route id and filled by Sender's route callbacks. Insertion order keeps the chooser
     * list in discovery order.
     */
    private Map<String, MediaRouter.RouteInfo> mRoutes;
    /**
     * Set by launchReceiver after connect is issued, and cleared by teardown.
     */
    private MediaRouter.RouteInfo mSelectedRoute;
    private Sender mSender;

    // internal data
    private int mConnectionState = STATE_IDLE;

    private CastManager() {
        mRoutes = new LinkedHashMap<String, MediaRouter.RouteInfo>();
    }

    /**
     * Creates the single instance on first call, with no routes and the idle state.
     */
    public static CastManager getInstance() {
        if (mInstance == null) {
            mInstance = new CastManager();
        }

        return mInstance;
    }

    /**
     * Returns the live map, not a copy, so callers see routes added or removed afterwards.
     */
    public Map<String, MediaRouter.RouteInfo> getRoutes() {
        return mRoutes;
    }

    public MediaRouter.RouteInfo getSelectedRoute() {
        return mSelectedRoute;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    /**
     * Only the first call builds a sender. Later calls ignore their context.
     */
    public void createSender(Context context) {
        if (mSender == null) {
            mSender = new Sender(context, this);
        }
    }

    public Sender getSender() {
      return mSender;
    }

    /**
     * Owns the Cast connection and remote player. It writes the manager's state fields directly,
     * and each state change passes through notifyConnectionChange.
     */
    public static class Sender {
        public static final int MEDIA_UNKNOWN = 0;
        public static final int MEDIA_PHOTO = 1;
        public static final int MEDIA_VIDEO = 2;
        /**
         * Null until the first player status update arrives.
         */
        @Nullable
        private MediaStatus mMediaStatus;
        private String mAppId;
        private Context mAppContext;
        private CastManager mManager;
        private MediaRouter mMediaRouter;
        private MediaRouteSelector mMediaRouteSelector;
        private MediaRouterCallback mMediaRouterCallback;
        private GoogleApiClient mApiClient;
        private ConnectionCallbacks mConnectionCallbacks;
        private ConnectionFailedListener mConnectionFailedListener;
        private CastClientListener mCastClientListener;
        private RemoteMediaPlayer mMediaPlayer;
        private MediaPlayerStatusListener mMediaPlayerStatusListener;
        /**
         * Set when the connection is suspended, so the next onConnected reconnects instead of
         * launching the app.
         */
        private boolean mWaitingForReconnect;
        /**
         * True only after launchApplication succeeds. teardown stops the receiver app only when
         * this is set.
         */
        private boolean mApplicationStarted;
        /**
         * These are cleared whenever the connection state actually changes, so they describe media
         * loaded on the current connection.
         */
        private String mLastPlayedMediaId = null;
        private int mLastPlayedMediaType = MEDIA_UNKNOWN;

        /**
         * If Play Services is missing, this returns before any field is set, including mManager.
         * Methods that guard on mManager or mMediaPlayer then do nothing.
         */
        private Sender(Context context, CastManager mgr) {
            try {
                int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

                if (result != ConnectionResult.SUCCESS) {
                    Log.w(getClass().getName(), "Google Play Services not available or wrong version, result " + result);
                    return;
                }
            } catch (Exception e) {
                Log.w(getClass().getName(), "Google Play Services not available or wrong version \n" + e.toString());
                return;
            }

            try {
                mAppId = context.getString(R.string.CAST_APP_ID);
                mAppContext = context.getApplicationContext();
                mManager = mgr;
                mMediaRouter = MediaRouter.getInstance(mAppContext);
                mMediaRouterCallback = new MediaRouterCallback();
                // Only devices that can run the receiver app with this id match the control
                // category, so only they reach the route map.
                mMediaRouteSelector = new MediaRouteSelector.Builder().addControlCategory(
                        CastMediaControlIntent.categoryForCast(mAppId)).build();
                mConnectionCallbacks = new ConnectionCallbacks();
                mConnectionFailedListener = new ConnectionFailedListener();
                mMediaPlayer = new RemoteMediaPlayer();
                mMediaPlayerStatusListener = new MediaPlayerStatusListener();
                mMediaPlayer.setOnStatusUpdatedListener(mMediaPlayerStatusListener);
                mCastClientListener = new CastClientListener();

                // Active scanning makes the router report matching devices to MediaRouterCallback,
                // which fills the route map.
                mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
                // Launches only when the manager already has a selected route and no client
                // exists.
                reconnectChannels();
            } catch (Exception e) {
                Log.e(getClass().getName(), e.toString());
            }
        }

        /**
         * Re-sends the current state without changing it. Route callbacks use it so listeners
         * refresh.
         */
        private void notifyConnectionChange() {
            notifyConnectionChange(mManager.getConnectionState());
        }

        /**
         * The broadcast is sent even when the state is unchanged. Idle and failed cancel the
         * notification, while connecting and connected post or refresh it.
         */
        private void notifyConnectionChange(int state) {
            try {
                if (mManager.mConnectionState != state) {
                    mLastPlayedMediaId = null;
                    mLastPlayedMediaType = MEDIA_UNKNOWN;
                    mManager.mConnectionState = state;
                }

                Intent intent = new Intent();
                intent.setAction(CONNECTION_STATE_CHANGE);
                mAppContext.sendBroadcast(intent);

                if (state == STATE_IDLE || state == STATE_FAILED) {
                    cancelConnectedNotification();
                } else {
                    showConnectedNotification();
                }

            } catch (Exception e) {
                Log.e(getClass().getName(), e.toString());
            }
        }

        private void notifyMediaChange() {
            try {
                Intent intent = new Intent();
                intent.setAction(MEDIA_STATE_CHANGE);
                mAppContext.sendBroadcast(intent);
            } catch (Exception e) {
                Log.e(getClass().getName(), e.toString());
            }
        }

        public MediaStatus getMediaStatus() {
            return mMediaStatus;
        }

        /**
         * The null check on mApiClient keeps a second client from being built while one exists.
         */
        public void reconnectChannels() {
            if (mManager != null) {
                try {
                    if (mManager.getSelectedRoute() != null && mApiClient == null) {
                        launchReceiver(mManager.getSelectedRoute());
                    }
                } catch (Exception e) {
                    Log.e(getClass().getName(), e.toString());
                }
            }
        }

        /**
         * Broadcasts connecting first, then starts an asynchronous connect. Its outcome arrives
         * later in ConnectionCallbacks or ConnectionFailedListener.
         */
        private void launchReceiver(MediaRouter.RouteInfo route) {
            try {
                // send opening event
                notifyConnectionChange(STATE_CONNECTING);

                // The CastDevice comes from the route's extras bundle. When that yields null, no
                // client is built and no route is recorded.
                CastDevice castDevice = CastDevice.getFromBundle(route.getExtras());

                if (castDevice != null) {
                    Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(castDevice, mCastClientListener);

                    mApiClient = new GoogleApiClient.Builder(mAppContext)
                            .addApi(Cast.API, apiOptionsBuilder.build())
                            .addConnectionCallbacks(mConnectionCallbacks)
                            .addOnConnectionFailedListener(mConnectionFailedListener)
                            .build();

                    mApiClient.connect();
                    mManager.mSelectedRoute = route;
                }
            } catch (Exception e) {
                Log.e(getClass().getName(), e.toString());
            }
        }

        public void disconnectReceiver() {
            teardown();
        }

        /**
         * Sends messages in the player's namespace to mMediaPlayer, so load, pause and status
         * updates work. This needs a connected client with the app running.
         */
        private void createMediaChannel() {
            try {
                Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mMediaPlayer.getNamespace(), mMediaPlayer);
            } catch (IOException e) {
                Log.e(getClass().getName(), "Exception while creating media channel", e);
            }
        }

        /**
         * When idle or failed, lists the known routes by name. Otherwise it opens
         * CastNotificationDialog to control the active connection.
         */
        public void promptSelectDevice(Context context) {
            if (mManager != null) {
                if (mManager.getConnectionState() == STATE_IDLE || mManager.getConnectionState() == STATE_FAILED ) {
                    // The keys are copied to an array so a tapped index maps to a route id. The
                    // route is then looked up again in the live map at click time.
                    final String[] keys = mManager.getRoutes().keySet().toArray(new String[mManager.getRoutes().keySet().size()]);
                    CharSequence items[] = new CharSequence[keys.length];

                    for (int i = 0; i < keys.length; i++) {
                        items[i] = mManager.getRoutes().get(keys[i]).getName();
                    }

                    AlertDialog.Builder mediaRouteDialogFactory = new AlertDialog.Builder(context);
                    mediaRouteDialogFactory.setTitle(R.string.mr_media_route_chooser_title);
                    mediaRouteDialogFactory.setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    MediaRouter.RouteInfo route = mManager.getRoutes().get(keys[whichButton]);
                                    launchReceiver(route);
                                }
                            }
                    );
                    mediaRouteDialogFactory.setNegativeButton(android.R.string.cancel, null);
                    mediaRouteDialogFactory.setIcon(R.drawable.ic_cast_device_selector);

                    mediaRouteDialogFactory.show();
                } else {
                    Intent intent = new Intent(context, CastNotificationDialog.class);
                    context.startActivity(intent);
                }
            }
        }

        /**
         * Works only while connected, and loads with autoplay on. The id and type are recorded as
         * soon as the load is sent, not when it completes.
         */
        public void play(MediaInfo mediaInfo, String mediaId, int mediaType) {

            if (mManager != null && mManager.getConnectionState() == STATE_CONNECTED) {
                try {
                    mMediaPlayer.load(mApiClient, mediaInfo, true);
                    mLastPlayedMediaId = mediaId;
                    mLastPlayedMediaType = mediaType;
                } catch (Exception e) {
                    Log.e(getClass().getName(), e.toString());
                }
            }
        }

        /**
         * Like resume and stop, this does nothing unless the state is connected.
         */
        public void pause() {
            if (mManager != null && mManager.getConnectionState() == STATE_CONNECTED) {
                try {
                    mMediaPlayer.pause(mApiClient);
                } catch (Exception e) {
                    Log.e(getClass().getName(), e.toString());
                }
            }
        }


        public void resume() {
            if (mManager != null && mManager.getConnectionState() == STATE_CONNECTED) {
                try {
                    mMediaPlayer.play(mApiClient);
                } catch (Exception e) {
                    Log.e(getClass().getName(), e.toString());
                }
            }
        }

        public void stop() {
            if (mManager != null && mManager.getConnectionState() == STATE_CONNECTED) {
                try {
                    mMediaPlayer.stop(mApiClient);
                } catch (Exception e) {
                    Log.e(getClass().getName(), e.toString());
                }
            }
        }

        /**
         * Relative change, clamped by setVolume. For example, 0.9 plus 0.2 gives 1.1, which is
         * sent as 1.0.
         */
        public void changeVolume(double change) {
            if (mMediaPlayer != null) {
                double volume = getVolume();
                setVolume(volume + change);
            }
        }

        /**
         * Falls back to 0.5 when there is no player or the query throws, such as when no client is
         * connected.
         */
        public double getVolume() {
            double newVolume = 0.5;
            if (mMediaPlayer != null) {
                try {
                    newVolume = Cast.CastApi.getVolume(mApiClient);
                } catch (Exception e) {
                    Log.e(getClass().getName(), "unable to get volume", e);
                }
            }
            return newVolume;
        }

        /**
         * Clamps to the 0.0 to 1.0 range the Cast volume uses. For example, -0.1 is sent as 0.0.
         */
        public void setVolume(double newVolume) {
            if (mMediaPlayer != null) {
                if (newVolume > 1.0) {
                    newVolume = 1.0;
                } else if (newVolume < 0.0) {
                    newVolume = 0.0;
                }
                try {
                    Cast.CastApi.setVolume(mApiClient, newVolume);
                } catch (Exception e) {
                    Log.e(getClass().getName(), "unable to set volume", e);
                }
            }
        }

        /**
         * Stops the receiver app if this sender started or joined it, stops loaded media, then
         * disconnects and drops the client. It clears the selected route and broadcasts idle. A
         * failed state is left as is, so the dialog still shows the failure and the chooser stays
         * available.
         */
        private void teardown() {
            if (mManager != null) {
                if (mApiClient != null) {
                    if (mApplicationStarted) {
                        // stop the receiver application
                        try {
                            Log.d(getClass().getName(), "Stopping cast application...");
                            Cast.CastApi.stopApplication(mApiClient);
                        } catch (Exception e) {
                            Log.e(getClass().getName(), "Exception while removing application", e);
                        }

                        mApplicationStarted = false;
                    }

                    if (mApiClient.isConnected()) {
                        try {
                            // stop the player if media is loaded
                            MediaInfo info = mMediaPlayer.getMediaInfo();
                            if (info != null) {
                                mMediaPlayer.stop(mApiClient);
                            }
                        } catch (Exception e) {
                            Log.e(getClass().getName(), e.toString());
                        }

                        mApiClient.disconnect();
                    }

                    mApiClient = null;
                }
                mManager.mSelectedRoute = null;
                if (mManager.getConnectionState() != STATE_FAILED) {
                    notifyConnectionChange(STATE_IDLE);
                }
            }
        }

        @SuppressLint("InlinedApi")
        private int getNotificationDialogFlags() {
            // An activity started from the notification needs a new task. Clearing the task leaves
            // only the dialog in it.
            return Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        }

        /**
         * Inserts the device name into the title format, or an empty string when no route is
         * selected.
         */
        public String getNotificationTitle() {
            String mDeviceName = "";
            if (mManager.getSelectedRoute() != null) {
                mDeviceName = mManager.getSelectedRoute().getName();
            }
            return String.format(mAppContext.getString(R.string.title_cast_notification), mDeviceName);
        }

        private void showConnectedNotification() {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mAppContext);
            notificationBuilder.setSmallIcon(R.drawable.ic_notification_media_route);
            notificationBuilder.setContentTitle(getNotificationTitle());
            notificationBuilder.setContentText(mAppContext.getString(R.string.msg_cast_notification));

            Intent notificationIntent = new Intent(mAppContext, CastNotificationDialog.class);
            notificationIntent.setFlags(getNotificationDialogFlags());

            // With request code 0 and FLAG_UPDATE_CURRENT, one PendingIntent is reused, and its
            // extras are updated on each post.
            PendingIntent notificationPendingIntent = PendingIntent.getActivity(mAppContext, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(notificationPendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }

        private void cancelConnectedNotification() {
            NotificationManager notificationManager =
                    (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.cancel(NOTIFICATION_ID);
        }

        public String getLastPlayedMediaId() {
            return mLastPlayedMediaId;
        }

        public int getLastPlayedMediaType() {
            return mLastPlayedMediaType;
        }

        /**
         * Sets the failed state before teardown, so teardown does not replace it with idle.
         */
        private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                Log.e(getClass().getName(), "Connection failed, error code " + result.getErrorCode());
                notifyConnectionChange(STATE_FAILED);
                teardown();
            }
        }

        private class CastClientListener extends Cast.Listener {
            @Override
            public void onApplicationStatusChanged() {
                if (mApiClient != null) {
                    Log.d(getClass().getName(), "onApplicationStatusChanged: " + Cast.CastApi.getApplicationStatus(mApiClient));
                }
            }

            @Override
            public void onApplicationDisconnected(int errorCode) {
                // Any disconnect of the receiver app tears the connection down and reports idle.
                teardown();
            }
        }

        private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

            @Override
            public void onConnected(Bundle bundle) {
                // A reconnect after suspension takes this branch and does not launch the receiver
                // application again; the media channel is registered again and the state is
                // connected once more.
                if (mWaitingForReconnect) {
                    mWaitingForReconnect = false;
                    // mApiClient is still set at this point, so reconnectChannels launches nothing
                    // here.
                    reconnectChannels();
                    createMediaChannel();
                    notifyConnectionChange(STATE_CONNECTED);
                } else {
                    try {
                        // With relaunch false a running instance is joined. The media channel is
                        // registered whether the app was launched or joined.
                        Cast.CastApi.launchApplication(mApiClient, mAppId, false).setResultCallback(
                                new ResultCallback<Cast.ApplicationConnectionResult>() {
                                    @Override
                                    public void onResult(Cast.ApplicationConnectionResult result) {
                                        Status status = result.getStatus();
                                        if (status.isSuccess()) {
                                            // Lets teardown later stop the application.
                                            mApplicationStarted = true;

                                            createMediaChannel();

                                            notifyConnectionChange(STATE_CONNECTED);
                                        } else {
                                            // A launch failure leaves the state connecting, so
                                            // teardown reports idle rather than failed.
                                            teardown();
                                        }
                                    }
                                }
                        );
                    } catch (Exception e) {
                        Log.e(getClass().getName(), "Failed to launch application", e);
                    }
                }
            }

            @Override
            public void onConnectionSuspended(int i) {
                // Idle cancels the notification until the client reconnects.
                notifyConnectionChange(STATE_IDLE);
                mWaitingForReconnect = true;
            }
        }

        /**
         * Routes are keyed by id, so a route reported again under the same id replaces its entry.
         * Each change re-sends the connection state so listeners can refresh.
         */
        private class MediaRouterCallback extends MediaRouter.Callback {
            @Override
            public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
                // add route to map
                mManager.getRoutes().put(route.getId(), route);
                Log.d(getClass().getName(), "Added route " + route);
                notifyConnectionChange();
            }

            @Override
            public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
                // remove route from map
                mManager.getRoutes().remove(route.getId());
                Log.d(getClass().getName(), "Removed route " + route);
                notifyConnectionChange();
            }
        }

        private class MediaPlayerStatusListener implements RemoteMediaPlayer.OnStatusUpdatedListener {
            @Override
            public void onStatusUpdated() {
                // Stores the latest status for getMediaStatus. MEDIA_STATE_CHANGE is broadcast on
                // every update, even when the status is null.
                mMediaStatus = mMediaPlayer.getMediaStatus();
                if (mMediaStatus != null) {
                    Log.d(getClass().getName(), "MediaPlayer: state=" + mMediaStatus.getPlayerState() + ", reason=" + mMediaStatus.getIdleReason());
                }

                notifyMediaChange();
            }
        }
    }
}
