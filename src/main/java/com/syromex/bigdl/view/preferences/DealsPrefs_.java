/*
 * Binds DealsPrefs to a private SharedPreferences file named DealsPrefs. Each outer accessor pairs
 * a key with the default declared in the interface, and get() returns that default until a value
 * is written. Writes go through edit(), which returns an editor whose fields reuse the same key
 * strings. Puts chain on that editor and persist on apply(). Keys and defaults here must stay in
 * step with the interface and with each other, or reads and writes would drift apart.
 */
package com.syromex.bigdl.view.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class DealsPrefs_ extends SharedPreferencesHelper {

    public DealsPrefs_(Context context) {
        // MODE_PRIVATE keeps the file to this app. Renaming the file would leave existing values
        // behind, unread.
        super(context.getSharedPreferences("DealsPrefs", Context.MODE_PRIVATE));
    }

    public DealsPrefsEditor_ edit() {
        return new DealsPrefsEditor_(getSharedPreferences());
    }

    public BooleanPrefField homeStoreReturn() {
        return booleanField("homeStoreReturn", false);
    }

    public IntPrefField appHash() {
        // appHash reads 0 until a value is stored, so 0 cannot be told apart from "never saved".
        return intField("appHash", 0);
    }

    public BooleanPrefField homeStoreSplashShown() {
        return booleanField("homeStoreSplashShown", false);
    }

    public BooleanPrefField homeStoreLogoutTrigger() {
        return booleanField("homeStoreLogoutTrigger", false);
    }

    public StringPrefField homeStoreLogoutUserId() {
        // An empty string, not null, comes back when no id is stored.
        return stringField("homeStoreLogoutUserId", "");
    }

    public BooleanPrefField showMessages() {
        return booleanField("showMessages", false);
    }

    public BooleanPrefField isEpointsMultiplier() {
        return booleanField("isEpointsMultiplier", false);
    }

    public BooleanPrefField isReceiptEpointsMultiplier() {
        return booleanField("isReceiptEpointsMultiplier", false);
    }

    /**
     * Each field accessor returns a typed editor field bound to one key. Its put call returns this
     * editor, so several values can be set in a chain before one apply().
     */
    public static final class DealsPrefsEditor_ extends EditorHelper<DealsPrefsEditor_> {

        DealsPrefsEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public BooleanPrefEditorField<DealsPrefsEditor_> homeStoreReturn() {
            return booleanField("homeStoreReturn");
        }

        public IntPrefEditorField<DealsPrefsEditor_> appHash() {
            return intField("appHash");
        }

        public BooleanPrefEditorField<DealsPrefsEditor_> homeStoreSplashShown() {
            return booleanField("homeStoreSplashShown");
        }

        public BooleanPrefEditorField<DealsPrefsEditor_> homeStoreLogoutTrigger() {
            return booleanField("homeStoreLogoutTrigger");
        }

        public StringPrefEditorField<DealsPrefsEditor_> homeStoreLogoutUserId() {
            // The key must be exactly "homeStoreLogoutUserId", matching the reader above, or a
            // saved id would never be read back.
            return stringField("homeStoreLogoutUserId");
        }

        public BooleanPrefEditorField<DealsPrefsEditor_> showMessages() {
            return booleanField("showMessages");
        }

        public BooleanPrefEditorField<DealsPrefsEditor_> isEpointsMultiplier() {
            return booleanField("isEpointsMultiplier");
        }

        public BooleanPrefEditorField<DealsPrefsEditor_> isReceiptEpointsMultiplier() {
            // Same key as the reader of this flag; both default to false on the reading side.
            return booleanField("isReceiptEpointsMultiplier");
        }
    }
}
