package com.syromex.bigdl.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import timber.log.Timber;

/**
 * Delete intent of the beacon notification (BeaconReceiver), told when the user swipes it away.
 * The intent carries no beacon or deal, so the dismissal is only noted in the debug log.
 */
public class NotificationDeleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("Beacon notification dismissed");
    }
}
