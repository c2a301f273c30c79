/*
 * Singleton subclass of EpointsData that holds the application context and creates the
 * ProfilePrefs instance. getInstance_ builds the single instance on first use and returns it on
 * every later call.
 */
package com.syromex.bigdl.data.epoints;

import android.content.Context;

import com.syromex.bigdl.view.preferences.ProfilePrefs_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EpointsData_
    extends EpointsData
{

    private Context context_;

    private EpointsData_(Context context) {
        context_ = context;
    }

    public static EpointsData_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is set to null while the instance is built, then
            // put back.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Only the application context is kept, so the singleton does not hold on to an
            // activity passed in by a caller.
            instance_ = new EpointsData_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static EpointsData_ instance_;

    private void init_() {
        // Fills the @Pref field that EpointsData reads for the balance and token.
        profilePrefs = new ProfilePrefs_(context_);
    }

}
