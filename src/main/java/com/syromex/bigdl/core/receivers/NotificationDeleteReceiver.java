package com.syromex.bigdl.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.utils.Tools;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Told when the user swipes away a beacon notification. The delete intent carries no beacon or
 * deal, so the dismissal is recorded in the statistics log beside the alert and click events.
 */
public class NotificationDeleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!context.getString(R.string.notification_cancelled).equals(intent.getAction())) {
            return;
        }
        JSONObject statistics = new JSONObject();
        try {
            statistics.put("statistics", "beacon_notification_dismissed");
        } catch (JSONException e) {
            Timber.e(e, "Dismissal not logged");
            return;
        }
        BaseApp_.getInstance().logEventAction(Tools.getLogEntry(statistics, "/deals", "PUT"), false);
    }
}
