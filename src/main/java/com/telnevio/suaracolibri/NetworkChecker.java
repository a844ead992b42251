package com.telnevio.suaracolibri;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected. AudioCacheService hands it the application context when
 * it starts; before that nothing counts as available.
 */
public final class NetworkChecker {
    private static Context context;

    private NetworkChecker() {
    }

    static void init(Context applicationContext) {
        context = applicationContext;
    }

    public static boolean isAvailable() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
