/*
 * Both checks share getActiveNetwork, which goes from ActivityThread's current application to its
 * ConnectivityManager to the active NetworkInfo. It returns null when any link in that chain is
 * missing. Each check then reads isConnected and, for isConnected(), also the network type.
 */
package com.galdezo.Aitana;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the device's network, read from the app's ConnectivityManager. It takes the
 * application from ActivityThread, so it needs no Context and can be asked from any thread.
 */
public final class NetworkState {

    private NetworkState() {
    }

    /**
     * True when the device is connected to a network of any kind, so that a download can start.
     */
    public static boolean isAvailable() {
        NetworkInfo network = getActiveNetwork();
        // Only a connected network counts, not one still connecting; mobile data, Ethernet and
        // Wi-Fi all pass.
        return network != null && network.isConnected();
    }

    /**
     * True when the device is connected over Wi-Fi: the network on which queued downloads are
     * taken up again without the user asking.
     */
    public static boolean isConnected() {
        NetworkInfo network = getActiveNetwork();
        return network != null
                && network.isConnected()
                && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The network in use, or null when there is none.
     */
    private static NetworkInfo getActiveNetwork() {
        Application application = ActivityThread.currentApplication();
        // currentApplication is null until the process has its Application, and then both checks
        // answer false.
        if (application == null) {
            return null;
        }
        ConnectivityManager connectivity = (ConnectivityManager)
                application.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivity == null ? null : connectivity.getActiveNetworkInfo();
    }
}
