package com.dranelix.LaguJudikaOffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection, from its ConnectivityManager. The audio cache
 * service hands it the application context when it is created.
 */
final class NetworkChecker {
    private static Context context;

    private NetworkChecker() {
    }

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    /** False while the device has no connected network, or before any context was handed over. */
    static boolean isConnected() {
        Context current = context;
        if (current == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) current.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }
}
