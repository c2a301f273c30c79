/*
 * Binds LoginPrefs to a private SharedPreferences file named LoginPrefs. Outer accessors read each
 * key with its default, false for the flags and "" for the id. edit() returns an editor whose
 * fields write under the same keys once apply() is called.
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

public final class LoginPrefs_ extends SharedPreferencesHelper {
  
  public LoginPrefs_(Context context) {
    // The file name must stay stable, or stored flags would read as false again.
    super(context.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE));
  }
  
  public LoginPrefsEditor_ edit() {
    return new LoginPrefsEditor_(getSharedPreferences());
  }
  
  public BooleanPrefField welcomeShown() {
    return booleanField("welcomeShown", false);
  }
  
  public BooleanPrefField referAFriendSplashShown() {
    return booleanField("referAFriendSplashShown", false);
  }
  
  public StringPrefField installReferrerHomeStoreId() {
    // "" is returned when no id has been stored, so callers check for emptiness rather than null.
    return stringField("installReferrerHomeStoreId", "");
  }
  
  /**
   * Values set through these fields are chained and saved together on apply().
   */
  public static final class LoginPrefsEditor_ extends EditorHelper<LoginPrefsEditor_> {
    
    LoginPrefsEditor_(SharedPreferences sharedPreferences) {
      super(sharedPreferences);
    }
    
    public BooleanPrefEditorField<LoginPrefsEditor_> welcomeShown() {
      return booleanField("welcomeShown");
    }
    
    public BooleanPrefEditorField<LoginPrefsEditor_> referAFriendSplashShown() {
      return booleanField("referAFriendSplashShown");
    }
    
    public StringPrefEditorField<LoginPrefsEditor_> installReferrerHomeStoreId() {
      return stringField("installReferrerHomeStoreId");
    }
  }
}
