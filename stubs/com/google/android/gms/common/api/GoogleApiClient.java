/*
 * Stand-in for Google Play services' API client, which no machine here has: only the members the
 * app calls. connect() succeeds when the platform's LocationManager has an enabled location
 * provider.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private ConnectionCallbacks callbacks;
        private OnConnectionFailedListener failedListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            this.failedListener = listener;
            return this;
        }

        /**
         * The API argument is ignored here, whereas Play services registers it on the client.
         */
        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Builder builder;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        this.builder = builder;
    }

    public LocationManager getLocationManager() {
        return (LocationManager) builder.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void connect() {
        LocationManager manager = getLocationManager();
        // This connects at once and reports on the calling thread, succeeding only when GPS or
        // network location is enabled; Play services connects asynchronously to its own service.
        connected = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (connected) {
            builder.callbacks.onConnected(null);
        } else {
            builder.failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.LOCATION_DISABLED));
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }
}
