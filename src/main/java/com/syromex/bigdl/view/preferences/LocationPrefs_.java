/*
 * Stores LocationPrefs in a private SharedPreferences file named LocationPrefs. Reads go through
 * the outer accessors with their defaults, and writes go through edit() and the matching editor
 * field, then apply(). The reader and editor must use the same key strings.
 */
package com.syromex.bigdl.view.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class LocationPrefs_ extends SharedPreferencesHelper {
  
  public LocationPrefs_(Context context) {
    super(context.getSharedPreferences("LocationPrefs", Context.MODE_PRIVATE));
  }
  
  public LocationPrefsEditor_ edit() {
    return new LocationPrefsEditor_(getSharedPreferences());
  }
  
  public StringPrefField lastLocation() {
    // The interface gives lastLocation no default, so the empty string is used and callers see ""
    // before any location is saved.
    return stringField("lastLocation", "");
  }
  
  public BooleanPrefField permissionAsked() {
    return booleanField("permissionAsked", false);
  }
  
  /**
   * Puts chained on this editor persist only once apply() is called.
   */
  public static final class LocationPrefsEditor_ extends EditorHelper<LocationPrefsEditor_> {
    
    LocationPrefsEditor_(SharedPreferences sharedPreferences) {
      super(sharedPreferences);
    }
    
    public StringPrefEditorField<LocationPrefsEditor_> lastLocation() {
      return stringField("lastLocation");
    }
    
    public BooleanPrefEditorField<LocationPrefsEditor_> permissionAsked() {
      return booleanField("permissionAsked");
    }
  }
}
