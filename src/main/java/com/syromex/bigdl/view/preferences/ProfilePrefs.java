/*
 * Declares profile and session values for the ProfilePrefs file. Unannotated members fall back to
 * 0, false or an empty string, while both token strings default to the literal "empty".
 */
package com.syromex.bigdl.view.preferences;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(SharedPref.Scope.UNIQUE)
public interface ProfilePrefs {
    /**
     * Because the default is "empty" and not "", a missing token reads as that word, and code
     * testing for absence must compare with it.
     */
    @DefaultString("empty")
    String token();

    @DefaultString("empty")
    String refreshToken();

    long tokenExpires();

    String login();

    String password();

    @DefaultBoolean(true)
    boolean alaramEnabled();

    @DefaultBoolean(false)
    boolean isLogged();

    int epointsCount();

    @DefaultBoolean(false)
    boolean callToUserEpoints();

    @DefaultBoolean(false)
    boolean proximity();

    boolean radTutorial();

    boolean personalized();

    boolean tooltipShown();

    long lastHomeChainSync();

    boolean rateDialogShown();

    String epointsToken();
}
