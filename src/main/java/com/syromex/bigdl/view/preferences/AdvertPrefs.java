/*
 * Declares three advert values kept across launches: an int index, a long refresh time and a
 * string set, which falls back to an empty set when nothing is stored.
 */
package com.syromex.bigdl.view.preferences;

import java.util.Set;

import org.androidannotations.annotations.sharedpreferences.DefaultInt;
import org.androidannotations.annotations.sharedpreferences.DefaultLong;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(SharedPref.Scope.UNIQUE)
public interface AdvertPrefs {
    @DefaultInt(0)
    int currentAdvertisement();

    @DefaultLong(0)
    long lastAdvertsRefresh();

    Set<String> advertList();
}
