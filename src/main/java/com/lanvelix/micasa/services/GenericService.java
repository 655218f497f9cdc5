/*
 * Base IntentService for the app's background jobs, holding shared broadcast actions, the
 * request-type extra key, notification ids and helpers for subclasses. onCreate fetches the
 * NotificationManager that showNotification relies on. One notification builder is created lazily
 * and reused for the life of the instance. A single WiFi lock field is meant to be acquired and
 * released in pairs by subclass work. authenticate refreshes the current account's credentials,
 * either synchronously through AuthenticationProxy or asynchronously through AccountManager, and
 * saves the account only on success.
 */
package com.lanvelix.micasa.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.AuthenticationManager;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.net.AuthenticationProxy;
import com.lanvelix.micasa.ui.activities.MainActivity;

@SuppressWarnings({"UnusedDeclaration"})
public abstract class GenericService extends IntentService {

    public static final String ACTION_LOCAL_DATA_CHANGE =
            "com.lanvelix.micasa.ACTION_LOCAL_DATA_CHANGE";
    public static final String ACTION_WEB_DATA_CHANGE =
            "com.lanvelix.micasa.ACTION_WEB_DATA_CHANGE";
    // Intent extra key under which callers pass the kind of request, for example UPLOAD_AUTO from
    // FileScanAlarmReceiver.
    public static final String REQUEST_TYPE = "requestType";

    // Notification ids. Posting again with the same id replaces the notification already shown
    // under that id.
    public static final int NOTIFICATION_PHOTO_UPLOAD = 1;
    public static final int NOTIFICATION_VIDEO_UPLOAD = 2;
    public static final int NOTIFICATION_MEDIA_DOWNLOAD = 3;
    public static final int NOTIFICATION_AUTH_FAILURE = 4;
    public static final int NOTIFICATION_QUOTA_EXCEEDED = 5;
    public static final int NOTIFICATION_PHOTO_MOVE = 6;
    public static final int NOTIFICATION_PHOTO_DELETE = 7;
    public static final int NOTIFICATION_MEDIA_RESCAN = 8;
    public static final int NOTIFICATION_PHOTO_CACHE = 9;

    // Built on the first showNotification call and reused by later calls.
    private NotificationCompat.Builder mNotificationBuilder;
    private NotificationManager mNotificationManager;
    // Null until the first successful acquire. A new lock replaces the field only when the
    // previous one is no longer held.
    private WifiManager.WifiLock mWiFiLock = null;

    public GenericService(String name) {
        super(name);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // showNotification depends on this, so notifications can only be posted after onCreate has
        // run.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }


    protected NotificationManager getNotificationManager() {
        return mNotificationManager;
    }


    protected boolean isWiFiOn() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // True only when the active network's type is WiFi.
        return cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
    }


