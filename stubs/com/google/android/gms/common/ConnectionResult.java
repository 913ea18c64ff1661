/*
 * Stand-in for Google Play services' connection result: only the members the app calls.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    /** No location source is enabled on the device. */
    public static final int LOCATION_DISABLED = 6;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    /** The stand-in has no screen that could resolve the failure. */
    public boolean hasResolution() {
        return false;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
