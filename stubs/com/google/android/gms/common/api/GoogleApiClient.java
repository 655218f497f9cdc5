// Stand-in for Google Play services' GoogleApiClient: connects to the Apis it was built with and
// reports the outcome to its callbacks on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the real client, this stub binds no service: it calls connect on each added Api in turn
 * and reports the outcome on the main looper's next turn.
 */
public class GoogleApiClient {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<Api<?>, Object> mApis;
    private final List<ConnectionCallbacks> mConnectionCallbacks;
    private final List<OnConnectionFailedListener> mConnectionFailedListeners;
    private boolean mConnected;

    private GoogleApiClient(Builder builder) {
        mApis = builder.mApis;
        mConnectionCallbacks = builder.mConnectionCallbacks;
        mConnectionFailedListeners = builder.mConnectionFailedListeners;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Map<Api<?>, Object> mApis = new LinkedHashMap<Api<?>, Object>();
        private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> mConnectionFailedListeners = new ArrayList<OnConnectionFailedListener>();

        /**
         * The context is ignored here; the real Builder keeps it to reach Google Play services.
         */
        public Builder(Context context) {
        }

        public <O> Builder addApi(Api<O> api, O options) {
            mApis.put(api, options);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mConnectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mConnectionFailedListeners.add(listener);
            return this;
        }

        /**
         * The real build() rejects a builder with no Api added; this one accepts it, and connect
         * then reports success.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    /**
     * Connects to every Api; on the main looper's next turn calls onConnected, or
     * onConnectionFailed with the first Api's error.
     */
    public void connect() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int result = ConnectionResult.SUCCESS;
                for (Map.Entry<Api<?>, Object> entry : mApis.entrySet()) {
                    result = connect(entry.getKey(), entry.getValue());
                    if (result != ConnectionResult.SUCCESS) {
                        break;
                    }
                }
                if (result == ConnectionResult.SUCCESS) {
                    mConnected = true;
                    for (ConnectionCallbacks callbacks : mConnectionCallbacks) {
                        callbacks.onConnected(null);
                    }
                } else {
                    for (OnConnectionFailedListener listener : mConnectionFailedListeners) {
                        listener.onConnectionFailed(new ConnectionResult(result));
                    }
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <O> int connect(Api<O> api, Object options) {
        return api.connect((O) options);
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void disconnect() {
        // Only clears the flag; the real client also drops its service connection.
        mConnected = false;
    }

    /**
     * The options this client was built with for the Api, or null.
     */
    @SuppressWarnings("unchecked")
    public <O> O getOptions(Api<O> api) {
        return (O) mApis.get(api);
    }
}
