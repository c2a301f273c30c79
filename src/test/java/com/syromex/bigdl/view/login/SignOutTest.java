/*
 * Tests the three ways of being signed out: from the account screen, from the legacy drawer menu,
 * and when the server refuses the refresh token. @Before signs a member in, and each test ends in
 * waitForTheRestart. That method takes started intents one by one until it finds a launcher
 * intent, and requires that intent to clear the top and open MainActivity_. It then checks that
 * the stored sign-in state is off and the stored token is "empty".
 */
package com.syromex.bigdl.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.R;
import com.syromex.bigdl.Screen;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.gcm.GcmPrefs_;
import com.syromex.bigdl.core.gcm.GcmRegistrationIntentService_;
import com.syromex.bigdl.extra.MainActivity_;
import com.syromex.bigdl.old.adapters.DrawerMenuAdapter;
import com.syromex.bigdl.view.deal.list.DealsActivity_;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** Signing out, from the account screen, the legacy menu, or when the server refuses the refresh token. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    private ShadowApplication app;

    @Before
    public void signIn() throws Exception {
        // The application's shadow collects activity starts from every screen, so intents from
        // several screens are found in one place.
        app = shadowOf(BaseApp_.getInstance());
        Jobs.signedInMember("alice@example.com", "secret1");
    }

    /** The start-up the package manager's launch intent asks for: the launcher, on top of a cleared task. */
    private void waitForTheRestart() {
        // Each poll takes intents off the queue, so the ones without the launcher category are
        // dropped and never seen again.
        Jobs.waitFor("the restart at the launcher", () -> {
            Intent next = app.getNextStartedActivity();
            while (next != null && !next.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                next = app.getNextStartedActivity();
            }
            return next != null && (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                    && MainActivity_.class.getName().equals(next.getComponent().getClassName());
        });
        assertFalse(BaseApp_.getInstance().profilePrefs.isLogged().get());
        // After sign-out the stored token is the literal text "empty", not an empty string.
        assertEquals("empty", BaseApp_.getInstance().profilePrefs.token().get());
    }

    @Test
    public void signsOutFromTheAccountScreen() throws Exception {
        // the device's push token, registered as the app's registration service does
        final GcmRegistrationIntentService_ gcm = Robolectric.buildService(GcmRegistrationIntentService_.class).create().get();
        final Intent register = GcmRegistrationIntentService_.intent(gcm).registerToken().get();
        Thread worker = new Thread(() -> gcm.onHandleIntent(register));
        worker.start();
        Jobs.waitFor("the push token's registration", () -> !worker.isAlive());
        String pushToken = new GcmPrefs_(gcm).token().get();
        assertFalse(pushToken.isEmpty());
        // Read before sign-out, because afterwards the stored token is "empty".
        String accessToken = BaseApp_.getInstance().profilePrefs.token().get();

        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        Screen.click(main, R.id.action_settings);
        Screen.click(main, R.id.tv_sign_in_out);
        waitForTheRestart();

        // the push token is gone from the server: deleting it again finds nothing
        HttpURLConnection again = (HttpURLConnection) new URL(ApiServerRule.baseUrl()
                + "members/me/apps/android/device-tokens/" + pushToken).openConnection();
        // A second DELETE with the old access token must get 404, which shows the sign-out already
        // removed the push token.
        again.setRequestMethod("DELETE");
        again.setRequestProperty("Authentication", "Bearer " + accessToken);
        assertEquals(404, again.getResponseCode());
    }

    @Test
    public void signsOutFromTheLegacyMenu() {
        DealsActivity_ deals = Robolectric.buildActivity(DealsActivity_.class).setup().get();
        ListView drawer = (ListView) deals.findViewById(R.id.deals_drawer_list);
        // The logout entry's list position is its enum ordinal, and the assertion checks that the
        // adapter really holds it there.
        int logout = DrawerMenuAdapter.MenuOption.ACTION_LOGOUT.ordinal();
        assertEquals(DrawerMenuAdapter.MenuOption.ACTION_LOGOUT, drawer.getAdapter().getItem(logout));
        // No view is needed; the position and the id are both the ordinal.
        drawer.performItemClick(null, logout, logout);
        // Advances the main looper by 300 ms so that delayed work from the click runs.
        shadowOf(deals.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertTrue(deals.isFinishing());
        waitForTheRestart();
    }

    @Test
    public void aRefusedRefreshTokenSignsOut() throws Exception {
        // The server refuses this refresh token, and expiring the access tokens forces the app to
        // use it.
        BaseApp_.getInstance().profilePrefs.refreshToken().put("revoked-on-the-server");
        ApiServerRule.expireTokens();
        // Opening the main screen makes an API call that needs the refresh, whose refusal must
        // sign the member out.
        Robolectric.buildActivity(MainActivity_.class).setup();
        waitForTheRestart();
    }
}
