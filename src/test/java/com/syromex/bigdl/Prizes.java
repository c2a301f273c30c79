package com.syromex.bigdl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.view.wheel.WheelPrize;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import org.robolectric.Robolectric;

/**
 * What the prize, award and rich-reward job tests share: a prize of a chosen kind drawn on the
 * server (its draws follow the seed api.seed), the signed-in member's own calls to the server, an
 * ePoints account, and the screens the app starts.
 */
public final class Prizes {

    /** api.seed values whose first draw is the named prize (stubs/server catalogue weights). */
    public static final int POINTS_50 = 2;
    public static final int CASH = 15;
    public static final int SPEAKER = 13;
    /** A receipt multiplier, then 50 ePoints. */
    public static final int RECEIPT_THEN_POINTS = 12;
    /** 10% off at Style Street: no claim, only the award's information. */
    public static final int DISCOUNT = 53;

    private Prizes() {
    }

    /** Draws with the given seed from now on (the server is reset, so call it before signing in). */
    public static void seed(int seed) throws IOException {
        System.setProperty("api.seed", String.valueOf(seed));
        ApiServerRule.control("reset");
        System.clearProperty("api.seed");
    }

    /** The signed-in member's request to the server, as the app's token allows; the answer's JSON. */
    public static JsonElement call(String method, String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(ApiServerRule.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authentication", "Bearer " + BaseApp_.getInstance().profilePrefs.token().get());
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JsonParser().parse(s.hasNext() ? s.next() : "null");
        }
    }

    /** A spin of the signed-in member on another device: the prize the server draws. */
    public static WheelPrize spin() throws IOException {
        JsonElement prize = call("POST", "members/me/games/fortune/spin?deviceId=other&correlationId=t" + System.nanoTime(), null);
        return new Gson().fromJson(prize, WheelPrize.class);
    }

    /** Opens an ePoints account for the signed-in member, and the app loads the new profile. */
    public static void joinEpoints() throws IOException {
        call("PUT", "members/me/epoints", null);
        profile();
    }

    /** The app loads the signed-in member's profile, as it does on start. */
    public static void profile() {
        MemberData.getInstance().refreshProfile(null);
        Jobs.waitFor("the profile", () ->
                MemberData.getInstance().getUserProfile() != null
                        && MemberData.getInstance().getUserUsesEpoints() == call("GET", "members/me/profile", null)
                                .getAsJsonObject().get("epoints").getAsBoolean());
    }

    /** The screen the given one started last, built and shown (it fails when none was started). */
    public static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no screen started", intent != null);
        assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits until the given screen starts another. */
    public static void waitStart(final Activity from, String what) {
        Jobs.waitFor(what, () -> shadowOf(from).peekNextStartedActivity() != null);
    }

    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                if (type.isInstance(child)) {
                    return type.cast(child);
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
