/*
 * Answers one int: a platform network type when a network is up, else the sentinel.
 */
package com.jaldelia.togetitapp.user.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The type of the active network (ConnectivityManager.TYPE_*), or TYPE_NOT_CONNECTED.
 */
public class NetworkUtil {
    /**
     * -1 cannot clash with the platform types, which start at 0 for TYPE_MOBILE.
     */
    public static final int TYPE_NOT_CONNECTED = -1;

    public static int getConnectivityStatus(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        // A network that exists but is not yet connected counts as not connected.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return activeNetwork.getType();
        }
        return TYPE_NOT_CONNECTED;
    }
}
