// Stand-in for com.google.android.gms.analytics.Tracker from Google Play services Analytics. This is a
// stand-in: the real library is not served at a version that runs beside the other Play services
// here.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the fields sent with every hit (the tracking id "&tid", the screen name "&cd") and sends
 * hits. A hit is logged at INFO under the tag "GAv4" as its sorted fields.
 */
public class Tracker {

    private final Map<String, String> fields = new HashMap<>();

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    /** Sent with every later hit. */
    public void setScreenName(String screenName) {
        synchronized (fields) {
            fields.put("&cd", screenName);
        }
    }

    /** The hit's own fields win over the tracker's. */
    public void send(Map<String, String> hit) {
        Map<String, String> sent = new TreeMap<>();
        synchronized (fields) {
            sent.putAll(fields);
        }
        sent.putAll(hit);
        Log.i("GAv4", "Hit: " + sent);
    }
}
