package com.gallenix.pjmilenia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network, through the application Context that the application
 * hands it when it starts. Before that, every answer is false.
 */
public final class ConnectivityChecker {
    private static Context context;

    private ConnectivityChecker() {
    }

    static void setContext(Context context) {
        // The static field holds the application context rather than the caller, and that context
        // lives as long as the process.
        ConnectivityChecker.context = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        // Before setContext, every check answers false.
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null, and that also reads as no network.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /** A network is connected. */
    public static boolean isConnected() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    /** The connected network is Wi-Fi. */
    public static boolean isWifi() {
        NetworkInfo network = activeNetwork();
        // Only a connected Wi-Fi network counts; a Wi-Fi network that is still connecting does
        // not.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** A network is connected or connecting. */
    public static boolean isOnline() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnectedOrConnecting();
    }
}
