/*
 * Tells whether the device has a connected network, and whether it is Wi-Fi, through
 * ConnectivityManager from the application context, so callers need no Context. Both checks query
 * the active network anew; with no manager or no active network they answer false.
 */
package com.cydevia.laguhijaudaun;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for code that holds no Context; the application context comes from
 * AudioApplication.
 */
final class NetworkUtil {
    private NetworkUtil() {
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) AudioApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    static boolean isAvailable() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
