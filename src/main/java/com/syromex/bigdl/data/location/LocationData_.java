/*
 * Generated singleton subclass that builds its one instance lazily on the application context,
 * then injects the location preferences.
 */
package com.syromex.bigdl.data.location;

import android.content.Context;

import com.syromex.bigdl.view.preferences.LocationPrefs_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LocationData_
    extends LocationData
{
    private static LocationData_ instance_;

    private Context context_;

    private LocationData_(Context context) {
        context_ = context;
    }

    /**
     * The view notifier is swapped out during construction and restored afterwards. locationPrefs
     * is set only in init_, so it is still null while LocationData's constructor and field
     * initializers run.
     */
    public static LocationData_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new LocationData_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        locationPrefs = new LocationPrefs_(context_);
    }

}
