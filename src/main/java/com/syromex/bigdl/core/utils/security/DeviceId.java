/*
 * Computes once, at class initialisation, an MD5 hex of the build manufacturer, brand, model and
 * serial followed by the Android ID, with a fixed marker when that ID is null.
 * BaseApp_.getInstance() must be ready when the class first loads.
 */
package com.syromex.bigdl.core.utils.security;

import android.provider.Settings;

import com.syromex.bigdl.core.app.BaseApp_;

public final class DeviceId {

    public static final String DEVICE_ID;

    private static String getAndroidId() {
        return Settings.Secure.getString(BaseApp_.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static String getHardwareInfo() {
        return android.os.Build.MANUFACTURER  +
                android.os.Build.BRAND +
                android.os.Build.MODEL +
                android.os.Build.SERIAL;
    }

    static {
        String androidId = getAndroidId();
        String hardwareId = getHardwareInfo();
        // hashMD5 returns null when MD5 is unavailable, which would leave DEVICE_ID null.
        DEVICE_ID = CipherUtils.hashMD5(hardwareId + (androidId != null ? androidId : "NO ANDROID ID"));
    }
}
