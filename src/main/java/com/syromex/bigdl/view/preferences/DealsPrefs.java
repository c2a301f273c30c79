/*
 * Declares values kept across launches in the DealsPrefs file: six boolean flags that default to
 * false, an int that defaults to 0 and a user id string that defaults to empty.
 */
package com.syromex.bigdl.view.preferences;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.DefaultInt;
import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(SharedPref.Scope.UNIQUE)
public interface DealsPrefs {
    @DefaultBoolean(false)
    boolean homeStoreReturn();

    @DefaultInt(0)
    int appHash();

    @DefaultBoolean(false)
    boolean homeStoreSplashShown();

    @DefaultBoolean(false)
    boolean homeStoreLogoutTrigger();

    /**
     * With an empty-string default, a read with no stored id yields "" rather than null, so
     * callers test for emptiness.
     */
    @DefaultString("")
    String homeStoreLogoutUserId();

    @DefaultBoolean(false)
    boolean showMessages();

    @DefaultBoolean(false)
    boolean isEpointsMultiplier();

    @DefaultBoolean(false)
    boolean isReceiptEpointsMultiplier();

}
