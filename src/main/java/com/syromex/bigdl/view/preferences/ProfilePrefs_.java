/*
 * Backs ProfilePrefs with a private SharedPreferences file named ProfilePrefs. Outer accessors
 * pair each key with a default. The two tokens use "empty", alaramEnabled uses true, and every
 * other value uses 0, false or "". edit() returns an editor whose fields write under the same key
 * strings, chained and persisted on apply(). A key spelled differently on either side, such as
 * alaramEnabled, would split reads from writes, so the existing spellings must be kept.
 */
package com.syromex.bigdl.view.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.LongPrefEditorField;
import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class ProfilePrefs_ extends SharedPreferencesHelper {
  
  public ProfilePrefs_(Context context) {
    // MODE_PRIVATE keeps this file to the app. Changing the name would drop every stored session
    // value.
    super(context.getSharedPreferences("ProfilePrefs", Context.MODE_PRIVATE));
  }
  
  public ProfilePrefsEditor_ edit() {
    return new ProfilePrefsEditor_(getSharedPreferences());
  }
  
  public StringPrefField token() {
    // With no stored token, get() returns the string "empty", not an empty string or null.
    return stringField("token", "empty");
  }
  
  public StringPrefField refreshToken() {
    return stringField("refreshToken", "empty");
  }
  
  public LongPrefField tokenExpires() {
    // tokenExpires reads 0 until one is stored, so an unset expiry looks like the lowest possible
    // value.
    return longField("tokenExpires", 0);
  }
  
  public StringPrefField login() {
    // login and password default to "", which the interface leaves unannotated.
    return stringField("login", "");
  }
  
  public StringPrefField password() {
    return stringField("password", "");
  }
  
  public BooleanPrefField alaramEnabled() {
    // This is the one flag in this file that defaults to true, matching @DefaultBoolean(true) in
    // the interface.
    return booleanField("alaramEnabled", true);
  }
  
  public BooleanPrefField isLogged() {
    return booleanField("isLogged", false);
  }
  
  public IntPrefField epointsCount() {
    // epointsCount reads 0 before any count is stored.
    return intField("epointsCount", 0);
  }
  
  public BooleanPrefField callToUserEpoints() {
    return booleanField("callToUserEpoints", false);
  }
  
  public BooleanPrefField proximity() {
    return booleanField("proximity", false);
  }
  
  public BooleanPrefField radTutorial() {
    // The interface gives radTutorial, personalized, tooltipShown and rateDialogShown no default,
    // so each reads false until written.
    return booleanField("radTutorial", false);
  }
  
  public BooleanPrefField personalized() {
    return booleanField("personalized", false);
  }
  
  public BooleanPrefField tooltipShown() {
    return booleanField("tooltipShown", false);
  }
  
  public LongPrefField lastHomeChainSync() {
    // lastHomeChainSync is 0 until the first stored value.
    return longField("lastHomeChainSync", 0);
  }
  
  public BooleanPrefField rateDialogShown() {
    return booleanField("rateDialogShown", false);
  }

  public StringPrefField epointsToken() {
    return stringField("epointsToken", "");
  }

  /**
   * Every editor field here returns this editor from its put call. Several profile values can
   * therefore be set in one chain and saved together by a single apply().
   */
  public static final class ProfilePrefsEditor_ extends EditorHelper<ProfilePrefsEditor_> {
    
    ProfilePrefsEditor_(SharedPreferences sharedPreferences) {
      super(sharedPreferences);
    }
    
    public StringPrefEditorField<ProfilePrefsEditor_> token() {
      return stringField("token");
    }
    
    public StringPrefEditorField<ProfilePrefsEditor_> refreshToken() {
      return stringField("refreshToken");
    }
    
    public LongPrefEditorField<ProfilePrefsEditor_> tokenExpires() {
      return longField("tokenExpires");
    }
    
    public StringPrefEditorField<ProfilePrefsEditor_> login() {
      return stringField("login");
    }
    
    public StringPrefEditorField<ProfilePrefsEditor_> password() {
      return stringField("password");
    }
    
    public BooleanPrefEditorField<ProfilePrefsEditor_> alaramEnabled() {
      return booleanField("alaramEnabled");
    }
    
    public BooleanPrefEditorField<ProfilePrefsEditor_> isLogged() {
      return booleanField("isLogged");
    }
    
    public IntPrefEditorField<ProfilePrefsEditor_> epointsCount() {
      return intField("epointsCount");
    }
    
    public BooleanPrefEditorField<ProfilePrefsEditor_> callToUserEpoints() {
      return booleanField("callToUserEpoints");
    }
    
    public BooleanPrefEditorField<ProfilePrefsEditor_> proximity() {
      return booleanField("proximity");
    }
    
    public BooleanPrefEditorField<ProfilePrefsEditor_> radTutorial() {
      return booleanField("radTutorial");
    }
    
    public BooleanPrefEditorField<ProfilePrefsEditor_> personalized() {
      return booleanField("personalized");
    }
    
    public BooleanPrefEditorField<ProfilePrefsEditor_> tooltipShown() {
      return booleanField("tooltipShown");
    }
    
    public LongPrefEditorField<ProfilePrefsEditor_> lastHomeChainSync() {
      return longField("lastHomeChainSync");
    }
    
    public BooleanPrefEditorField<ProfilePrefsEditor_> rateDialogShown() {
      return booleanField("rateDialogShown");
    }

    public StringPrefEditorField<ProfilePrefsEditor_> epointsToken() {
      return stringField("epointsToken");
    }
  }
}
