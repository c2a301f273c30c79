package com.syromex.bigdl.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.google.gson.JsonArray;
import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.R;
import com.syromex.bigdl.Screens;
import com.syromex.bigdl.core.gcm.GcmPrefs_;
import com.syromex.bigdl.core.gcm.GcmRegistrationIntentService;
import com.syromex.bigdl.core.gcm.GcmTokenChangeListenerService;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.extra.MainActivity_;
import com.syromex.bigdl.old.activities.PushNotificationActivity;
import com.syromex.bigdl.view.preferences.LocationPrefs_;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push notifications (J30): the device token registered, refreshed and the old one deleted; a
 * message delivered as the push service delivers it, shown by the rule the code picks, and opened.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertJobsTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the service the app started last, on its own worker as the system would. */
    @SuppressWarnings("unchecked")
    private void runStartedService() throws ClassNotFoundException {
        Intent intent = shadowOf(app).getNextStartedService();
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** The device tokens the server holds for the member (asked with one more, "probe"). */
    private static String serverTokens() throws Exception {
        JsonArray tokens = Screens.server("PUT", "members/me/apps/android/device-tokens", "{\"tokens\":[\"probe\"]}").getAsJsonArray("tokens");
        Screens.server("DELETE", "members/me/apps/android/device-tokens/probe", null);
        tokens.remove(tokens.size() - 1);
        return tokens.toString();
    }

    private String storedToken() {
        return new GcmPrefs_(app).token().get();
    }

    @Test
    public void theDeviceTokenIsRegisteredRenewedAndAnOldOneDeleted() throws Exception {
        Screens.signedIn("eve@example.com");
        // A token an earlier version of the app registered and kept under its own preferences.
        Screens.server("PUT", "members/me/apps/android/device-tokens", "{\"tokens\":[\"old-token\"]}");
        Tools.getGCMPreferences().edit().putString("registration_id", "old-token").putInt("appVersion", 160).commit();

        // What the main screen does for a member once Play services are there.
        Tools.deleteOldTokens(app);
        runStartedService();
        Jobs.waitFor("the old token deleted", () -> "[]".equals(serverTokens()));
        GcmRegistrationIntentService.startRegisterToken(app);
        runStartedService();
        Jobs.waitFor("the token stored", () -> !storedToken().isEmpty());
        String first = storedToken();
        assertEquals("[\"" + first + "\"]", serverTokens());

        // Play services resets this install's tokens: the app swaps the old one for a new one.
        Intent reset = new Intent("com.google.android.gms.iid.InstanceID").putExtra("CMD", "RST");
        Robolectric.buildService(GcmTokenChangeListenerService.class, reset).create().startCommand(0, 1);
        runStartedService();
        Jobs.waitFor("the new token stored and on the server", () -> {
            String now = storedToken();
            return !now.isEmpty() && !first.equals(now) && serverTokens().equals("[\"" + now + "\"]");
        });
    }

    /** The message broadcast as the push service sends it to the app. */
    private void push(String key, String text, String area) throws Exception {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).setPackage(app.getPackageName());
        message.putExtra(key, text);
        if (area != null) {
            message.putExtra("area", area);
        }
        message.putExtra("from", "YOUR_GCM_SENDER_ID");
        app.sendBroadcast(message);
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
    }

    private List<Notification> shown() {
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
        Jobs.waitFor("push_received logged", () -> Logger.getInstance().getLogs().toString().contains("push_received"));

        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PushNotificationActivity.class.getName(), open.getComponent().getClassName());
        PushNotificationActivity opened = Robolectric.buildActivity(PushNotificationActivity.class, open).setup().get();
        assertEquals(MainActivity_.class.getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
        assertTrue(opened.isFinishing());
        Jobs.waitFor("push_opened logged", () -> Logger.getInstance().getLogs().toString().contains("push_opened"));
    }

    @Test
    public void aMessageForAnAreaIsShownOnlyToMembersInsideIt() throws Exception {
        Screens.signedIn("gus@example.com");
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
        Jobs.settle(300);
        assertEquals(2, shown().size());
        assertFalse(shown().toString(), shadowOf(shown().get(0)).getContentText().toString().contains("Outside")
                || shadowOf(shown().get(1)).getContentText().toString().contains("Outside"));
    }

    /** How many statistics events the server has received from the member. */
    private static int serverEvents(String token) throws Exception {
        return Screens.server(token, "POST", "members/me/apps/mobile/statistics", "{\"events\":[]}").get("total").getAsInt();
    }

    @Test
    public void theStatsLogIsUploadedInBatchesAndAgainAfterA401() throws Exception {
        Screens.signedIn("hal@example.com");
        String token = com.syromex.bigdl.core.app.BaseApp_.getInstance().profilePrefs.token().get();
        com.syromex.bigdl.core.app.BaseApp app = com.syromex.bigdl.core.app.BaseApp_.getInstance();
        // Entries are kept until 20 wait; the one that makes 20 sends them all.
        Jobs.settle(300);
        int kept = Logger.getInstance().getLogs().length();
        for (int i = kept + 1; i < 20; i++) {
            app.logEventAction(Logger.getLogEntry(null, "/deals/d" + i, "GET"), false);
        }
        Jobs.waitFor("19 entries kept", () -> Logger.getInstance().getLogs().length() == 19);
        Jobs.settle(300);
        assertEquals(0, serverEvents(token));
        app.logEventAction(Logger.getLogEntry(null, "/deals/d20", "GET"), false);
        Jobs.waitFor("the batch uploaded", () -> Logger.getInstance().getLogs().length() == 0);
        assertEquals(20, serverEvents(token));

        // The access token has run out: the upload refreshes it and is sent once more.
        ApiServerRule.expireTokens();
        app.logEventAction(Logger.getLogEntry(null, "/deals/d21", "GET"), false);
        app.tryUploadLogs(false);
        String refreshed = token;
        Jobs.waitFor("the token refreshed", () -> !refreshed.equals(app.profilePrefs.token().get()));
        Jobs.waitFor("the retry received", () -> serverEvents(app.profilePrefs.token().get()) == 21);
    }

    @Test
    public void signingOutUploadsTheLogThenDeletesThePushToken() throws Exception {
        Screens.signedIn("ida@example.com");
        com.syromex.bigdl.core.app.BaseApp app = com.syromex.bigdl.core.app.BaseApp_.getInstance();
        String token = app.profilePrefs.token().get();
        // The push token an earlier registration left, here and on the server.
        Screens.server("PUT", "members/me/apps/android/device-tokens", "{\"tokens\":[\"device-1\"]}");
        new GcmPrefs_(app).edit().token().put("device-1").appVersion().put(169).apply();
        com.syromex.bigdl.view.settings.SettingsFragment account = Screens.fragment(
                Screens.mainOn(com.syromex.bigdl.extra.events.NavPosition.SETTINGS), com.syromex.bigdl.view.settings.SettingsFragment.class);
        account.getView().findViewById(R.id.tv_sign_in_out).performClick();

        Jobs.waitFor("the app signed out", () -> !app.profilePrefs.isLogged().get());
        assertTrue(serverEvents(token) >= 1);
        assertEquals("[]", Screens.server(token, "PUT", "members/me/apps/android/device-tokens", "{\"tokens\":[\"probe\"]}")
                .getAsJsonArray("tokens").toString().replace("\"probe\"", ""));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), restart.getComponent());
    }

    @Test
    public void aReturningConnectionRefreshesTheProfileSkippedOffline() throws Exception {
        Screens.signedIn("jon@example.com");
        MainActivity_ main = Screens.mainOn(com.syromex.bigdl.extra.events.NavPosition.SETTINGS);
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION).putExtra(android.net.ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        Screens.waitShown(main, main.getString(R.string.no_connection_label));

        // Liked elsewhere while this phone is offline; its own refresh must wait for the network.
        Screens.server("PUT", "members/me/profile/categories", "{\"likes\":[\"electronics\"],\"dislikes\":[]}");
        com.syromex.bigdl.data.member.MemberData.getInstance().refreshProfile(null);
        Jobs.settle(300);
        assertFalse(com.syromex.bigdl.data.member.MemberData.getInstance().getUserProfile().likes.contains("electronics"));

        shadowOf(cm).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION).putExtra(android.net.ConnectivityManager.EXTRA_NETWORK_TYPE, online.getType()));
        Jobs.waitFor("the profile refreshed", () -> com.syromex.bigdl.data.member.MemberData.getInstance().getUserProfile().likes.contains("electronics"));
        Screens.waitShown(main, main.getString(R.string.got_connection_label));
    }
}
