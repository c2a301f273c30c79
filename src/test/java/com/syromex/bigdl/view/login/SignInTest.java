/*
 * Tests e-mail sign-in on LoginActivity_, and the forgot-password link. signInWithEmail builds the
 * screen from a given intent, taps through Login and E-mail, types the credentials and taps Sign
 * in. It returns at once, so each caller waits for the outcome: the screen finishing, or the
 * server's error text. One test starts from the Rewards tab and feeds the sign-in's result back to
 * the main screen.
 */
package com.syromex.bigdl.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.R;
import com.syromex.bigdl.Screen;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.extra.MainActivity_;
import com.syromex.bigdl.view.web.WebBrowserActivity_;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Signing in with e-mail, from the screen that asked for it and back; forgot password. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    /**
     * The intent is the caller's, so the screen can be opened as another screen asked for it or
     * with a bare intent.
     */
    private static LoginActivity_ signInWithEmail(Intent intent, String email, String password) {
        LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class, intent).setup().get();
        Screen.click(login, R.id.loginButton);
        Screen.click(login, R.id.email_button);
        Screen.type(login, R.id.emailEdit, email);
        Screen.type(login, R.id.passwordEdit, password);
        Screen.click(login, R.id.signin_button);
        return login;
    }

    @Test
    public void signsInFromTheRewardsTabAndIsBackThere() throws Exception {
        Screen.joined("alice@example.com", "secret1");
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        Screen.click(main, R.id.action_epoints);
        // Not signed in yet, so the Rewards tab shows its onboarding.
        assertEquals(View.VISIBLE, main.findViewById(R.id.onboarding_layout).getVisibility());
        Screen.click(main, R.id.login_button);

        // The intent the main screen started for a result; it opens the login screen and later
        // carries the result back.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        LoginActivity_ login = signInWithEmail(asked.intent, "alice@example.com", "secret1");
        Jobs.waitFor("the end of the sign-in", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The result marks that the sign-in came from ePoints.
        assertTrue(shadowOf(login).getResultIntent().getBooleanExtra(LoginActivity.SIGN_IN_FROM_EPOINTS, false));
        assertTrue(BaseApp_.getInstance().profilePrefs.isLogged().get());

        // The test delivers the login's result to the main screen itself.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        Screen.waitForText(main, main.getString(R.string.logged_in));
        // Signed in, the Rewards tab hides its onboarding and keeps the Rewards title.
        assertEquals(View.GONE, main.findViewById(R.id.onboarding_layout).getVisibility());
        assertEquals(main.getString(R.string.rewards), main.getTitle().toString());
    }

    @Test
    public void aWrongPasswordShowsTheServersError() throws Exception {
        Screen.joined("bob@example.com", "secret1");
        // A bare intent: no screen asked for this sign-in.
        LoginActivity_ login = signInWithEmail(new Intent(), "bob@example.com", "wrong-one");
        // The server's own error text is shown on screen.
        Screen.waitForText(login, "User credentials are invalid");
        assertFalse(login.isFinishing());
        assertFalse(BaseApp_.getInstance().profilePrefs.isLogged().get());
    }

    @Test
    public void forgotPasswordOpensTheWebPageInTheAppsBrowser() {
        LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        Screen.click(login, R.id.loginButton);
        Screen.click(login, R.id.email_button);
        Screen.click(login, R.id.button_forgot_password);
        // Started as a plain activity, not for a result.
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(WebBrowserActivity_.class.getName(), browser.getComponent().getClassName());
        WebBrowserActivity_ page = Robolectric.buildActivity(WebBrowserActivity_.class, browser).setup().get();
        // The page's address is the app's web_url resource followed by "forgot-password", read
        // back from the shadow's last loaded URL.
        assertEquals(login.getString(R.string.web_url) + "forgot-password",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
