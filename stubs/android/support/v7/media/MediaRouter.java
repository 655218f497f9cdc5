// Stand-in for the support library's MediaRouter (mediarouter-v7) together with the cast route
// provider of Google Play services. The network holds one TV (a CastDevice). An active scan for a
// cast category finds each TV on the network as a route and tells the callbacks on the main
// looper; removing a TV from the network removes its route.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;

    private static MediaRouter sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<CastDevice> mDevices = new ArrayList<CastDevice>();
    private final Map<CastDevice, RouteInfo> mRoutes = new LinkedHashMap<CastDevice, RouteInfo>();
    private final Map<Callback, MediaRouteSelector> mCallbacks = new LinkedHashMap<Callback, MediaRouteSelector>();

    private MediaRouter(Context context) {
        mContext = context;
        mDevices.add(new CastDevice("tv-1", "Living Room TV"));
    }

    /**
     * One router per application.
     */
    public static MediaRouter getInstance(Context context) {
        // This stub never checks the calling thread, unlike the support library, which throws
        // IllegalStateException when getInstance runs off the main thread.
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new MediaRouter(appContext);
        }
        return sInstance;
    }

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        // No checks here: the support library throws IllegalArgumentException for a null selector
        // or callback and IllegalStateException off the main thread.
        mCallbacks.put(callback, selector);
        if ((flags & CALLBACK_FLAG_PERFORM_ACTIVE_SCAN) != 0 && isForCast(selector)) {
            for (CastDevice device : mDevices) {
                if (!mRoutes.containsKey(device)) {
                    RouteInfo route = new RouteInfo(device);
                    mRoutes.put(device, route);
                    notifyRoute(route, true);
                }
            }
        }
    }

    /**
     * The TVs on the network.
     */
    public List<CastDevice> getDevices() {
        return Collections.unmodifiableList(mDevices);
    }

    /**
     * Takes the TV off the network; a route found for it is removed.
     */
    public void removeDevice(CastDevice device) {
        mDevices.remove(device);
        RouteInfo route = mRoutes.remove(device);
        if (route != null) {
            notifyRoute(route, false);
        }
    }

    private static boolean isForCast(MediaRouteSelector selector) {
        for (String category : selector.getControlCategories()) {
            if (category.startsWith(CastMediaControlIntent.CATEGORY_CAST)) {
                return true;
            }
        }
        return false;
    }

    private void notifyRoute(final RouteInfo route, final boolean added) {
        for (Map.Entry<Callback, MediaRouteSelector> entry : mCallbacks.entrySet()) {
            if (isForCast(entry.getValue())) {
                final Callback callback = entry.getKey();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (added) {
                            callback.onRouteAdded(MediaRouter.this, route);
                        } else {
                            callback.onRouteRemoved(MediaRouter.this, route);
                        }
                    }
                });
            }
        }
    }

    public static final class RouteInfo {
        private final String mId;
        private final String mName;
        private final Bundle mExtras = new Bundle();

        private RouteInfo(CastDevice device) {
            mId = device.getDeviceId();
            mName = device.getFriendlyName();
            device.putInBundle(mExtras);
        }

        public String getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public Bundle getExtras() {
            return mExtras;
        }
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }
    }
}
