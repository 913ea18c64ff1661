/*
 * Stand-in for Google Play services' fused location API, which no machine here has: only the
 * members the app calls. It hands on to the platform's android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        /** The newest fix that any enabled provider knows, or null. */
        public Location getLastLocation(GoogleApiClient client) {
            // The library throws when the client isn't connected; this stub never checks.
            LocationManager manager = client.getLocationManager();
            Location newest = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return newest;
        }

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener platformListener = listener::onLocationChanged;
            listeners.put(listener, platformListener);
            LocationManager manager = client.getLocationManager();
            for (String provider : manager.getProviders(true)) {
                // Updates always arrive on the main looper, while the library delivers them on the
                // calling thread's looper.
                manager.requestLocationUpdates(provider, request.getFastestInterval(), 0, platformListener, Looper.getMainLooper());
            }
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener platformListener = listeners.remove(listener);
            if (platformListener != null) {
                client.getLocationManager().removeUpdates(platformListener);
            }
        }
    }
}
