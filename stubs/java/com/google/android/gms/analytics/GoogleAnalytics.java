// Stand-in for com.google.android.gms.analytics.GoogleAnalytics from Google Play services Analytics
// (play-services-analytics). This is a stand-in: the real library is not served at a version that
// runs beside the other Play services here.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Makes trackers. The real library sends their hits to Google's collection servers; here each hit
 * is written to the log (tag "GAv4") instead, since no such server is reachable.
 */
public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** @param trackingId the property id, e.g. "UA-XXXX-Y" */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
