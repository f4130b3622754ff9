// Stand-in for Google Play services' client API (not on these machines): the outcome of a Play services check or connection.
package com.google.android.gms.common;

import android.app.PendingIntent;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_INVALID = 9;

    private final int statusCode;
    private final PendingIntent resolution;

    public ConnectionResult(int statusCode, PendingIntent pendingIntent) {
        this.statusCode = statusCode;
        this.resolution = pendingIntent;
    }

    public int getErrorCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        String name;
        switch (statusCode) {
            case SUCCESS: name = "SUCCESS"; break;
            case SERVICE_MISSING: name = "SERVICE_MISSING"; break;
            case SERVICE_INVALID: name = "SERVICE_INVALID"; break;
            default: name = "UNKNOWN_ERROR_CODE(" + statusCode + ")"; break;
        }
        return "ConnectionResult{statusCode=" + name + ", resolution=" + resolution + "}";
    }
}
