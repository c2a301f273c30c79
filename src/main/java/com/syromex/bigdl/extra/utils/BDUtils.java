/*
 * Static helpers that reset the signed-in state and open the login screen, or record a logout.
 * Each login variant first calls clearUserData, stopBeacons and setFirstStart(true) on the
 * application object, then builds a LoginActivity_ intent. The variants differ only in the flag
 * they set and in whether a result is expected back. logoutUser only logs a POST to "/logout" and
 * asks for a log upload; it opens no screen itself.
 */
package com.syromex.bigdl.extra.utils;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.syromex.bigdl.core.Logger;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.view.login.LoginActivity_;

public class BDUtils {

    /**
     * Plain start with no result expected; the activity's application must be a BaseApp or the
     * cast throws ClassCastException.
     */
    public static void startLoginFlow(@NonNull Activity activity) {
        BaseApp app = (BaseApp) activity.getApplication();
        app.clearUserData();
        app.stopBeacons();
        app.setFirstStart(true);

        LoginActivity_.IntentBuilder_ intentBuilder_ = LoginActivity_.intent(activity);
        intentBuilder_.start();
    }

    public static void startLoginFlowFromEpoints(@NonNull Activity activity) {
        BaseApp app = (BaseApp) activity.getApplication();
        app.clearUserData();
        app.stopBeacons();
        app.setFirstStart(true);

        LoginActivity_.IntentBuilder_ intentBuilder_ = LoginActivity_.intent(activity);
        // Launched with request code 1, so the outcome comes back to this activity's
        // onActivityResult under code 1.
        intentBuilder_.signinFromEpoints(true).startForResult(1);
    }

    public static void startLoginFlowFromSettings(@NonNull Activity activity) {
        BaseApp app = (BaseApp) activity.getApplication();
        app.clearUserData();
        app.stopBeacons();
        app.setFirstStart(true);

        LoginActivity_.intent(activity).signinFromSettings(true).startForResult(1);
    }

    public static void startLoginFlowForResult(@NonNull Fragment fragment, int requestCode) {
        // A support Fragment has no getApplication, so the application is reached through
        // BaseApp_.getInstance() instead of a cast.
        BaseApp_.getInstance().clearUserData();
        BaseApp_.getInstance().stopBeacons();
        BaseApp_.getInstance().setFirstStart(true);

        LoginActivity_.intent(fragment).startForResult(requestCode);
    }

    public static void logoutUser(@NonNull Activity activity) {
        BaseApp app = (BaseApp) activity.getApplication();
        // Logged with no payload; the false flag matches every other logEventAction call in these
        // files.
        app.logEventAction(Logger.getLogEntry(null, "/logout", "POST"), false);
        app.tryUploadLogs(true);
    }
}
