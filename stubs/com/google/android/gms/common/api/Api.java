// Stand-in for Google Play services' Api: a service a GoogleApiClient connects to, with its
// options.
package com.google.android.gms.common.api;

public abstract class Api<O> {
    /**
     * Connects to the service; gives a ConnectionResult code.
     */
    public abstract int connect(O options);
}
