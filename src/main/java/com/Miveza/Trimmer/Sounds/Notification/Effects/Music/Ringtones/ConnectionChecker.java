/*
 * Caches connectivity in a static field that onReceive writes and isAvailable reads from any
 * thread.
 */
package com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Keeps the last connectivity state that CONNECTIVITY_CHANGE told; a connection is assumed until
 * the first broadcast says otherwise.
 */
public class ConnectionChecker extends BroadcastReceiver {
    /**
     * volatile, so a value written on the main thread is seen by worker threads.
     */
    private static volatile boolean available = true;

    public static boolean isAvailable() {
        return available;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the extra counts as connected.
        available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}
