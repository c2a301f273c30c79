/*
 * Declares two persisted boolean flags that both default to true, so each reads true until
 * something writes false.
 */
package com.syromex.bigdl.view.preferences;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(SharedPref.Scope.UNIQUE)
public interface AppsFlyerPrefs {
    @DefaultBoolean(true)
    boolean isFirstTimeSpin();

    @DefaultBoolean(true)
    boolean isFirstDealViewed();
}
