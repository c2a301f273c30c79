/*
 * Builds FilterData's singleton lazily on the first getInstance_ call. It binds the instance to
 * the application context and creates the preferences object before returning it.
 */
package com.syromex.bigdl.data.filter;

import android.content.Context;

import com.syromex.bigdl.view.preferences.ProfilePrefs_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FilterData_ extends FilterData {
    private Context context_;

    private static FilterData_ instance_;

    public static FilterData_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared while the bean is built and then restored for
            // the caller.
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is stored, so the singleton holds no activity.
            instance_ = new FilterData_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    private FilterData_(Context context) {
        context_ = context;
    }

    private void init_() {
        profilePrefs = new ProfilePrefs_(context_);
    }
}
