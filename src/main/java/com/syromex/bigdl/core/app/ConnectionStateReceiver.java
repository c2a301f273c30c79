/*
 * Keeps internet connectivity in a static flag, seeded by a task registered with AppInit. It posts
 * a ConnectionStateChangedEvent on the app event bus only when a broadcast shows that the state
 * has changed.
 */
package com.syromex.bigdl.core.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syromex.bigdl.core.utils.Tools;

public class ConnectionStateReceiver extends BroadcastReceiver {

    private static boolean isConnected = false;

    static {
        AppInit.addTask(140, new Runnable() {
            @Override
            public void run() {
                isConnected = Tools.isConnectedToInternet();
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without extras are ignored, and the current state is read again from Tools
        // rather than taken from the intent.
        if (intent != null && intent.getExtras() != null) {
            final boolean currIsConnected = Tools.isConnectedToInternet();

            if (isConnected != currIsConnected) {
                isConnected = currIsConnected;
                // Events from this receiver always report poorConnection as false.
                BaseApp.eventBus.post(new ConnectionStateChangedEvent(isConnected, false));
            }
        }
    }

    public static class ConnectionStateChangedEvent {
        public final boolean isConnected;
        public final boolean poorConnection;

        public ConnectionStateChangedEvent(boolean isConnected, boolean poorConnection) {
            this.isConnected = isConnected;
            this.poorConnection = poorConnection;
        }
    }
}
