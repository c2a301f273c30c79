/*
 * Declares two location values: a permission-asked flag that defaults to false and a last location
 * string with no explicit default.
 */
package com.syromex.bigdl.view.preferences;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(SharedPref.Scope.UNIQUE)
public interface LocationPrefs {
    @DefaultBoolean(false)
    boolean permissionAsked();

    String lastLocation();
}
