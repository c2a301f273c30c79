/*
 * Lazily creates the single AnalyticsData instance with the application context, injects the app
 * and then runs afterInject to build the tracker.
 */
package com.syromex.bigdl.data.analytics;

import android.content.Context;

import com.syromex.bigdl.core.app.BaseApp_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AnalyticsData_ extends AnalyticsData {

    private Context context_;

    private static AnalyticsData_ instance_;

    private AnalyticsData_(Context context) {
        context_ = context;
    }

    public static AnalyticsData_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AnalyticsData_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // app must be set before afterInject, which reads string resources through it and builds
        // the tracker.
        app = BaseApp_.getInstance();
        afterInject();
    }

}
