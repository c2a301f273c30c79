package com.syromex.bigdl.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RatingBar;
import com.google.gson.JsonObject;
import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.R;
import com.syromex.bigdl.Screens;
import com.syromex.bigdl.core.model.Category;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.extra.MainActivity_;
import com.syromex.bigdl.extra.events.NavPosition;
import com.syromex.bigdl.old.activities.CategoriesActivity_;
import com.syromex.bigdl.view.login.LoginActivity_;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The account tab (issue 14): the account screen signed in and signed out, the new avatar (J27),
 * liked and disliked categories (J28) and feedback (J31), each from the screen the user taps.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    private MainActivity_ main;

    private SettingsFragment accountScreen() {
        main = Screens.mainOn(NavPosition.SETTINGS);
        return Screens.fragment(main, SettingsFragment.class);
    }

    /** The intent the account screen started for a result, answered as that screen would answer. */
    private void answer(ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        shadowOf(main).receiveResult(started.intent, resultCode, data);
        Jobs.waitFor("the answer delivered", () -> true);
    }

    @Test
    public void signedInAccountShowsTheMemberAndSavesLikedAndDislikedCategories() throws Exception {
        Screens.signedIn("ann@example.com");
        SettingsFragment account = accountScreen();
        assertEquals("Sign out", account.tvSignInOut.getText().toString());
        assertEquals("ann@example.com", account.emailText.getText().toString());
        assertEquals(View.VISIBLE, account.avatarContainer.getVisibility());

        account.getView().findViewById(R.id.tv_like_dislike).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CategoriesActivity_.class.getName(), started.intent.getComponent().getClassName());
        CategoriesActivity_ categories = Robolectric.buildActivity(CategoriesActivity_.class, started.intent).setup().get();
        GridView grid = categories.findViewById(R.id.grid_preferences);
        Jobs.waitFor("the categories", () -> grid.getAdapter() != null);
        String liked = ((Category) grid.getAdapter().getItem(0)).id;
        String disliked = ((Category) grid.getAdapter().getItem(1)).id;
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.like_button_left).performClick();
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.dislike_button_right).performClick();
        categories.findViewById(R.id.btn_save).performClick();
        Jobs.waitFor("the categories saved", categories::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(categories).getResultCode());
        JsonObject profile = Screens.server("GET", "members/me/profile", null);
        assertEquals("[\"" + liked + "\"]", profile.get("likes").toString());
        assertEquals("[\"" + disliked + "\"]", profile.get("dislikes").toString());
        Jobs.waitFor("the profile in the app", () -> MemberData.getInstance().getUserProfile().likes.contains(liked));
        assertTrue(MemberData.getInstance().getUserProfile().dislikes.contains(disliked));
    }

    @Test
    public void signedOutAccountOffersSignInOnly() {
        SettingsFragment account = accountScreen();
        assertEquals("Sign in", account.tvSignInOut.getText().toString());
        assertEquals(View.GONE, account.avatarContainer.getVisibility());
        assertEquals(View.GONE, account.loggedUserContainer.getVisibility());

        account.tvSignInOut.performClick();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity_.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("signinFromSettings", false));
    }

    @Test
    public void avatarFromTheCameraIsCroppedUploadedAndShown() throws Exception {
        Screens.signedIn("bob@example.com");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, cameraFilter());
        SettingsFragment account = accountScreen();

        account.ivCamera.performClick();
        account.cameraButton.performClick();
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The camera app writes its photo where the app asked, then answers OK.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (java.io.OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(photo());
        }
        answer(capture, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PhotoViewActivity_.class.getName(), crop.intent.getComponent().getClassName());
        PhotoViewActivity_ cropper = Robolectric.buildActivity(PhotoViewActivity_.class, crop.intent).setup().get();
        cropper.findViewById(R.id.photoButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        answer(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        Jobs.waitFor("the avatar on the server", () -> Screens.server("GET", "members/me/profile", null).has("avatarUrl"));
        String url = Screens.server("GET", "members/me/profile", null).get("avatarUrl").getAsString();
        Jobs.waitFor("the new avatar in the profile", () -> url.equals(MemberData.getInstance().getUserProfile().avatarUrl));
        Screens.waitShown(main, "Avatar uploaded");
        // The loaded picture replaces the placeholder and puts the camera icon away.
        Jobs.waitFor("the new avatar shown", () -> account.ivCamera.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void feedbackFromASignedOutUserReachesTheSupportDeskAndIsThanked() {
        SettingsFragment account = accountScreen();
        account.getView().findViewById(R.id.tv_feedback).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        FeedbackActivity_ feedback = Robolectric.buildActivity(FeedbackActivity_.class, started.intent).setup().get();
        EditText email = feedback.findViewById(R.id.feedback_email);
        assertEquals(View.VISIBLE, email.getVisibility());
        ((EditText) feedback.findViewById(R.id.feedback_content)).setText("The map is slow");
        email.setText("cat@example.com");
        ((RatingBar) feedback.findViewById(R.id.feedback_rating)).setRating(4);
        feedback.findViewById(R.id.feedback_submit).performClick();
        Jobs.waitFor("the request sent", feedback::isFinishing);

        List<CreateRequest> sent = ZendeskConfig.INSTANCE.getCreatedRequests();
        CreateRequest request = sent.get(sent.size() - 1);
        assertEquals("cat@example.com", ((com.zendesk.sdk.model.access.AnonymousIdentity) ZendeskConfig.INSTANCE.getIdentity()).getEmail());
        assertTrue(request.getDescription(), request.getDescription().startsWith("Area: General\nContent: The map is slow\n Rate: 4\n"));
        assertEquals("[android, mobile]", request.getTags().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(feedback).getResultCode());

        answer(started, Activity.RESULT_OK, null);
        assertEquals(main.getString(R.string.feedback_thanks_message), Screens.lastDialogMessage());
    }

    @Test
    public void feedbackWithoutTextIsRefusedAndAFailedRequestIsReported() throws Exception {
        Screens.signedIn("dan@example.com");
        FeedbackActivity_ feedback = Robolectric.buildActivity(FeedbackActivity_.class).setup().get();
        // A member's own address is sent, out of sight.
        EditText email = feedback.findViewById(R.id.feedback_email);
        assertEquals(View.GONE, email.getVisibility());
        assertEquals("dan@example.com", email.getText().toString());
        EditText content = feedback.findViewById(R.id.feedback_content);
        View submit = feedback.findViewById(R.id.feedback_submit);
        int before = ZendeskConfig.INSTANCE.getCreatedRequests().size();

        content.setText("   ");
        submit.performClick();
        assertEquals(feedback.getString(R.string.feedback_content_error), content.getError().toString());
        assertTrue(submit.isEnabled());
        assertEquals(before, ZendeskConfig.INSTANCE.getCreatedRequests().size());

        // The support desk cannot be reached: the member is told and may send again.
        content.setText("Great app");
        Unreachable.install();
        try {
            submit.performClick();
            Screens.waitShown(feedback, feedback.getString(R.string.feedback_send_error));
        } finally {
            Unreachable.remove();
        }
        assertNull(content.getError());
        assertTrue(submit.isEnabled());
        assertFalse(feedback.isFinishing());
    }

    /** Replaces the support desk's request provider with one whose every request fails. */
    private static final class Unreachable {
        private static Object saved;

        static void install() throws ReflectiveOperationException {
            java.lang.reflect.Field field = ZendeskConfig.class.getDeclaredField("requestProvider");
            field.setAccessible(true);
            saved = field.get(ZendeskConfig.INSTANCE);
            field.set(ZendeskConfig.INSTANCE, new com.zendesk.sdk.network.RequestProvider() {
                @Override
                public void createRequest(CreateRequest request, com.zendesk.service.ZendeskCallback<CreateRequest> callback) {
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> callback.onError(() -> "Network unreachable"));
                }
            });
        }

        static void remove() throws ReflectiveOperationException {
            java.lang.reflect.Field field = ZendeskConfig.class.getDeclaredField("requestProvider");
            field.setAccessible(true);
            field.set(ZendeskConfig.INSTANCE, saved);
        }
    }

    private static IntentFilter cameraFilter() {
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** A 640x480 JPEG, as a camera app would store it. */
    private static byte[] photo() throws java.io.IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(640, 480, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
