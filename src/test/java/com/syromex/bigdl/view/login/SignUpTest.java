/*
 * Drives the login activity's sign-up flow against the per-test API server, tapping and typing by
 * view id, and checks the result both on screen and in the profile the server stored. Each test
 * gets a fresh activity from the @Before method. The join helper walks from the landing screen to
 * a submitted e-mail form, and each test carries on from whatever screen that leaves open. A
 * refused form and an unsent form are told apart by the message each shows, and in both cases the
 * member must still be logged out.
 */
package com.syromex.bigdl.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import antistatic.spinnerwheel.AbstractWheel;
import com.google.gson.JsonObject;
import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.R;
import com.syromex.bigdl.Screen;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.view.preferences.LoginPrefs_;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Joining with an e-mail address, then birthday and gender, then liked categories. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * Each test gets its own server, which holds the seeded members and the profile the assertions
     * read.
     */
    @Rule
    public final ApiServerRule api = new ApiServerRule();

    private LoginActivity_ login;

    @Before
    public void open() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the first tap.
        login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
    }

    /** Landing → join → e-mail form, filled in and sent. */
    private void join(String email, String password, String referralCode) {
        // The order matters: each tap opens the screen that holds the next view id. An empty
        // referral code is still typed.
        Screen.click(login, R.id.registerButton);
        Screen.click(login, R.id.email_button);
        Screen.type(login, R.id.emailEdit, email);
        Screen.type(login, R.id.passwordEdit, password);
        Screen.type(login, R.id.referralCodeEdit, referralCode);
        Screen.click(login, R.id.submit_button);
    }

    @Test
    public void joinsWithAReferralCodeThenBirthdayGenderAndCategories() throws Exception {
        // A member must exist first, so that there is a real referral code to join with.
        Screen.joined("friend@example.com", "secret1");
        join("alice@example.com", "secret2", ApiServerRule.referralCode("friend@example.com"));

        // gender, and the year wheel dragged upwards to a later year
        Screen.click(login, R.id.genderFemale);
        View years = login.findViewById(R.id.wheel_year);
        long t = SystemClock.uptimeMillis();
        // The drag goes from the wheel's vertical centre up to a quarter of its height; on a
        // 200-pixel wheel that is from y 100 to y 50.
        int y = years.getHeight() / 2;
        years.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        years.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, y / 2, 0));
        years.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 10, y / 2, 0));
        // The wheel keeps moving after the touch is lifted, so two seconds of main-looper time let
        // it settle before the choice is sent.
        shadowOf(login.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Screen.click(login, R.id.submitButton);

        // likes and dislikes: the first category liked, the second disliked, then saved
        Jobs.waitFor("the categories", () -> {
            GridView grid = (GridView) login.findViewById(R.id.grid_preferences);
            return grid != null && grid.getChildCount() > 0;
        });
        GridView grid = (GridView) login.findViewById(R.id.grid_preferences);
        grid.getChildAt(0).findViewById(R.id.like_button_left).performClick();
        grid.getChildAt(1).findViewById(R.id.dislike_button_right).performClick();
        Screen.click(login, R.id.skip_btn);
        // The flow ends by finishing the activity, and the next line reads the result it set.
        Jobs.waitFor("the end of the sign-up", login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(BaseApp_.getInstance().profilePrefs.isLogged().get());
        JsonObject me = Screen.serverProfile();
        assertEquals("alice@example.com", me.get("email").getAsString());
        assertEquals("female", me.get("gender").getAsString());
        // The wheel's item index counts years from 1887, so index 100 is 1987; the assertion
        // requires the drag to have left it past 1985.
        int year = 1887 + ((AbstractWheel) years).getCurrentItem();
        assertTrue(year > 1985);
        // The stored birth date must begin with the chosen year, followed by the month and day
        // given here.
        assertTrue(me.get("birthDate").getAsString(), me.get("birthDate").getAsString().startsWith(year + "-07-02"));
        // One like and one dislike, matching the two taps on the grid.
        assertEquals(1, me.getAsJsonArray("likes").size());
        assertEquals(1, me.getAsJsonArray("dislikes").size());
    }

    @Test
    public void aRefusedAddressOrReferralCodeShowsItsMessage() throws Exception {
        Screen.joined("bob@example.com", "secret1");
        // This address was registered just above, so the server refuses it.
        join("bob@example.com", "secret2", "");
        Screen.waitForText(login, login.getString(R.string.member_already_exists));
        shadowOf(login.getMainLooper()).idleFor(Duration.ofSeconds(10));

        // The form stays open after a refusal, so only the address and the code are retyped.
        Screen.type(login, R.id.emailEdit, "carol@example.com");
        // Eight characters get past the local length check, so this code reaches the server, which
        // has no member with it.
        Screen.type(login, R.id.referralCodeEdit, "NOBODY00");
        Screen.click(login, R.id.submit_button);
        Screen.waitForText(login, login.getString(R.string.referral_code_not_valid));
        assertFalse(BaseApp_.getInstance().profilePrefs.isLogged().get());
    }

    @Test
    public void aMalformedAddressOrAReferralCodeNotEightCharactersLongIsNotSent() throws Exception {
        // No @ in the address, so it is rejected before anything is sent.
        join("mei.ling-at-example.com", "secret1", "");
        Jobs.settle(300);
        assertEquals(login.getString(R.string.error_email_address_not_valid),
                String.valueOf(((android.widget.EditText) login.findViewById(R.id.emailEdit)).getError()));

        Screen.type(login, R.id.emailEdit, "dave@example.com");
        // Three characters, not eight: the code field gets the error even though the address is
        // now valid.
        Screen.type(login, R.id.referralCodeEdit, "ABC");
        Screen.click(login, R.id.submit_button);
        Jobs.settle(300);
        assertEquals(login.getString(R.string.please_enter_referral_code),
                String.valueOf(((android.widget.EditText) login.findViewById(R.id.referralCodeEdit)).getError()));
        assertFalse(BaseApp_.getInstance().profilePrefs.isLogged().get());
    }

    @Test
    public void theWelcomeScreenOpensAndLeadsToTheLanding() {
        // The welcome fragment is shown directly rather than reached through the flow.
        login.showFragment(WelcomeFragment_.builder().build());
        Screen.click(login, R.id.ok_button);
        // Tapping OK stores in the login preferences that the welcome has been seen.
        assertTrue(new LoginPrefs_(login).welcomeShown().get());
        // No assertion follows; the test depends on the landing's register button being there to
        // tap.
        Screen.click(login, R.id.registerButton);
    }
}
