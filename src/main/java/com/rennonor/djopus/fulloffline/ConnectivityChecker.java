/*
 * Answers, through static calls, whether the device has a connected network at all, or a connected
 * Wi-Fi or mobile network. Each answer comes from a ConnectivityManager fetched from the context
 * that init stored.
 */
package com.rennonor.djopus.fulloffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for the offline cache. Every query answers false until init has been called.
 */
public final class ConnectivityChecker {
    private static Context appContext = null;

    private ConnectivityChecker() {
    }

    public static void init(final Context context) {
        Context app = context.getApplicationContext();
        // The application context is kept when there is one, so the static field does not hold an
        // activity. A context with no application context is kept as it is.
        appContext = app != null ? app : context;
    }

    public static boolean isConnected() {
        ConnectivityManager manager = getManager();
        // A null manager, which is the case before init, and a device with no active network both
        // give false.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isWifiEnabled() {
        return isConnected(ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileEnabled() {
        return isConnected(ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnected(final int type) {
        ConnectivityManager manager = getManager();
        NetworkInfo info = manager != null ? manager.getNetworkInfo(type) : null;
        // getNetworkInfo returns null when the device has no network of that type, and that reads
        // as not connected.
        return info != null && info.isConnected();
    }

    private static ConnectivityManager getManager() {
        return appContext != null ? (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }
}
