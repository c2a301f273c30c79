/*
 * Declares two stored values: an int app version defaulting to 0 and a string token defaulting to
 * empty.
 */
package com.syromex.bigdl.core.gcm;

import org.androidannotations.annotations.sharedpreferences.DefaultInt;
import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(value = SharedPref.Scope.UNIQUE)
public interface GcmPrefs {

    @DefaultInt(0)
    int appVersion();

    @DefaultString("")
    String token();
}
