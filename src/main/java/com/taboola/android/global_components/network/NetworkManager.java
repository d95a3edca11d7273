/*
 * Holds a single KibanaRequestHandler for the SDK and reports whether the device has a connected
 * network.
 */
package com.taboola.android.global_components.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.taboola.android.global_components.network.handlers.KibanaRequestHandler;

/**
 * Owns the SDK's request handlers.
 */
public final class NetworkManager {
    private final KibanaRequestHandler kibanaHandler = new KibanaRequestHandler();

    public KibanaRequestHandler getKibanaHandler() {
        return kibanaHandler;
    }

    public boolean isConnected(Context context) {
        // When there is no active network, for example in airplane mode, the method returns false
        // rather than raising an error.
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
