/*
 * Keeps a fixed, ordered list of five device profiles plus a manufacturer-to-model map that points
 * into that list, and picks the profile to use. getPreferredProfile reads a stored list index from
 * shared preferences and falls back to a manufacturer and model match; setPreferredProfile and
 * clearPreferredProfile write or remove that index. getNextAlternateDeviceProfile steps through
 * the list with wraparound so callers can cycle profiles and then persist one.
 */
package com.brabera.rad.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class DeviceProfileManager {
    private static final String PREFS_NAME = "com.brabera.rad";
    private static final String DEVICE_PROFILE_INDEX = "com.brabera.rad.deviceProfileIndex";
    private static final String MANU_SAMSUNG = "SAMSUNG";
    private static final String MANU_MOTOROLA = "MOTOROLA";

    private static DeviceProfileManager mInstance = null;
    private ArrayList<DeviceProfile> mDeviceProfileList;
    /**
     * Keyed first by upper-case manufacturer, then by a model substring; values are the same
     * objects held in mDeviceProfileList, so indexOf on a looked-up profile finds its list
     * position.
     */
    private HashMap<String,HashMap<String,DeviceProfile>> mDeviceModelProfileMap;


    public static final DeviceProfileManager getInstance() {
        if (mInstance == null) {
            mInstance = new DeviceProfileManager();
        }

        return mInstance;
    }

    public DeviceProfileManager() {
        // Insertion order below fixes each profile's index, which is what preferences store;
        // reordering or inserting entries shifts saved choices to other profiles.
        mDeviceProfileList = new ArrayList<DeviceProfile>(5);

        // Each profile holds the high and low frequency scale values and a volume percent.
        int[] default_soft_hi_freq = {100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
        int[] default_soft_lo_freq = {100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
        DeviceProfile dpInitSoft = new DeviceProfile(default_soft_hi_freq, default_soft_lo_freq, 80, "Default (Soft)");
        mDeviceProfileList.add(dpInitSoft);

        int[] sam_gs4_uk_unlocked_hi_freq = {100, 100, 45, 30, 20, 20, 15, 15, 15, 10, 10, 5, 5, 5, 0};
        int[] sam_gs4_uk_unlocked_lo_freq = {100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
        DeviceProfile dpSamsungGS4 = new DeviceProfile(sam_gs4_uk_unlocked_hi_freq, sam_gs4_uk_unlocked_lo_freq, 0, "UK Samsung GS4");
        mDeviceProfileList.add(dpSamsungGS4);

        int[] default_loud_hi_freq = {100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
        int[] default_loud_lo_freq = {100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
        DeviceProfile dpDefaultLoud = new DeviceProfile(default_loud_hi_freq, default_loud_lo_freq, 100, "Default (Loud)");
        mDeviceProfileList.add(dpDefaultLoud);

        int[] sam_gal_s3_hi_freq = {100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
        int[] sam_gal_s3_lo_freq = {75, 75, 60, 40, 35, 30, 30, 20, 10, 5 };
        DeviceProfile dpSamsungGS3 = new DeviceProfile(sam_gal_s3_hi_freq, sam_gal_s3_lo_freq, 80, "Samsung GS3");
        mDeviceProfileList.add(dpSamsungGS3);
        int[] sam_gs4_us_hi_freq = {100, 100, 45, 30, 20, 20, 15, 15, 15, 10, 10, 5, 5, 5, 0};
        int[] sam_gs4_us_lo_freq = {100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
        DeviceProfile dpSamsungGS4US = new DeviceProfile(sam_gs4_us_hi_freq, sam_gs4_us_lo_freq, 20, "US Samsung GS4, Note3, etc.");
        mDeviceProfileList.add(dpSamsungGS4US);


        // Now set up model specific mapping of profiles (DeviceProfiles are shared)
         mDeviceModelProfileMap = new HashMap<String, HashMap<String, DeviceProfile>>();
        mDeviceModelProfileMap.put(MANU_SAMSUNG, new HashMap<String, DeviceProfile>());
        mDeviceModelProfileMap.put(MANU_MOTOROLA, new HashMap<String, DeviceProfile>());

        mDeviceModelProfileMap.get(MANU_SAMSUNG).put("GT-I930", dpSamsungGS3);
        mDeviceModelProfileMap.get(MANU_SAMSUNG).put("GT-I950", dpSamsungGS4);

        mDeviceModelProfileMap.get(MANU_MOTOROLA).put("XT10", dpDefaultLoud);

    }

    public DeviceProfile getNextAlternateDeviceProfile(DeviceProfile currentProfile) {
        // A null current profile starts at index 0. A profile not in the list gives indexOf -1, so
        // next is 0 as well. With five entries, index 4 gives 5, which wraps to 0.
        int nextIndex = 0;

        if (currentProfile != null) {
            nextIndex = mDeviceProfileList.indexOf(currentProfile) + 1;
            if ( nextIndex == mDeviceProfileList.size() ) {
                nextIndex = 0;
            }
        }

        return mDeviceProfileList.get(nextIndex);
    }

    public DeviceProfile getPreferredProfile(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, 0);
        DeviceProfile profile;

        // NOTE - if deviceProfileIndex is not set the default is a model specific
        //  profile.  If deviceProfileIndex is set to a non-negative value this becomes
        //  the default profile.
        int deviceProfileIndex = settings.getInt(DEVICE_PROFILE_INDEX, -1);
        if (deviceProfileIndex >= 0) {
            // A stored index is used as is; -1, which setPreferredProfile writes for a profile not
            // in the list, selects the model lookup instead, and that lookup can return null.
            profile = mDeviceProfileList.get(deviceProfileIndex);
        } else {
            profile = getProfileForModel(ctx);
        }

        return profile;
    }

    private DeviceProfile getProfileForModel(Context ctx) {
        DeviceProfile defaultProfile = null;
        String currModel;
        // Match based on manufacturer
        Locale locale = ctx.getResources().getConfiguration().locale;
        // Both build strings are upper-cased with the current configuration locale so they compare
        // against the upper-case map keys.
        String model = Build.MODEL.toUpperCase(locale);
        String manu = Build.MANUFACTURER.toUpperCase(locale);
        HashMap<String, DeviceProfile> model_map = mDeviceModelProfileMap.get(manu);
        if (model_map != null) {
            Iterator<String> keys = model_map.keySet().iterator();
            while (keys.hasNext()) {
                currModel = keys.next();
                // Matching is by substring, so key XT10 matches a model string like ABXT10Z; the
                // first matching key in the map's iteration order wins, and null is returned when
                // the manufacturer is absent or no key matches.
                if (model.contains(currModel)) {
                    defaultProfile = model_map.get(currModel);
                    break;
                }
            }
        }

        return defaultProfile;
    }

    public void setPreferredProfile(Context ctx, DeviceProfile defaultProfile) {
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, 0);

        // Stores the list position, not the profile, and apply() writes asynchronously. A profile
        // not in the list stores -1, which getPreferredProfile treats the same as no choice.
        settings.edit().putInt(DEVICE_PROFILE_INDEX, mDeviceProfileList.indexOf(defaultProfile)).apply();
    }

    public void clearPreferredProfile(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, 0);

        // Removing the key makes getInt return -1 again, so the model-based profile is used on the
        // next lookup.
        settings.edit().remove(DEVICE_PROFILE_INDEX).apply();
    }

}
