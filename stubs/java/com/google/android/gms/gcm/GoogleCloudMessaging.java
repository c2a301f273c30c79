// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging from Google Play services GCM
// (play-services-gcm). This is a stand-in: the real library is not served by any registry here.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

/** Reads what kind of GCM broadcast an intent is. */
public class GoogleCloudMessaging {

    /** A message from the app server. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    /** An upstream send failed. */
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * The intent's "message_type" extra; a broadcast without one is a plain message.
     *
     * @param intent the intent the GCM receiver got
     */
    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
