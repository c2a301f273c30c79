package com.syromex.bigdl;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;

/**
 * What the ePoints and refer-a-friend job tests look at: the texts on a screen, the screen the app
 * opens next (built as Android would start it), and the server's own record of the member.
 */
public final class OnScreen {

    private OnScreen() {
    }

    /** Every text shown in the activity's windows that are attached (dialogs included via their own roots). */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** True when some visible text of the activity contains the given text. */
    public static boolean shows(Activity activity, String text) {
        for (String t : texts(activity.getWindow().getDecorView())) {
            if (t.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** True when the dialog shown last (the app's or the support library's) holds the text. */
    public static boolean dialogShows(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text);
    }

    /** Runs the main looper until the activity shows the text. */
    public static void waitForText(final Activity activity, final String text) {
        Jobs.waitFor("\"" + text + "\" on " + activity.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shows(activity, text);
            }
        });
    }

    /** Runs the main looper until the activity starts another one, and returns its intent. */
    public static Intent waitForStart(final Activity activity) {
        final Intent[] started = new Intent[1];
        Jobs.waitFor("a screen started by " + activity.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** The started screen, built and brought to the front as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent, Class<T> expected) {
        assertNotNull(intent);
        assertTrue("started " + intent.getComponent(), intent.getComponent() != null
                && expected.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Clicks a view of the activity by id, as the user's tap would. */
    public static void tap(Activity activity, int id) {
        View v = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), v);
        assertTrue(v.performClick());
        Jobs.waitFor("the tap", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });
    }

    /** What the server answers the signed-in member for GET path: the status code, a space, the JSON text. */
    public static String server(String path) throws IOException {
        return call("GET", path, null, null);
    }

    /** Sends a request as the signed-in member (the app's own access token) and returns "code body". */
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
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return c.getResponseCode() + " " + new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** A photo of a receipt sent straight to the server, as an earlier upload from this member. */
    public static String uploadReceipt(String chainId, byte[] photo) throws IOException {
        String b = "----receipt";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"chainId\"\r\n\r\n" + chainId + "\r\n--" + b
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"r.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        body.write(photo);
        body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return call("POST", "members/me/receipts", "multipart/form-data; boundary=" + b, body.toByteArray());
    }
}
