/*
 * Drives the app's alert paths under Robolectric against the API server rule: push token
 * registration and renewal, push and area messages shown as notifications, the statistics log
 * batching and its re-upload after an expired token, signing out, a returning connection, and
 * beacon scans that raise deal alerts. Robolectric only queues the services the app starts, so
 * runStartedService takes the next queued intent and builds that service by hand. Notifications
 * are read back from the shadow NotificationManager, and server state through Screens.server
 * calls. The app's effects show up asynchronously, so checks poll with Jobs.waitFor or pause with
 * Jobs.settle before asserting.
 */
package com.syromex.bigdl.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.CompoundButton;
import com.google.gson.JsonArray;
import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.R;
import com.syromex.bigdl.Screens;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.gcm.GcmPrefs_;
import com.syromex.bigdl.core.gcm.GcmRegistrationIntentService;
import com.syromex.bigdl.core.gcm.GcmTokenChangeListenerService;
import com.syromex.bigdl.core.receivers.NotificationDeleteReceiver;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.extra.MainActivity_;
import com.syromex.bigdl.extra.events.NavPosition;
import com.syromex.bigdl.old.activities.BeaconActivity_;
import com.syromex.bigdl.old.activities.PushNotificationActivity;
import com.syromex.bigdl.old.services.BluetoothScannerService;
import com.syromex.bigdl.view.deal.detail.DealDetailActivity_;
import com.syromex.bigdl.view.preferences.LocationPrefs_;
import com.syromex.bigdl.view.settings.SettingsFragment;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.joda.time.DateTimeUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Push notifications, beacon deal alerts, the stats log and the connection's return, with the
 * push service and the Bluetooth radio played as the device plays them.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertJobsTest {

    /**
     * JUnit builds a new instance of this class for each test method, so each test gets its own
     * rule instance.
     */
    @Rule
    public final ApiServerRule api = new ApiServerRule();

    /**
     * The application Robolectric built; its shadow holds the queues of started services and
     * activities that the helpers below read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the next service the app started (of the class, when given), as the system would. */
    @SuppressWarnings("unchecked")
    private void runStartedService(Class<?>... of) throws ClassNotFoundException {
        // getNextStartedService removes each intent it returns. The loop therefore discards queued
        // starts of other classes until the requested one comes up. With no argument, the first
        // queued start is run. If the queue runs out, the null intent throws a
        // NullPointerException and the test fails.
        Intent intent = shadowOf(app).getNextStartedService();
        while (of.length > 0 && !of[0].getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        // The class is loaded by the name in the intent's component, so the unchecked cast holds
        // only when that name is a Service subclass. startCommand(0, 1) delivers the intent after
        // onCreate with no flags and start id 1.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** The device tokens the server holds for the member (asked with one more, "probe"). */
    private static String serverTokens() throws Exception {
        // The PUT's reply lists the tokens held once "probe" is added. Removing its last element
        // drops the probe, which relies on the server listing it last. The DELETE puts the
        // server's set back as it was.
        JsonArray tokens = Screens.server("PUT", "members/me/apps/android/device-tokens", "{\"tokens\":[\"probe\"]}").getAsJsonArray("tokens");
        Screens.server("DELETE", "members/me/apps/android/device-tokens/probe", null);
        tokens.remove(tokens.size() - 1);
        return tokens.toString();
    }

    /**
     * An empty value means the registration service has not stored a token yet; the waits below
     * rely on that.
     */
    private String storedToken() {
        return new GcmPrefs_(app).token().get();
    }

    @Test
    public void theDeviceTokenIsRegisteredRenewedAndAnOldOneDeleted() throws Exception {
        Screens.signedIn("eve@example.com");
        // A token an earlier version of the app registered and kept under its own preferences.
        Screens.server("PUT", "members/me/apps/android/device-tokens", "{\"tokens\":[\"old-token\"]}");
        // The legacy token sits both on the server and in the old preferences, so deleteOldTokens
        // finds something to remove on each side.
        Tools.getGCMPreferences().edit().putString("registration_id", "old-token").putInt("appVersion", 160).commit();

        // What the main screen does for a member once Play services are there.
        Tools.deleteOldTokens(app);
        // deleteOldTokens only queues a service. Running it here is what sends the DELETE that the
        // next wait polls for as "[]".
        runStartedService();
        Jobs.waitFor("the old token deleted", () -> "[]".equals(serverTokens()));
        GcmRegistrationIntentService.startRegisterToken(app);
        runStartedService();
        Jobs.waitFor("the token stored", () -> !storedToken().isEmpty());
        String first = storedToken();
        // The server must hold exactly the one token the app stored, with the old one gone.
        assertEquals("[\"" + first + "\"]", serverTokens());

        // Play services resets this install's tokens: the app swaps the old one for a new one.
        Intent reset = new Intent("com.google.android.gms.iid.InstanceID").putExtra("CMD", "RST");
        // The reset intent goes straight to the listener service, which starts another service
        // that the next call runs.
        Robolectric.buildService(GcmTokenChangeListenerService.class, reset).create().startCommand(0, 1);
        runStartedService();
        Jobs.waitFor("the new token stored and on the server", () -> {
            String now = storedToken();
            // All three parts must hold at once: a stored token that differs from the first and is
            // the only one the server lists. So the new token must be added and the old one
            // removed.
            return !now.isEmpty() && !first.equals(now) && serverTokens().equals("[\"" + now + "\"]");
        });
    }

    /** The message broadcast as the push service sends it to the app. */
    private void push(String key, String text, String area) throws Exception {
        // Action, category and package make the app's push receiver match this broadcast.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).setPackage(app.getPackageName());
        message.putExtra(key, text);
        if (area != null) {
            message.putExtra("area", area);
        }
        message.putExtra("from", "YOUR_GCM_SENDER_ID");
        app.sendBroadcast(message);
        // Idling the main looper delivers the broadcast. The receiver is expected to start a
        // service; if it starts none, runStartedService fails on the null intent.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
    }

    private List<Notification> shown() {
        // Lists the notifications posted and not yet cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aPushIsShownAndOpensTheApp() throws Exception {
        Screens.signedIn("fay@example.com");
        push("default", "Half price pizza tonight", null);
        Jobs.waitFor("the notification", () -> shown().size() == 1);
        Notification n = shown().get(0);
        assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle().toString());
        assertEquals("Half price pizza tonight", shadowOf(n).getContentText().toString());
        // Logs are checked by substring on the logger's whole log text, so any entry containing
        // "push_received" satisfies the wait.
        Jobs.waitFor("push_received logged", () -> Logger.getInstance().getLogs().toString().contains("push_received"));

        // The content PendingIntent's saved intent is opened as the activity. It must forward to
        // the main screen and finish itself.
        PushNotificationActivity opened = Screens.open(PushNotificationActivity.class, shadowOf(n.contentIntent).getSavedIntent());
        assertEquals(MainActivity_.class.getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
        assertTrue(opened.isFinishing());
        Jobs.waitFor("push_opened logged", () -> Logger.getInstance().getLogs().toString().contains("push_opened"));
    }

    @Test
    public void aMessageForAnAreaIsShownOnlyToMembersInsideIt() throws Exception {
        Screens.signedIn("gus@example.com");
        // Worked example: 0.07° of longitude at about 51.5° N is roughly 3 miles, within the
        // radius of 5. The later fix is 0.238° of latitude north, roughly 16 miles, outside it.
        String area = "{\"location\":\"51.5117,-0.124\",\"radius\":\"5\"}";
        // The phone's last fix: 3 miles away, then 16 miles away.
        LocationPrefs_ location = new LocationPrefs_(app);
        location.lastLocation().put("51.5117,-0.054");
        push("message", "Inside the area", area);
        Jobs.waitFor("the message in the area", () -> shown().size() == 1);
        assertEquals("Inside the area", shadowOf(shown().get(0)).getContentText().toString());

        location.lastLocation().put("51.75,-0.124");
        push("message", "Outside the area", area);
        // The platform text is shown whatever the area.
        push("default", "Everyone", area);
        Jobs.waitFor("the platform text", () -> shown().size() == 2);
        // After the count reaches two, the pause and re-check catch a late "Outside" notification.
        // noneMatch then confirms the second one shown is the platform text.
        Jobs.settle(300);
        assertEquals(2, shown().size());
        assertTrue(shown().stream().noneMatch(n -> shadowOf(n).getContentText().toString().startsWith("Outside")));
    }

    /** How many statistics events the server has received from the member. */
    private static int serverEvents(String token) throws Exception {
        // An empty event list adds nothing, so the reply's total is the count received so far. The
        // caller picks whose access token makes the request.
        return Screens.server(token, "POST", "members/me/apps/mobile/statistics", "{\"events\":[]}").get("total").getAsInt();
    }

    @Test
    public void theStatsLogIsUploadedInBatchesAndAgainAfterA401() throws Exception {
        Screens.signedIn("hal@example.com");
        // The local variable hides the field app, so the calls below reach BaseApp members.
        BaseApp app = BaseApp_.getInstance();
        String token = app.profilePrefs.token().get();
        // Entries are kept until 20 wait; the one that makes 20 sends them all.
        Jobs.settle(300);
        int kept = Logger.getInstance().getLogs().length();
        for (int i = kept + 1; i < 20; i++) {
            app.logEventAction(Logger.getLogEntry(null, "/deals/d" + i, "GET"), false);
        }
        Jobs.waitFor("19 entries kept", () -> Logger.getInstance().getLogs().length() == 19);
        Jobs.settle(300);
        // At 19 entries nothing has been sent yet, so the threshold is not reached early.
        assertEquals(0, serverEvents(token));
        app.logEventAction(Logger.getLogEntry(null, "/deals/d20", "GET"), false);
        Jobs.waitFor("the batch uploaded", () -> Logger.getInstance().getLogs().length() == 0);
        assertEquals(20, serverEvents(token));

        // The access token has run out: the upload refreshes it and is sent once more.
        ApiServerRule.expireTokens();
        app.logEventAction(Logger.getLogEntry(null, "/deals/d21", "GET"), false);
        // tryUploadLogs(false) forces the upload with only one entry waiting. Its first request is
        // refused, the token is refreshed, and the retry brings the server's count to 21.
        app.tryUploadLogs(false);
        Jobs.waitFor("the token refreshed", () -> !token.equals(app.profilePrefs.token().get()));
        // The count is read with the refreshed token, since the old one has expired.
        Jobs.waitFor("the retry received", () -> serverEvents(app.profilePrefs.token().get()) == 21);
    }

    @Test
    public void signingOutUploadsTheLogThenDeletesThePushToken() throws Exception {
        Screens.signedIn("ida@example.com");
        BaseApp app = BaseApp_.getInstance();
        String token = app.profilePrefs.token().get();
        // The push token an earlier registration left, here and on the server.
        Screens.server("PUT", "members/me/apps/android/device-tokens", "{\"tokens\":[\"device-1\"]}");
        // The device token is stored locally, so signing out has one to delete on the server.
        new GcmPrefs_(app).edit().token().put("device-1").appVersion().put(169).apply();
        Screens.fragment(Screens.mainOn(NavPosition.SETTINGS), SettingsFragment.class).getView().findViewById(R.id.tv_sign_in_out).performClick();

        // Sign-out is seen through the isLogged preference turning false.
        Jobs.waitFor("the app signed out", () -> !app.profilePrefs.isLogged().get());
        // The old access token is still used for both checks, after the app has signed out.
        assertTrue(serverEvents(token) >= 1);
        // The result reads "[]" only when the list was exactly ["probe"], so "device-1" must have
        // been deleted.
        assertEquals("[]", Screens.server(token, "PUT", "members/me/apps/android/device-tokens", "{\"tokens\":[\"probe\"]}")
                .getAsJsonArray("tokens").toString().replace("\"probe\"", ""));
        Intent restart = shadowOf(app).getNextStartedActivity();
        // The launch intent's component shows the app restarting from its launcher screen.
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), restart.getComponent());
    }

    @Test
    public void aReturningConnectionRefreshesTheProfileSkippedOffline() throws Exception {
        Screens.signedIn("jon@example.com");
        MainActivity_ main = Screens.mainOn(NavPosition.SETTINGS);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The live network is kept so it can be restored later. The no-connectivity broadcast
        // makes the main screen show its no-connection label.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        Screens.waitShown(main, main.getString(R.string.no_connection_label));

        // Liked elsewhere while this phone is offline; its own refresh must wait for the network.
        Screens.server("PUT", "members/me/profile/categories", "{\"likes\":[\"electronics\"],\"dislikes\":[]}");
        MemberData.getInstance().refreshProfile(null);
        Jobs.settle(300);
        // After the pause the offline refresh has changed nothing locally.
        assertFalse(MemberData.getInstance().getUserProfile().likes.contains("electronics"));

        shadowOf(cm).setActiveNetworkInfo(online);
        // Restoring the network and broadcasting its type lets the skipped refresh run, which the
        // next wait sees as the new like.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, online.getType()));
        Jobs.waitFor("the profile refreshed", () -> MemberData.getInstance().getUserProfile().likes.contains("electronics"));
        Screens.waitShown(main, main.getString(R.string.got_connection_label));
    }

    /**
     * Both beacon() and scan() use this adapter, which Robolectric shadows so tests can switch it
     * on.
     */
    private final BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();

    /** The advertisement of the store's beacon 100/1 (iBeacon frame, Kontakt UUID), as the radio hears it. */
    private ScanResult beacon() throws ReflectiveOperationException {
        // A 62-byte record: the fixed header fills offsets 0 to 8 and the UUID 9 to 24. The
        // remaining bytes stay zero unless set below.
        byte[] record = new byte[62];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        String uuid = "F7826DA64FA24E988024BC5B71E0893E";
        // Each pair of hex characters becomes one byte; 32 characters give 16 bytes.
        for (int i = 0; i < 16; i++) {
            record[9 + i] = (byte) Integer.parseInt(uuid.substring(2 * i, 2 * i + 2), 16);
        }
        // Offsets 25 and 27 stay zero, so the two values read back are exactly 100 and 1.
        record[26] = 100;
        record[28] = 1;
        record[29] = (byte) -59;
        // parseFromBytes is called through reflection, so a lookup or call failure surfaces as the
        // ReflectiveOperationException this method declares.
        ScanRecord parsed = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, (Object) record);
        // The result has a signal strength of -60 and a timestamp of 0.
        return new ScanResult(radio.getRemoteDevice("00:11:22:33:44:55"), parsed, -60, 0);
    }

    /** One scan of the scanner's cycle, with or without the beacon in range. */
    private void scan(boolean inRange) throws ReflectiveOperationException {
        BluetoothLeScanner scanner = radio.getBluetoothLeScanner();
        // The main looper advances one simulated second at a time until the scanner has registered
        // a callback. If the scanner never starts, this loop never ends.
        while (shadowOf(scanner).getScanCallbacks().isEmpty()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        if (inRange) {
            // Results go to a copy of the callback list, so a callback that stops the scan during
            // delivery does not change the list being iterated.
            for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, beacon());
            }
        }
        // Waiting until the callbacks are gone makes each call one full start and stop of the scan
        // cycle.
        while (!shadowOf(scanner).getScanCallbacks().isEmpty()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private List<Notification> alerts() {
        List<Notification> alerts = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Only notifications titled "Special offer!" count, so pushes are left out.
            // String.valueOf turns a missing title into "null", which never matches.
            if ("Special offer!".equals(String.valueOf(shadowOf(n).getContentTitle()))) {
                alerts.add(n);
            }
        }
        return alerts;
    }

    @Test
    public void aStoreBeaconAlertsTheMemberToItsDealOnceInTenMinutes() throws Exception {
        Screens.signedIn("kim@example.com");
        // BLE support and a powered radio are set before the main screen opens, so its start-up
        // sees them.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(radio).setEnabled(true);
        MainActivity_ main = Screens.mainOn(NavPosition.SETTINGS);
        SettingsFragment account = Screens.fragment(main, SettingsFragment.class);
        // On by default: the main screen starts the scanner for a member whose Bluetooth is on.
        assertTrue(((CompoundButton) account.getView().findViewById(R.id.switch_beacons)).isChecked());
        // The scanner service is taken from the queue by class, skipping other services started
        // during sign-in.
        runStartedService(BluetoothScannerService.class);

        scan(true);
        Jobs.waitFor("the alert", () -> alerts().size() == 1);
        Notification alert = alerts().get(0);
        assertEquals("FreshMart - 2 for £3 on fresh berries", shadowOf(alert).getContentText().toString());
        Jobs.waitFor("the in-app dialog", () -> ("You entered promotion region!\nFreshMart - 2 for £3 on fresh berries").equals(Screens.lastDialogMessage()));
        // Swiping it away is told to the delete receiver; tapping it opens the deal.
        Intent deleted = shadowOf(alert.deleteIntent).getSavedIntent();
        // The delete intent is addressed to NotificationDeleteReceiver, with an action taken from
        // a string resource.
        assertEquals(NotificationDeleteReceiver.class.getName(), deleted.getComponent().getClassName());
        assertEquals(app.getString(R.string.notification_cancelled), deleted.getAction());
        BeaconActivity_ beaconScreen = Screens.open(BeaconActivity_.class, shadowOf(alert.contentIntent).getSavedIntent());
        assertEquals(DealDetailActivity_.class.getName(), shadowOf(beaconScreen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(beaconScreen.isFinishing());

        // Still in range, then gone and back within ten minutes: no second alert.
        scan(true);
        // The beacon is out of range and then back in range within the window, so the repeated
        // hearings give no second alert.
        scan(false);
        scan(true);
        // The pause gives a late second alert time to appear before the count is asserted.
        Jobs.settle(500);
        assertEquals(1, alerts().size());
        // Ten minutes on by the phone's clock, the beacon is announced again.
        DateTimeUtils.setCurrentMillisOffset(Duration.ofMinutes(10).toMillis());
        try {
            scan(false);
            scan(true);
            Jobs.waitFor("the second alert", () -> alerts().size() == 2);
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
    }

    @Test
    public void theSwitchAsksToTurnBluetoothOnAndStopsTheScanner() throws Exception {
        Screens.signedIn("lou@example.com");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        MainActivity_ main = Screens.mainOn(NavPosition.SETTINGS);
        SettingsFragment account = Screens.fragment(main, SettingsFragment.class);
        CompoundButton beacons = account.getView().findViewById(R.id.switch_beacons);
        // With the radio left off, the switch starts unchecked.
        assertFalse(beacons.isChecked());
        // Bluetooth is off: the member is asked to turn it on, and the scanner starts once it is.
        beacons.performClick();
        // Because Bluetooth is off, the click starts the enable request for a result rather than
        // starting the scanner.
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        shadowOf(radio).setEnabled(true);
        // RESULT_OK is delivered only after the radio is on, which is what turns the alarm on.
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertTrue(BaseApp_.getInstance().isAlarmEnabled());
        runStartedService(BluetoothScannerService.class);
        // A second click switches the alarm off and stops the scanner service the earlier step
        // ran.
        beacons.performClick();
        assertFalse(BaseApp_.getInstance().isAlarmEnabled());
        assertEquals(BluetoothScannerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
