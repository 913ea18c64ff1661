/*
 * Stand-in for Google Play services' location request: only the members the app calls.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    /**
     * Zero until setFastestInterval is called; Play services instead derives a default from the
     * interval.
     */
    private long fastestInterval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        // the platform's providers have no priority to set
        return this;
    }

    public LocationRequest setInterval(long millis) {
        // the platform's minimum time between updates is the fastest interval
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    /** Updates may come as often as the fastest interval allows. */
    public long getFastestInterval() {
        return fastestInterval;
    }
}