    @SuppressLint("Wakelock")
    protected void acquireWiFiLock() {
        try {
            if(isWiFiOn()) {
                // A lock that is already held is left alone, so repeated calls do not stack
                // acquisitions on a reference-counted lock.
                if(mWiFiLock == null || !mWiFiLock.isHeld()) {
                    WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    if(wm != null) {
                        // Tagged with the runtime class name, so the lock can be traced to the
                        // concrete subclass.
                        mWiFiLock = wm.createWifiLock(getClass().getName());
                        mWiFiLock.acquire();
                        Log.d(getClass().getName(), "Acquired WiFi lock");
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, and the caller carries on without a lock.
            Log.e(getClass().getName(), e.toString());
        }
    }


    protected void releaseWiFiLock() {
        try {
            // Releases only a lock that is held, so calling this without a prior acquire just
            // logs.
            if(mWiFiLock != null && mWiFiLock.isHeld()) {
                mWiFiLock.release();
                Log.d(getClass().getName(), "Released WiFi lock");
            }
            else Log.d(getClass().getName(), "No WiFi lock found");
        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());
        }
    }
    
    
    protected void showNotification(int notifId, int drawId, String title, String msg,
            Class<?> handler) {
        
        // The icon, message text and click target are fixed on the first call. Later calls on the
        // same instance only change the title, so their drawId, msg and handler arguments are not
        // applied.
        if(mNotificationBuilder == null) {
            
            mNotificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(drawId)
                    .setContentText(msg);

            PendingIntent resultPendingIntent;
            if(handler == null) {
                // With no handler, the click target is an empty Intent with request code 0.
                resultPendingIntent = PendingIntent.getActivity(
                        this, 0, new Intent(), 0
                );
            }
            else {
                Intent resultIntent = new Intent(this, handler);
                // Adds the parent activities declared for MainActivity ahead of the handler
                // intent, so Back from the opened screen walks that stack.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(MainActivity.class);
                stackBuilder.addNextIntent(resultIntent);
                resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                0,
                                0
                        );
            }

            mNotificationBuilder.setContentIntent(resultPendingIntent);
        }
        
        mNotificationBuilder.setContentTitle(title);
        getNotificationManager().notify(notifId, mNotificationBuilder.build());
    }


    protected void showNotification(int notifId, int drawId, int titleLabelId, int msgLabelId,
            Class<?> handler) {
        // Resolves both string resources, then delegates to the String overload.
        showNotification(notifId, drawId, getString(titleLabelId), getString(msgLabelId), handler);
    }


    protected void showAuthenticationError() {
        // Opens MainActivity on tap, under NOTIFICATION_AUTH_FAILURE.
        showNotification(NOTIFICATION_AUTH_FAILURE, R.drawable.ic_stat_warning,
                R.string.stat_title_authentication_failure,
                R.string.stat_msg_authentication_failure, MainActivity.class);
    }


    /**
     * Refresh the authentication of the current account: OAUTH2 accounts are refreshed
     * through AuthenticationProxy, other accounts request a token from the Android
     * framework's AccountManager.
     */
    protected void authenticate() {

        final PicasaAccount picasaAccount = SettingsManager.getCurrentAccount(this);

        if(picasaAccount.isOauth2()) {

            try {
                AuthenticationProxy.refreshAccount(picasaAccount);
                // The auth time is stamped and the account saved only if refreshAccount returns
                // normally. On failure the stored account stays as it was and the auth error
                // notification is shown.
                picasaAccount.setAuthTime(System.currentTimeMillis());
                SettingsManager.setCurrentAccount(this, picasaAccount);
            } catch (Exception e) {
                Log.e(getClass().getName(), e.toString());
                showAuthenticationError();
            }

        }
        else { // built-in authenticator

            // get phone database of accounts
            AccountManager accountManager = AccountManager.get(this);

            // get reference to currently set built-in account
            final Account phoneAcct = AuthenticationManager.getBuiltInAccount(
                    accountManager, picasaAccount);
            // With no matching device account, no token is requested and only the error
            // notification appears.
            if(phoneAcct == null) {
                showAuthenticationError();
                return;
            }

            // The request runs asynchronously, so authenticate returns before the token arrives.
            // With notifyAuthFailure set to false the framework posts no notification of its own
            // when user input is needed. With a null handler the callback runs on the main thread.
            accountManager.getAuthToken(
                    phoneAcct, "lh2", false, new AccountManagerCallback<Bundle>() {

                        public void run(AccountManagerFuture<Bundle> future){
                            try {
                                // getResult throws if the request failed or was cancelled, which
                                // leads to the catch below.
                                Bundle bundle = future.getResult();
                                if(bundle != null) {
                                    String authToken = bundle.getString(
                                            AccountManager.KEY_AUTHTOKEN
                                    );
                                    // Logs only whether a token arrived, never its value.
                                    Log.d(getClass().getName(), "authToken = " + (authToken != null));
                                    // The in-memory account takes the token even when it is null,
                                    // but it is saved only when a token is present.
                                    picasaAccount.setAuthToken(authToken);

                                    if(authToken != null) {
                                        picasaAccount.setAuthTime(System.currentTimeMillis());
                                        SettingsManager.setCurrentAccount(
                                                GenericService.this, picasaAccount
                                        );
                                    }
                                }
                            }
                            catch (Exception e){
                                Log.e(getClass().getName(), e.toString());
                                showAuthenticationError();
                            }
                        }
                    }, null);

        }

    }


    protected void notifyDataChange(String action) {
        Intent intent = new Intent();
        // The broadcast carries only the action, with no extras, and is normally one of the
        // ACTION_ constants above.
        intent.setAction(action);
        sendBroadcast(intent);
    }


    /**
     * Check if network connection is on
     * @return True if an active connection is present, false otherwise
     */
    protected boolean isNetworkAvailable() {

        Context context = getApplicationContext();
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // True only when an active network exists and it is connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
