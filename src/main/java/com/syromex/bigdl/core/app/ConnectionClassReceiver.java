package com.syromex.bigdl.core.app;

import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;

import org.androidannotations.annotations.EBean;

/**
 * Singleton bean, so every injection point shares one ConnectionClassManager view.
 */
@EBean(scope = EBean.Scope.Singleton)
public class ConnectionClassReceiver {

    private final ConnectionClassManager connectionClassManager;

    public ConnectionClassReceiver() {
        connectionClassManager = ConnectionClassManager.getInstance();
    }

    public boolean isConnectionPoor() {
        final ConnectionQuality currentBandwidthQuality = connectionClassManager.getCurrentBandwidthQuality();

        // UNKNOWN counts as poor. Otherwise POOR and any quality declared before it in the enum count,
        // so POOR itself returns true.
        return currentBandwidthQuality == ConnectionQuality.UNKNOWN
                || currentBandwidthQuality.ordinal() <= ConnectionQuality.POOR.ordinal();
    }

    public String getConnectionQualityName() {
        final ConnectionQuality currentBandwidthQuality = connectionClassManager.getCurrentBandwidthQuality();

        return currentBandwidthQuality.name();
    }
}
