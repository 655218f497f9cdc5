// Stand-in for Google Play services' GooglePlayServicesUtil: the stand-ins in stubs/ are the
// services, so they are always present.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
