/*
 * Declares login-related state kept across launches: two flags that default to false and a string
 * id that defaults to empty.
 */
package com.syromex.bigdl.view.preferences;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(SharedPref.Scope.UNIQUE)
public interface LoginPrefs {
    @DefaultBoolean(false)
    boolean welcomeShown();

    @DefaultBoolean(false)
    boolean referAFriendSplashShown();

    @DefaultString("")
    String installReferrerHomeStoreId();
}
