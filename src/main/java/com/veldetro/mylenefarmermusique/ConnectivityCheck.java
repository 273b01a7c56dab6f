/*
 * init keeps the application Context, which outlives the service that passes it in, and
 * isConnected asks ConnectivityManager for the active network. init must run before isConnected,
 * which reads the static field.
 */
package com.veldetro.mylenefarmermusique;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection. AudioCacheService hands over its Context
 * when it is created.
 */
public class ConnectivityCheck {
    private static Context context;

    static void init(Context context) {
        ConnectivityCheck.context = context.getApplicationContext();
    }

    public static boolean isConnected() {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = manager.getActiveNetworkInfo();

        return network != null && network.isConnected();
    }
}
