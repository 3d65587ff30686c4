package com.spotify.music_mp3_offline.kiadev;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected. The app hands it a Context at start.
 */
final class ConnectivityChecker {
    private static Context context;

    private ConnectivityChecker() {
    }

    static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
