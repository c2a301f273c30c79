/*
 * Lazily creates the single AdvertData instance, holding the application context, and injects its
 * preferences before returning it.
 */
package com.syromex.bigdl.data.adverts;

import android.content.Context;

import com.syromex.bigdl.view.preferences.AdvertPrefs_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AdvertData_ extends AdvertData {

    private Context context_;

    private static AdvertData_ instance_;

    private AdvertData_(Context context) {
        context_ = context;
    }

    public static AdvertData_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared while the bean is built and then put back.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context keeps the singleton from holding on to whatever context the
            // caller passed.
            instance_ = new AdvertData_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        prefs = new AdvertPrefs_(context_);
    }

}
