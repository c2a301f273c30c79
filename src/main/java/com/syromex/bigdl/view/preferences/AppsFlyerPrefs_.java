/*
 * Backs the AppsFlyerPrefs flags with a private SharedPreferences file named AppsFlyerPrefs.
 * Callers read a flag through the outer accessors and change it through edit() and the matching
 * editor field. The key string in the editor must match the reader's key exactly for the change to
 * be seen.
 */
package com.syromex.bigdl.view.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

public final class AppsFlyerPrefs_ extends SharedPreferencesHelper {

    public AppsFlyerPrefs_(Context context) {
        super(context.getSharedPreferences("AppsFlyerPrefs", Context.MODE_PRIVATE));
    }

    public AppsFlyerPrefsEditor_ edit() {
        return new AppsFlyerPrefsEditor_(getSharedPreferences());
    }

    public BooleanPrefField isFirstTimeSpin() {
        // The true default matches @DefaultBoolean(true) in the interface, so get() returns true
        // while no value is stored.
        return booleanField("isFirstTimeSpin", true);
    }

    public BooleanPrefField isFirstDealViewed() {
        return booleanField("isFirstDealViewed", true);
    }

    /**
     * Changes queued through this editor take effect only once apply() is called on it.
     */
    public static final class AppsFlyerPrefsEditor_ extends EditorHelper<AppsFlyerPrefsEditor_> {

        AppsFlyerPrefsEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public BooleanPrefEditorField<AppsFlyerPrefsEditor_> isFirstTimeSpin() {
            return booleanField("isFirstTimeSpin");
        }

        public BooleanPrefEditorField<AppsFlyerPrefsEditor_> isFirstDealViewed() {
            return booleanField("isFirstDealViewed");
        }
    }
}
