package com.syromex.bigdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.syromex.bigdl.core.app.BaseApp_;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** What the ePoints and refer-a-friend job tests look at: screens, the next screen, the server's record. */
public final class OnScreen {

    private OnScreen() {
    }

    /** The texts of the visible views under root. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        if (root.getVisibility() == View.VISIBLE) {
            if (root instanceof TextView && ((TextView) root).length() > 0) {
                out.add(((TextView) root).getText().toString());
            }
            for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }

    public static boolean shows(Activity activity, String text) {
        return texts(activity.getWindow().getDecorView()).toString().contains(text);
    }

    /** True when the dialog shown last holds the text. */
    public static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text);
    }

    /** The row of a list that shows the text. */
    public static View rowWith(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).toString().contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row with " + text);
    }

    public static void waitForText(final Activity activity, final String text) {
        Jobs.waitFor("\"" + text + "\" on " + activity.getClass().getSimpleName(), () -> shows(activity, text));
    }

    /** Runs the main looper until the activity starts another one; returns its intent. */
    public static Intent waitForStart(Activity activity) {
        Intent[] started = new Intent[1];
        Jobs.waitFor("a screen started by " + activity.getClass().getSimpleName(),
                () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The class of the screen the activity starts next. */
    public static String startedClass(Activity activity) {
        return waitForStart(activity).getComponent().getClassName();
    }

    /** The screen, built and resumed as Android starts it (with the intent, when one is given). */
    public static <T extends Activity> T screen(Class<T> type, Intent... intent) {
        return Robolectric.buildActivity(type, intent.length > 0 ? intent[0] : null).setup().get();
    }

    /** The screen the intent starts, checked to be the expected one, built and resumed. */
    public static <T extends Activity> T open(Intent intent, Class<T> expected) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return screen(expected, intent);
    }

    /** The user's tap on a view of the activity. */
    public static void tap(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** GET as the signed-in member: the status code, a space, the body. */
    public static String server(String path) throws IOException {
        return call("GET", path, null, null);
    }

    /** A request as the signed-in member (the app's access token): the status code, a space, the body. */
    public static String call(String method, String path, String contentType, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(ApiServerRule.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authentication", "Bearer " + BaseApp_.getInstance().profilePrefs.token().get());
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A receipt's photo sent straight to the server, as an earlier upload of this member. */
    public static String uploadReceipt(String chainId, byte[] photo) throws IOException {
        String b = "--receipt";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"chainId\"\r\n\r\n" + chainId + "\r\n--" + b
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"r.jpg\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(photo);
        body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return call("POST", "members/me/receipts", "multipart/form-data; boundary=" + b, body.toByteArray());
    }
}
