// Stand-in for com.google.android.gms.analytics.HitBuilders from Google Play services Analytics. This
// is a stand-in: the real library is not served at a version that runs beside the other Play
// services here.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Builders of the field maps that Tracker.send takes, keyed as in the Measurement Protocol. */
public class HitBuilders {

    public static class ScreenViewBuilder {
        private final Map<String, String> fields = new HashMap<>();

        public ScreenViewBuilder() {
            fields.put("&t", "screenview");
        }

        public Map<String, String> build() {
            return new HashMap<>(fields);
        }
    }

    public static class EventBuilder {
        private final Map<String, String> fields = new HashMap<>();

        public EventBuilder() {
            fields.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            fields.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            fields.put("&el", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(fields);
        }
    }
}
