/*
 * Preference accessor matching GcmPrefs. It reads appVersion and token from a private preferences
 * file named GcmPrefs, returning 0 and an empty string when a value was never stored. Writes go
 * through an editor whose field calls chain back to the editor, so several puts can be grouped and
 * saved by one apply.
 */
package com.syromex.bigdl.core.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

/**
 * Component providing access to preferences defined in <code>com.syromex.bigdl.core.gcm.GcmPrefs</code>
 */
public final class GcmPrefs_
        extends SharedPreferencesHelper {

    /**
     * Nested editor for the preferences
     */
    public final static class GcmPrefsEditor_
            extends EditorHelper<GcmPrefsEditor_> {


        GcmPrefsEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public IntPrefEditorField<GcmPrefsEditor_> appVersion() {
            return intField("appVersion");
        }

        public StringPrefEditorField<GcmPrefsEditor_> token() {
            return stringField("token");
        }

    }


    public GcmPrefs_(Context context) {
        // Every instance opens the same private file, so values written through one instance are
        // seen by any other.
        super(context.getSharedPreferences("GcmPrefs", Context.MODE_PRIVATE));
    }

    /**
     * Each call makes a fresh editor, and its changes stay pending until apply is called on it.
     */
    public GcmPrefsEditor_ edit() {
        return new GcmPrefsEditor_(getSharedPreferences());
    }


    /**
     * A missing value reads as 0, so a token saved without a version never counts as matching the
     * current one.
     */
    public IntPrefField appVersion() {
        return intField("appVersion", 0);
    }


    public StringPrefField token() {
        return stringField("token", "");
    }


}
