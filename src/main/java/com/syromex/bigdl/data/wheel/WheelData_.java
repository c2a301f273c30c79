/*
 * Singleton subclass of WheelData: getInstance_ builds the single instance with the application
 * context on its first call, then injects analyticsData through init_ before returning it.
 */
package com.syromex.bigdl.data.wheel;

import android.content.Context;

import com.syromex.bigdl.data.analytics.AnalyticsData_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WheelData_
        extends WheelData {

    private Context context_;
    private static WheelData_ instance_;

    private WheelData_(Context context) {
        context_ = context;
    }

    public static WheelData_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared while the instance is built and restored
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new WheelData_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        analyticsData = AnalyticsData_.getInstance_(context_);
    }

}
