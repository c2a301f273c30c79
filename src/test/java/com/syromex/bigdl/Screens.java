package com.syromex.bigdl;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.extra.MainActivity_;
import com.syromex.bigdl.extra.events.NavPosition;
import com.syromex.bigdl.extra.events.SelectBottomNavPositionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the account and alert tests share: the main screen opened on a section, a look at what
 * the server holds for the signed-in member, and text shown anywhere in a screen.
 */
public final class Screens {

    private Screens() {
    }

    /**
     * A member signed in as {@link Jobs#signedInMember} leaves it, with the profile loaded as the
     * sign-in screen loads it before it closes.
     */
    public static void signedIn(String email) throws IOException {
        Jobs.signedInMember(email, "secret12");
        MemberData.getInstance().refreshProfile(null);
        Jobs.waitFor("the profile", () -> MemberData.getInstance().getUserProfile() != null);
    }

    /** The dialog shown last, with its message (a support-library alert dialog). */
    public static String lastDialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return null;
        }
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** The launcher screen, moved to a bottom-navigation section as the app's own event does. */
    public static MainActivity_ mainOn(NavPosition section) {
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        BaseApp.eventBus.post(new SelectBottomNavPositionEvent(section));
        Jobs.waitFor("the section " + section, () -> false == main.getSupportFragmentManager().getFragments().isEmpty());
        return main;
    }

    /** Opens the screen an intent the app started names, checked to be of this class. */
    public static <T extends Activity> T open(Class<T> type, android.content.Intent started) {
        org.junit.Assert.assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** The resumed fragment of this class in the activity, waited for. */
    public static <T extends Fragment> T fragment(android.support.v4.app.FragmentActivity activity, Class<T> type) {
        Object[] found = new Object[1];
        Jobs.waitFor(type.getSimpleName(), () -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.isResumed()) {
                    found[0] = f;
                    return true;
                }
            }
            return false;
        });
        return type.cast(found[0]);
    }

    /** A request with the signed-in member's access token; the answer's JSON (status &ge; 300 fails). */
    public static JsonObject server(String method, String path, String body) throws IOException {
        return server(BaseApp_.getInstance().profilePrefs.token().get(), method, path, body);
    }

    /** The same with a given access token, for a member the app has signed out since. */
    public static JsonObject server(String token, String method, String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(ApiServerRule.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authentication", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertTrue(method + " " + path + ": " + c.getResponseCode(), c.getResponseCode() < 300);
        try (InputStream in = c.getInputStream()) {
            return new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /**
     * Waits as {@link Jobs#waitFor} does while the main looper's clock runs on, for what is posted
     * with a delay: a crouton after the one before it, Volley's batched image answers.
     */
    public static void waitTicking(String what, java.util.concurrent.Callable<Boolean> condition) {
        Jobs.waitFor(what, () -> {
            org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.call();
        });
    }

    public static void waitShown(Activity activity, CharSequence text) {
        waitTicking("\"" + text + "\" shown", () -> shows(activity, text));
    }

    /** True when a visible text view in the activity shows exactly this text. */
    public static boolean shows(Activity activity, CharSequence text) {
        return shows(activity.getWindow().getDecorView(), text.toString());
    }

    private static boolean shows(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
