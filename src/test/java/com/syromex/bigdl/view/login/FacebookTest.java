/*
 * Covers joining and signing in with Facebook on LoginActivity_. open() builds the login screen
 * before each test, and each test clicks through to the Facebook button. facebookAnswers then
 * plays the part of the SDK: it checks that Facebook's login screen was started for a result,
 * reaches the app's registered callback by reflection, makes a token current and calls onSuccess.
 * The token text is either followed by "|" and an e-mail address or, to stand for an account
 * without e-mail, has no address.
 */
package com.syromex.bigdl.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginResult;
import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.R;
import com.syromex.bigdl.Screen;
import com.syromex.bigdl.core.app.BaseApp_;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Joining or signing in with Facebook. Facebook's sign-in service is out of reach, so once the
 * app has opened Facebook's login screen the test hands the app's callback the login result the
 * SDK would; the local server reads the account's e-mail address from the token.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    private LoginActivity_ login;

    @Before
    public void open() {
        // no Play services here: the SDK's bind to the advertising-id service fails as on such a device
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // setup() creates, starts and resumes the screen, so its login fragment is in place before
        // any click.
        login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
    }

    /** What Facebook's SDK does when the user has accepted: the token becomes current, the callback hears of it. */
    private void facebookAnswers(String token) {
        // Taking the next activity started for a result proves that the app handed the login to
        // Facebook's screen.
        assertEquals(FacebookActivity.class.getName(),
                shadowOf(login).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Reads the SDK's private fields: the callbackManager of the fragment in
        // fragmentContainer, then its callbacks map, which is keyed by request code. The entry for
        // the Login request code holds the app's own callback.
        Object manager = ReflectionHelpers.getField(login.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer), "callbackManager");
        Map<Integer, Object> callbacks = ReflectionHelpers.getField(manager, "callbacks");
        FacebookCallback<LoginResult> app = ReflectionHelpers.getField(
                callbacks.get(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()), "val$callback");
        // The app id comes from the app's resources so that it matches. The user id is "10001",
        // the granted permissions are email and user_birthday, and the declined permissions and
        // both times are null.
        AccessToken accessToken = new AccessToken(token, login.getString(R.string.facebook_app_id), "10001",
                Arrays.asList("email", "user_birthday"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null);
        // Made current before the callback runs, so code that reads the current token during
        // onSuccess finds this one.
        AccessToken.setCurrentAccessToken(accessToken);
        // No permission was declined, hence the empty set.
        app.onSuccess(new LoginResult(accessToken, accessToken.getPermissions(), new HashSet<String>()));
    }

    @Test
    public void joinsWithFacebookAndAReferralCodeThenCategories() throws Exception {
        // The referring member must exist so that their referral code is a real one.
        Screen.joined("friend@example.com", "secret1");
        Screen.click(login, R.id.registerButton);
        Screen.click(login, R.id.facebook_button);
        // On the join path, tapping Facebook first asks for a referral code in a dialog.
        AlertDialog referral = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) referral.findViewById(R.id.referral_code_edit_text)).setText(ApiServerRule.referralCode("friend@example.com"));
        referral.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming checks the code first, and the app opens Facebook's screen only afterwards,
        // so the test waits for that start.
        Jobs.waitFor("the referral code's check", () -> shadowOf(login).peekNextStartedActivityForResult() != null);
        facebookAnswers("EAABfacebooktoken|erin@example.com");

        // Finishes the categories step that follows the Facebook join.
        Screen.click(login, R.id.done_btn);
        Jobs.waitFor("the end of the sign-up", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The new account's address is the one carried by the token, not the referrer's.
        assertEquals("erin@example.com", Screen.serverProfile().get("email").getAsString());
    }

    @Test
    public void signsInWithFacebookAndFinishes() throws Exception {
        // The account exists beforehand, so this is a sign-in and not a join.
        Screen.joined("frank@example.com", "secret1");
        Screen.click(login, R.id.loginButton);
        Screen.click(login, R.id.facebook_button);
        facebookAnswers("EAABfacebooktoken|frank@example.com");
        Jobs.waitFor("the end of the sign-in", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(BaseApp_.getInstance().profilePrefs.isLogged().get());
        assertEquals("frank@example.com", Screen.serverProfile().get("email").getAsString());
    }

    @Test
    public void anAccountWithoutEmailShowsItsDialog() throws Exception {
        // No account is made and the token carries no address.
        Screen.click(login, R.id.loginButton);
        Screen.click(login, R.id.facebook_button);
        facebookAnswers("EAABfacebooktoken");
        String message = login.getString(R.string.fb_no_email_sign_in);
        // Polls until the latest dialog is showing and its views contain the no-e-mail message.
        Jobs.waitFor("the no e-mail dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && Screen.texts(d.getWindow().getDecorView()).contains(message);
        });
        // The screen stays open and nobody is signed in.
        assertFalse(login.isFinishing());
        assertFalse(BaseApp_.getInstance().profilePrefs.isLogged().get());
    }
}
