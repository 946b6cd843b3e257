/*
 * Reports connectivity from the active network's NetworkInfo, using the context kept by
 * MusicApplication, which must already be set.
 */
package com.brameria.lagupancepondaagkenangan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device is online, for the cache service.
 */
public final class NetworkState {

    public static boolean isAvailable() {
        final ConnectivityManager manager = (ConnectivityManager)
                MusicApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives a null NetworkInfo, reported as offline.
        return info != null && info.isConnected();
    }
}
