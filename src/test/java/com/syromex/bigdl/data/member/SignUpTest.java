/*
 * Runs sign-up end to end from a set-up LoginActivity_. A UserCreateRequest creates the member,
 * TokenHelper fetches a token with the same email and password, and MemberData.refreshProfile
 * loads the profile. Each asynchronous step reports into one shared AtomicReference. waitFor
 * checks the reported value and resets it to null, so each step starts clean.
 */
package com.syromex.bigdl.data.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.annotation.Nullable;
import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.Profile;
import com.syromex.bigdl.core.net.auth.TokenHelper;
import com.syromex.bigdl.view.login.LoginActivity_;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Joining against the local API server through the app's own requests, in the order the sign-in
 * screen sends them: the member is created, a token is fetched with the password, the profile is
 * loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @Test
    public void aNewMemberJoinsSignsInAndHasTheirProfile() {
        // The request is given this set-up login screen as its first argument.
        LoginActivity_ screen = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        final AtomicReference<String> step = new AtomicReference<>();
        // The request is expected to send itself when constructed. The override only records the
        // step.
        new UserCreateRequest(screen, "Cleo@Example.com", "secret1", null) {
            @Override
            public void success() {
                step.set("joined");
            }
        };
        waitFor(step, "joined");

        // The same mixed-case email signs in. On failure, the error code and message are recorded,
        // so waitFor's assert shows them in place of "signed in".
        new TokenHelper().withEmailAndPasswordAndPromoCode("Cleo@Example.com", "secret1", null)
                .setTokenResultListener(new TokenHelper.OnTokenResultListener() {
                    @Override
                    public void onTokenSuccess() {
                        step.set("signed in");
                    }

                    @Override
                    public void onTokenFailure(@Nullable Integer errorCode, @Nullable String msg) {
                        step.set(errorCode + " " + msg);
                    }
                }).start();
        waitFor(step, "signed in");
        assertTrue(BaseApp_.getInstance().profilePrefs.isLogged().get());

        MemberData.getInstance().refreshProfile(null);
        // refreshProfile reports nothing to the test, so the wait polls MemberData until a profile
        // is present.
        Jobs.waitFor("the profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MemberData.getInstance().getUserProfile() != null;
            }
        });
        Profile profile = MemberData.getInstance().getUserProfile();
        // The mixed-case email comes back lower-cased. "m1" is the member id the local server is
        // expected to assign.
        assertEquals("cleo@example.com", profile.email);
        assertEquals("m1", profile.memberId);
        assertTrue(profile.likes.isEmpty() && profile.dislikes.isEmpty());
    }

    private static void waitFor(final AtomicReference<String> step, final String expected) {
        Jobs.waitFor(expected, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any reported value ends the wait, including a failure; the equality check
                // afterwards decides the outcome.
                return step.get() != null;
            }
        });
        // getAndSet(null) clears the step, so the next wait cannot pass on this step's value.
        assertEquals(expected, step.getAndSet(null));
    }
}
