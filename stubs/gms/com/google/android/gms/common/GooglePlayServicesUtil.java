// Stand-in for Google Play services' client API (not on these machines): the stand-in services are always present.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    /**
     * The maps, location and analytics parts of this stand-in run inside the app itself, so they
     * are available whenever the app runs.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
