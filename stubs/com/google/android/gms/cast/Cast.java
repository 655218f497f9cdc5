// Stand-in for Google Play services' Cast: the cast Api, its options and listener, and CastApi,
// which acts on the CastDevice a connected GoogleApiClient was built for.
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public final class Cast {
    /**
     * Connecting succeeds while the device is reachable.
     */
    public static final Api<CastOptions> API = new Api<CastOptions>() {
        @Override
        public int connect(CastOptions options) {
            return options.mDevice.isReachable() ? ConnectionResult.SUCCESS : ConnectionResult.NETWORK_ERROR;
        }
    };

    private Cast() {
    }

    /**
     * The device of a connected client; throws IllegalStateException for any other client.
     */
    static CastDevice getDevice(GoogleApiClient client) {
        CastOptions options = client.getOptions(API);
        if (options == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected to a cast device");
        }
        return options.mDevice;
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public static class Listener {
        public void onApplicationStatusChanged() {
        }

        public void onApplicationDisconnected(int statusCode) {
        }
    }

    public static final class CastOptions {
        private final CastDevice mDevice;
        private final Listener mListener;

        private CastOptions(CastDevice castDevice, Listener castListener) {
            mDevice = castDevice;
            mListener = castListener;
        }

        public static Builder builder(CastDevice castDevice, Listener castListener) {
            return new Builder(castDevice, castListener);
        }

        public static final class Builder {
            private final CastDevice mDevice;
            private final Listener mListener;

            private Builder(CastDevice castDevice, Listener castListener) {
                mDevice = castDevice;
                mListener = castListener;
            }

            public CastOptions build() {
                return new CastOptions(mDevice, mListener);
            }
        }
    }

    public static final class ApplicationConnectionResult {
        private final Status mStatus;

        private ApplicationConnectionResult(Status status) {
            mStatus = status;
        }

        public Status getStatus() {
            return mStatus;
        }
    }

    public static final class CastApi {
        private CastApi() {
        }

        /**
         * Joins the application if the device already runs it and relaunchIfRunning is false;
         * otherwise launches it and then tells the listener the application status changed.
         */
        public static PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client,
                String applicationId, boolean relaunchIfRunning) {
            final CastOptions options = client.getOptions(API);
            boolean launched = getDevice(client).launchApplication(applicationId, relaunchIfRunning);
            if (launched && options.mListener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        options.mListener.onApplicationStatusChanged();
                    }
                });
            }
            // The result is built at once and always carries status code 0, whatever the device
            // did. In Play services the result arrives asynchronously and can report a failure.
            return new PendingResult<ApplicationConnectionResult>(
                    new ApplicationConnectionResult(new Status(0)));
        }

        public static void stopApplication(GoogleApiClient client) {
            getDevice(client).stopApplication();
        }

        /**
         * No receiver software runs here, so the status is the running application's id.
         */
        public static String getApplicationStatus(GoogleApiClient client) {
            return getDevice(client).getApplicationId();
        }

        public static double getVolume(GoogleApiClient client) {
            return getDevice(client).getVolume();
        }

        public static void setVolume(GoogleApiClient client, double volume) {
            getDevice(client).setVolume(volume);
        }

        public static void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                MessageReceivedCallback callbacks) throws IOException {
            // The device keeps the callbacks only for the media namespace and drops any other
            // namespace without error. Play services delivers messages on every namespace that was
            // registered.
            getDevice(client).setMessageReceivedCallbacks(client, namespace, callbacks);
        }
    }
}
