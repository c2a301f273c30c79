package com.syromex.bigdl;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.syromex.bigdl.core.Logger;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.net.auth.TokenHelper;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * What the job tests share: running the app's main looper while its requests go to the local API
 * server, and a member who is already signed in, for the jobs that start there.
 */
public final class Jobs {

    private Jobs() {
    }

    /**
     * Runs the main looper (where Volley and the event bus deliver) until the condition holds;
     * fails after 15 seconds.
     */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    /**
     * Robolectric gives each test a new application but keeps the classes, so the app's
     * process-wide singletons would still hold the last test's application and preferences: they
     * are dropped (and taken off the event bus) before each test, as a new process would start.
     */
    static void freshProcess() throws ReflectiveOperationException {
        for (String name : SINGLETONS) {
            Field field = Class.forName("com.syromex.bigdl." + name).getDeclaredField("instance_");
            field.setAccessible(true);
            Object old = field.get(null);
            if (old != null) {
                BaseApp_.eventBus.unregister(old);
                field.set(null, null);
            }
        }
        Field logger = Logger.class.getDeclaredField("instance");
        logger.setAccessible(true);
        logger.set(null, null);
        Field active = TokenHelper.class.getDeclaredField("activeInstance");
        active.setAccessible(true);
        active.set(null, null);
        Field waiting = TokenHelper.class.getDeclaredField("waitingInstances");
        waiting.setAccessible(true);
        ((Collection<?>) waiting.get(null)).clear();
    }

    private static final String[] SINGLETONS = {
            "data.member.MemberData_", "data.wheel.WheelData_", "data.epoints.EpointsData_",
            "data.location.LocationData_", "data.referafirend.InvitationFriendsData_",
            "data.adverts.AdvertData_", "data.deal.DealsData_", "data.analytics.AnalyticsData_",
            "data.filter.FilterData_", "core.app.ConnectionClassReceiver_"};

    /** Lets the main looper and background work run for a while, for what must not happen. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * A member who joined on the server earlier and is now signed in on this device: the join is
     * sent to the server directly, the sign-in goes through the app's own token request.
     */
    public static void signedInMember(String email, String password) throws IOException {
        HttpURLConnection join = (HttpURLConnection) new URL(ApiServerRule.baseUrl() + "members").openConnection();
        join.setRequestMethod("POST");
        join.setDoOutput(true);
        join.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = join.getOutputStream()) {
            out.write(("{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        assertTrue("join refused: " + join.getResponseCode(), join.getResponseCode() < 300);
        new TokenHelper().withEmailAndPassword(email, password).start();
        waitFor("the sign-in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BaseApp_.getInstance().profilePrefs.isLogged().get();
            }
        });
    }
}
