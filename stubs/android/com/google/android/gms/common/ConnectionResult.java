// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: Play services
// are not rebuilt here (see GoogleApiClient). Why a client could not connect.
package com.google.android.gms.common;

public final class ConnectionResult {
    /** The device has no location service to connect to. */
    public static final int SERVICE_MISSING = 1;

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + (statusCode == SERVICE_MISSING ? "SERVICE_MISSING" : String.valueOf(statusCode)) + "}";
    }
}
