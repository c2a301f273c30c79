/*
 * Reacts to instance ID token refreshes from Play services by queuing a token reset in the
 * registration service.
 */
package com.syromex.bigdl.core.gcm;

import com.google.android.gms.iid.InstanceIDListenerService;

import timber.log.Timber;

public class GcmTokenChangeListenerService extends InstanceIDListenerService {

    public GcmTokenChangeListenerService() {
        super();
    }

    @Override
    public void onTokenRefresh() {
        Timber.i("Token refreshed");
        GcmRegistrationIntentService.startResetToken(this);
    }
}
