package com.syromex.bigdl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syromex.bigdl.core.app.BaseApp_;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** What job tests do on a screen (read its texts, tap, type), and what they ask the server afterwards. */
public final class Screen {

    private Screen() {
    }

    /** The texts of the shown views under root, one a line. */
    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Waits until the activity's window shows the text. */
    public static void waitForText(Activity activity, String text) {
        Jobs.waitFor("\"" + text + "\" on screen", () -> texts(activity.getWindow().getDecorView()).contains(text));
    }

    /** Waits until the view with this id is on screen, then taps it. */
    public static void click(Activity activity, int id) {
        Jobs.waitFor("view " + activity.getResources().getResourceEntryName(id), () -> {
            View v = activity.findViewById(id);
            return v != null && v.isShown() && v.isEnabled();
        });
        assertTrue(activity.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity activity, int id, String text) {
        Jobs.waitFor("field", () -> activity.findViewById(id) != null);
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** A member who joined on the server before, e.g. a friend with a referral code. */
    public static void joined(String email, String password) throws IOException {
        HttpURLConnection c = request("POST", "members", null);
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(c.getResponseCode() < 300);
    }

    /** The profile the server holds for the member signed in on the app. */
    public static JsonObject serverProfile() throws IOException {
        HttpURLConnection c = request("GET", "members/me/profile", BaseApp_.getInstance().profilePrefs.token().get());
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(in).getAsJsonObject();
        }
    }

    private static HttpURLConnection request(String method, String path, String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(ApiServerRule.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authentication", "Bearer " + token);
        }
        return c;
    }
}
