/*
 * Stand-in for Google Play services' location listener: only the member the app calls.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
