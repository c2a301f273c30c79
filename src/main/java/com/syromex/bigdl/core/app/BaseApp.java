package com.syromex.bigdl.core.app;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.path.android.jobqueue.JobManager;
import com.pgssoft.gimbus.EventBus;
import com.syromex.bigdl.core.Logger;
import com.syromex.bigdl.core.dao.Db;
import com.syromex.bigdl.core.jobs.LoggerJob;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.utils.SimpleActivityLifecycleCallbacks;
import com.syromex.bigdl.core.model.Category;
import com.syromex.bigdl.data.deal.CouponRedeemingService;
import com.syromex.bigdl.data.location.LocationData;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.data.wheel.WheelData;
import com.syromex.bigdl.old.services.BluetoothScannerService;
import com.syromex.bigdl.view.preferences.ProfilePrefs_;

import org.androidannotations.annotations.EApplication;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Owns the event bus, the profile preferences, the job queue that uploads the statistics log, the
 * beacon scanner switch and the foreground state, and runs the AppInit start-up tasks.
 */
@EApplication
public class BaseApp extends Application {

    /**
     * One bus for the whole process; data providers register on it from their constructors, which
     * may run before onCreate has finished.
     */
    public static final EventBus eventBus = new EventBus();

    /**
     * Classes that queue start-up tasks from their static initialisers. A class literal does not
     * initialise its class, so onCreate loads them explicitly before AppInit runs.
     */
    private static final Class<?>[] STARTUP_TASK_CLASSES = {
            LocationData.class, Db.class, ConnectionStateReceiver.class, MemberData.class,
            CouponRedeemingService.class
    };

    /**
     * Local broadcast sent by BluetoothScannerService for each beacon found or lost.
     */
    private static final String BEACON_STATE_ACTION = "BeaconStateChanged";

    /**
     * Posted when the first activity of the app becomes visible.
     */
    public static class AppWentForegroundEvent {
    }

    /**
     * Posted when the last visible activity of the app stops, not counting configuration changes.
     */
    public static class AppWentBackgroundEvent {
    }

    @Pref
    public ProfilePrefs_ profilePrefs;

    /**
     * Categories loaded by the preferences screens, kept for the life of the process.
     */
    public Category[] categories;

    private JobManager jobManager;
    private BroadcastReceiver beaconReceiver;

    /**
     * In memory only: true for a fresh process and at the start of a login flow.
     */
    private volatile boolean firstStart = true;

    private int startedActivities;
    private boolean changingConfigurations;

    @Override
    public void onCreate() {
        super.onCreate();
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
        registerActivityLifecycleCallbacks(new ForegroundTracker());
        BDVolley.init(this);

        for (Class<?> clazz : STARTUP_TASK_CLASSES) {
            try {
                Class.forName(clazz.getName(), true, clazz.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        AppInit.runTasks();
    }

    /**
     * Queues the entry for the statistics log; the job stores it and uploads the log when it is
     * long enough or when forceUpload is set.
     */
    public void logEventAction(@Nullable JSONObject entry, boolean forceUpload) {
        getJobManager().addJobInBackground(new LoggerJob(entry, Logger.getInstance(), forceUpload, false));
    }

    /**
     * Uploads the stored log at the next connection; with logoutAfter the job then deletes the
     * push token and logs the user out.
     */
    public void tryUploadLogs(boolean logoutAfter) {
        getJobManager().addJobInBackground(new LoggerJob(null, Logger.getInstance(), true, logoutAfter));
    }

    public synchronized JobManager getJobManager() {
        if (jobManager == null) {
            jobManager = new JobManager(this);
        }
        return jobManager;
    }

    public void clearLogs() {
        Logger.getInstance().clear();
    }

    /**
     * Forgets the signed-in user: the tokens and every other profile preference, the cached deals
     * and lists, the offline coupons and the wheel state. Deals preferences and login flags are
     * kept, as are coupon details and offline usage counts.
     */
    public void clearUserData() {
        Db.clearUserRelatedData();
        profilePrefs.clear();
        WheelData.getInstance().clear();
    }

    /**
     * Also records the choice, so the scanner is started again at the next app start.
     */
    public synchronized void startBeacons() {
        profilePrefs.alaramEnabled().put(true);
        if (isBleSupported()) {
            if (beaconReceiver == null) {
                beaconReceiver = new BeaconReceiver_();
                LocalBroadcastManager.getInstance(this).registerReceiver(beaconReceiver, new IntentFilter(BEACON_STATE_ACTION));
            }
            startService(new Intent(this, BluetoothScannerService.class));
        }
    }

    public synchronized void stopBeacons() {
        profilePrefs.alaramEnabled().put(false);
        stopService(new Intent(this, BluetoothScannerService.class));
        if (beaconReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(beaconReceiver);
            beaconReceiver = null;
        }
    }

    public boolean isAlarmEnabled() {
        return profilePrefs.alaramEnabled().get();
    }

    /**
     * The scanner needs the BLE API of Android 4.3.
     */
    public boolean isBleSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isFirstStart() {
        return firstStart;
    }

    public void setFirstStart(boolean firstStart) {
        this.firstStart = firstStart;
    }

    /**
     * True while an activity of the app is started, including the gap of a configuration change.
     */
    public synchronized boolean isForeground() {
        return startedActivities > 0 || changingConfigurations;
    }

    /**
     * Counts started activities. An activity stopped for a configuration change is replaced at
     * once, so it posts no background and foreground pair.
     */
    private class ForegroundTracker extends SimpleActivityLifecycleCallbacks {

        @Override
        public void onActivityStarted(Activity activity) {
            boolean cameForeground;
            synchronized (BaseApp.this) {
                cameForeground = startedActivities++ == 0 && !changingConfigurations;
                changingConfigurations = false;
            }
            if (cameForeground) {
                eventBus.post(new AppWentForegroundEvent());
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            boolean wentBackground;
            synchronized (BaseApp.this) {
                changingConfigurations = activity.isChangingConfigurations();
                wentBackground = --startedActivities == 0 && !changingConfigurations;
            }
            if (wentBackground) {
                eventBus.post(new AppWentBackgroundEvent());
            }
        }
    }
}
