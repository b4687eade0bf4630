package com.mivorio.dev230101.app298732;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network, and whether downloads may start without the user. Its
 * context is the application's, handed over by MivorioApplication when the app starts.
 */
final class NetworkChecker {

    /**
     * The application context; null until setContext runs.
     */
    private static Context context;

    private NetworkChecker() {
    }

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    /**
     * True when the active network is connected.
     */
    static boolean isAvailable() {
        final NetworkInfo info = connectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when a connected network is not metered, so queued downloads may start on their own.
     */
    static boolean canAutoDownload() {
        // Metering is asked only when a network is connected.
        return isAvailable() && !connectivityManager().isActiveNetworkMetered();
    }

    private static ConnectivityManager connectivityManager() {
        // Throws NullPointerException if setContext has not run yet.
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
