/*
 * Binds the AdvertPrefs declarations to a private SharedPreferences file named AdvertPrefs.
 * Callers read through the outer accessors, where each key is paired with its default. They write
 * through edit(), whose editor fields use the same key strings without defaults. A key renamed in
 * one place but not the other would make reads return only the default.
 */
package com.syromex.bigdl.view.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;

import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.LongPrefEditorField;
import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringSetPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringSetPrefField;

public final class AdvertPrefs_ extends SharedPreferencesHelper {
  
  public AdvertPrefs_(Context context) {
    // MODE_PRIVATE limits the file to this app. The file name must stay the same, or previously
    // saved adverts and indexes would no longer be found.
    super(context.getSharedPreferences("AdvertPrefs", Context.MODE_PRIVATE));
  }
  
  public AdvertPrefsEditor_ edit() {
    return new AdvertPrefsEditor_(getSharedPreferences());
  }
  
  public IntPrefField currentAdvertisement() {
    return intField("currentAdvertisement", 0);
  }
  
  public LongPrefField lastAdvertsRefresh() {
    return longField("lastAdvertsRefresh", 0);
  }
  
  public StringSetPrefField advertList() {
    // A new empty set is built on each call, so a caller with no saved list gets an empty set
    // rather than null.
    return stringSetField("advertList", new HashSet<String>(0));
  }
  
  /**
   * Puts made through this editor are chained, then persisted together when apply() is called on
   * it.
   */
  public static final class AdvertPrefsEditor_ extends EditorHelper<AdvertPrefsEditor_> {
    
    AdvertPrefsEditor_(SharedPreferences sharedPreferences) {
      super(sharedPreferences);
    }
    
    public IntPrefEditorField<AdvertPrefsEditor_> currentAdvertisement() {
      return intField("currentAdvertisement");
    }
    
    public LongPrefEditorField<AdvertPrefsEditor_> lastAdvertsRefresh() {
      return longField("lastAdvertsRefresh");
    }
    
    public StringSetPrefEditorField<AdvertPrefsEditor_> advertList() {
      return stringSetField("advertList");
    }
  }
}
