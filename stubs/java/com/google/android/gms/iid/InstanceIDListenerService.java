// Stand-in for com.google.android.gms.iid.InstanceIDListenerService from Google Play services Instance
// ID (play-services-iid). This is a stand-in: the real library is not served by any registry here.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the service that is started with the action "com.google.android.gms.iid.InstanceID"
 * when this install's tokens must be fetched again: extra CMD "RST" (tokens reset first) or
 * "SYNC".
 */
public class InstanceIDListenerService extends Service {

    public InstanceIDListenerService() {
    }

    /** Called when the app should fetch its tokens again and send them to its server. */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.android.gms.iid.InstanceID".equals(intent.getAction())) {
            String command = intent.getStringExtra("CMD");
            if ("RST".equals(command)) {
                InstanceID.getInstance(this).reset();
                onTokenRefresh();
            } else if ("SYNC".equals(command)) {
                onTokenRefresh();
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
