/*
 * Robolectric tests for the account tab and the screens it opens, run against the ApiServerRule
 * server. Most tests start with accountScreen, which stores the main activity in the main field;
 * tap and answer both use that field, so accountScreen, or another assignment to main, must come
 * first. tap clicks a view and takes the intent the click started off main's queue, the test opens
 * that intent with Screens.open and drives the new screen by hand, and answer feeds its result
 * back into main. The effects are checked in the server profile, the MemberData singleton, the
 * requests recorded by ZendeskConfig, dialogs, the clipboard and started intents.
 */
package com.syromex.bigdl.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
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
import com.syromex.bigdl.old.fragments.RateAppDialog;
import com.syromex.bigdl.old.fragments.deals.FaqFragment;
import com.syromex.bigdl.old.fragments.deals.PrivacyFragment;
import com.syromex.bigdl.view.claim_prize.EpointsClaimActivity_;
import com.syromex.bigdl.view.login.LoginActivity_;
import com.syromex.bigdl.view.web.WebBrowserActivity_;
import com.syromex.bigdl.view.wheel.WheelFragment;
import com.syromex.bigdl.view.wheel.WheelHelpActivity_;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.network.RequestProvider;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * The account tab: the account screen signed in and out, the avatar, likes and dislikes,
 * feedback, help and about, rating the app, the browser.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Each test method runs on a new instance, so each one gets its own server rule.
     */
    @Rule
    public final ApiServerRule api = new ApiServerRule();

    /**
     * The application is shared with the package manager, the content resolver and the activity
     * builders.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until accountScreen or a test assigns it; tap and answer fail with a
     * NullPointerException before that.
     */
    private MainActivity_ main;

    /**
     * Opens the main screen on the settings position and returns its account fragment, keeping the
     * activity in main for tap and answer.
     */
    private SettingsFragment accountScreen() {
        main = Screens.mainOn(NavPosition.SETTINGS);
        return Screens.fragment(main, SettingsFragment.class);
    }

    /**
     * Returns null if the click started nothing, and consumes the intent so the next tap sees only
     * later starts.
     */
    private Intent tap(SettingsFragment account, int id) {
        account.getView().findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Answers what the account screen started for a result, as that screen would. */
    private void answer(IntentForResult started, int resultCode, Intent data) {
        // Passes the result back under the original intent so main routes it to the request that
        // started it, then idles the main looper so any work posted from onActivityResult finishes
        // before the caller asserts.
        shadowOf(main).receiveResult(started.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signedInAccountShowsTheMemberAndSavesLikesAndDislikes() throws Exception {
        // The member signs in before the screen is built, so the account screen shows the
        // signed-in state.
        Screens.signedIn("ann@example.com");
        SettingsFragment account = accountScreen();
        assertEquals("Sign out", account.tvSignInOut.getText().toString());
        assertEquals("ann@example.com", account.emailText.getText().toString());
        assertEquals(View.VISIBLE, account.avatarContainer.getVisibility());

        // The categories screen is opened from the intent the like and dislike row started.
        CategoriesActivity_ categories = Screens.open(CategoriesActivity_.class, tap(account, R.id.tv_like_dislike));
        GridView grid = categories.findViewById(R.id.grid_preferences);
        // The grid's adapter is set only after the categories have loaded.
        Jobs.waitFor("the categories", () -> grid.getAdapter() != null);
        // The first category is liked and the second disliked, and their ids are kept for the
        // checks against the server.
        String liked = ((Category) grid.getAdapter().getItem(0)).id;
        String disliked = ((Category) grid.getAdapter().getItem(1)).id;
        // Rows come from the adapter's getView with no view to reuse, not from the laid-out grid,
        // and their buttons are clicked there.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.like_button_left).performClick();
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.dislike_button_right).performClick();
        categories.findViewById(R.id.btn_save).performClick();
        // Saving finishes the screen once the server has answered.
        Jobs.waitFor("the categories saved", categories::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(categories).getResultCode());
        JsonObject profile = Screens.server("GET", "members/me/profile", null);
        // Each list must hold exactly the one chosen id, for example ["x"], so any other liked or
        // disliked category fails the assert.
        assertEquals("[\"" + liked + "\"]", profile.get("likes").toString());
        assertEquals("[\"" + disliked + "\"]", profile.get("dislikes").toString());
        // The app's own copy of the profile is refreshed later than the server, so it is waited
        // for rather than read at once.
        Jobs.waitFor("the profile in the app", () -> MemberData.getInstance().getUserProfile().likes.contains(liked));
        assertTrue(MemberData.getInstance().getUserProfile().dislikes.contains(disliked));
    }

    @Test
    public void signedOutAccountOffersSignInOnly() {
        SettingsFragment account = accountScreen();
        assertEquals("Sign in", account.tvSignInOut.getText().toString());
        assertEquals(View.GONE, account.avatarContainer.getVisibility());
        Intent login = tap(account, R.id.tv_sign_in_out);
        assertEquals(LoginActivity_.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("signinFromSettings", false));
    }

    @Test
    public void avatarFromTheCameraIsCroppedUploadedAndShown() throws Exception {
        Screens.signedIn("bob@example.com");
        // Both permissions are granted up front so the camera path runs without a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A made-up camera activity is registered for ACTION_IMAGE_CAPTURE with CATEGORY_DEFAULT,
        // which an implicit startActivity needs to find a handler, so the app has a camera to
        // launch.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        SettingsFragment account = accountScreen();

        // The camera icon comes first, then the camera option it offers, which starts the capture
        // for a result.
        account.ivCamera.performClick();
        account.cameraButton.performClick();
        IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        // The camera app stores a 640x480 photo where the app asked, then answers OK.
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // A blank 640x480 RGB image is encoded as JPEG to serve as the photo.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The photo goes to the EXTRA_OUTPUT uri that the app put in the capture intent, and the
        // stream is closed before the answer so the file is complete.
        try (OutputStream out = app.getContentResolver().openOutputStream((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(photo.toByteArray());
        }
        // The result carries no data because the photo is read from the output uri, not from the
        // returned intent.
        answer(capture, Activity.RESULT_OK, null);

        // The crop screen is started only after the capture result has been handled.
        IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        PhotoViewActivity_ cropper = Screens.open(PhotoViewActivity_.class, crop.intent);
        cropper.findViewById(R.id.photoButton).performClick();
        // The cropper's own result code and intent are passed back to main as its answer.
        answer(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // The upload refreshes the token first, so the server is asked once the profile has reloaded.
        Jobs.waitFor("the new avatar in the profile", () -> MemberData.getInstance().getUserProfile().avatarUrl != null);
        // The app's avatar url must equal the one the server now stores.
        assertEquals(Screens.server("GET", "members/me/profile", null).get("avatarUrl").getAsString(),
                MemberData.getInstance().getUserProfile().avatarUrl);
        Screens.waitShown(main, "Avatar uploaded");
        // The loaded picture replaces the placeholder and puts the camera icon away.
        Screens.waitTicking("the new avatar shown", () -> account.ivCamera.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void feedbackFromASignedOutUserReachesTheSupportDeskAndIsThanked() {
        // No member is signed in, so the feedback form asks for an email address.
        SettingsFragment account = accountScreen();
        account.getView().findViewById(R.id.tv_feedback).performClick();
        // Feedback is started for a result, and the result later brings up the thanks dialog.
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        FeedbackActivity_ feedback = Screens.open(FeedbackActivity_.class, started.intent);
        ((EditText) feedback.findViewById(R.id.feedback_content)).setText("The map is slow");
        ((EditText) feedback.findViewById(R.id.feedback_email)).setText("cat@example.com");
        ((RatingBar) feedback.findViewById(R.id.feedback_rating)).setRating(4);
        feedback.findViewById(R.id.feedback_submit).performClick();
        // The form finishes once the support request has been sent.
        Jobs.waitFor("the request sent", feedback::isFinishing);

        // The last request recorded by ZendeskConfig is the one this submission made.
        List<CreateRequest> sent = ZendeskConfig.INSTANCE.getCreatedRequests();
        String description = sent.get(sent.size() - 1).getDescription();
        // The description starts with the area, the content and the rating, with a space before
        // "Rate", and startsWith lets any further lines follow; the description itself is the
        // failure message.
        assertTrue(description, description.startsWith("Area: General\nContent: The map is slow\n Rate: 4\n"));
        assertEquals("[android, mobile]", sent.get(sent.size() - 1).getTags().toString());
        // A signed-out sender is sent as an anonymous identity with the typed email.
        assertEquals("cat@example.com", ((AnonymousIdentity) ZendeskConfig.INSTANCE.getIdentity()).getEmail());
        // The feedback screen's own result code is passed back, and main answers it with the
        // thanks dialog.
        answer(started, shadowOf(feedback).getResultCode(), null);
        assertEquals(main.getString(R.string.feedback_thanks_message), Screens.lastDialogMessage());
    }

    @Test
    public void feedbackWithoutTextIsRefusedAndAFailedRequestIsReported() throws Exception {
        Screens.signedIn("dan@example.com");
        // This screen is built directly with no account screen, so main stays unset and neither
        // tap nor answer is used.
        FeedbackActivity_ feedback = Robolectric.buildActivity(FeedbackActivity_.class).setup().get();
        // A member's own address is sent, out of sight.
        EditText email = feedback.findViewById(R.id.feedback_email);
        assertEquals(View.GONE, email.getVisibility());
        assertEquals("dan@example.com", email.getText().toString());
        EditText content = feedback.findViewById(R.id.feedback_content);
        View submit = feedback.findViewById(R.id.feedback_submit);
        // The request count before submitting lets the test show that the refused submit sent
        // nothing.
        int before = ZendeskConfig.INSTANCE.getCreatedRequests().size();
        // Content made only of spaces counts as empty and is refused with an error on the field.
        content.setText("   ");
        submit.performClick();
        assertEquals(feedback.getString(R.string.feedback_content_error), content.getError().toString());
        assertTrue(submit.isEnabled());
        assertEquals(before, ZendeskConfig.INSTANCE.getCreatedRequests().size());

        // The support desk cannot be reached: the member is told and may send again.
        content.setText("Great app");
        // The private requestProvider is swapped by reflection for one that posts onError to the
        // main looper, so the failure arrives later, as a network reply would.
        Field provider = ZendeskConfig.class.getDeclaredField("requestProvider");
        provider.setAccessible(true);
        Object reachable = provider.get(ZendeskConfig.INSTANCE);
        provider.set(ZendeskConfig.INSTANCE, (RequestProvider) (request, callback) ->
                new Handler(Looper.getMainLooper()).post(() -> callback.onError(() -> "Network unreachable")));
        // The finally block puts the original provider back, because ZendeskConfig.INSTANCE is a
        // singleton and a failing provider left in place would reach later tests.
        try {
            submit.performClick();
            Screens.waitShown(feedback, feedback.getString(R.string.feedback_send_error));
        } finally {
            provider.set(ZendeskConfig.INSTANCE, reachable);
        }
        // After the failure the content field shows no error, the submit button stays enabled and
        // the screen stays open, so the member can send again.
        assertNull(content.getError());
        assertTrue(submit.isEnabled());
        assertFalse(feedback.isFinishing());
    }

    /**
     * Builds a row with no view to reuse and joins its first text with the second, but only while
     * the second is visible; a row whose second text is hidden gives just the first, for example
     * "FAQs".
     */
    private static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        TextView second = row.findViewById(R.id.second_text);
        return ((TextView) row.findViewById(R.id.first_text)).getText()
                + (second.getVisibility() == View.VISIBLE ? " " + second.getText() : "");
    }

    @Test
    public void helpOpensTheFaqAndAboutOpensPrivacyWhoseLinksOpenInTheBrowser() {
        SettingsFragment account = accountScreen();
        // Help and about both open InfoActivity_, and the title and list entries depend on which
        // row started it.
        InfoActivity_ help = Screens.open(InfoActivity_.class, tap(account, R.id.tv_help));
        assertEquals("Help", help.getTitle().toString());
        ListView list = help.findViewById(R.id.list);
        assertEquals("FAQs", row(list, 0));
        assertEquals("Wheel FAQs", row(list, 1));
        // Clicking entry 0 replaces the list with the FAQ fragment in the same activity and
        // changes the title to "FAQ".
        list.performItemClick(null, 0, 0);
        ExpandableListView faq = Screens.fragment(help, FaqFragment.class).getView().findViewById(R.id.faq_expandable);
        assertEquals("FAQ", help.getTitle().toString());
        assertEquals(9, faq.getExpandableListAdapter().getGroupCount());
        // The first answer of group 2 is built directly from the expandable adapter and is read
        // without expanding the group.
        TextView answer = faq.getExpandableListAdapter().getChildView(2, 0, true, null, faq).findViewById(R.id.faq_detail);
        assertTrue(answer.getText().toString().contains("Open a coupon deal in the store."));

        InfoActivity_ about = Screens.open(InfoActivity_.class, tap(account, R.id.tv_about));
        ListView entries = about.findViewById(R.id.list);
        assertEquals("Privacy policy", row(entries, 0));
        assertEquals("Terms and conditions", row(entries, 1));
        assertEquals("App version 3.1.18.169", row(entries, 2));
        entries.performItemClick(null, 0, 0);
        WebView policy = Screens.fragment(about, PrivacyFragment.class).getView().findViewById(R.id.web_text);
        assertEquals("Privacy policy", about.getTitle().toString());
        // The policy is loaded as data with a base URL, not from a link, so the shadow's last data
        // is checked.
        assertTrue(shadowOf(policy).getLastLoadDataWithBaseURL().data.contains("Privacy policy"));

        // A link tapped in the policy opens in the in-app browser, which loads it and can copy it.
        String link = ApiServerRule.baseUrl() + "privacy.html";
        // Returning true means the WebView does not load the link itself, and the about screen
        // starts the in-app browser for it instead.
        assertTrue(shadowOf(policy).getWebViewClient().shouldOverrideUrlLoading(policy, link));
        WebBrowserActivity_ browser = Screens.open(WebBrowserActivity_.class, shadowOf(about).getNextStartedActivity());
        assertEquals(link, shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl());
        // The browser shows the link as its action bar subtitle.
        assertEquals(link, browser.getSupportActionBar().getSubtitle());
        // Menu item id 1 copies the current link to the clipboard.
        browser.onOptionsItemSelected(new RoboMenuItem(1));
        ClipboardManager clipboard = (ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aMailLinkGoesToTheMailApp() {
        WebBrowserActivity_ browser = Screens.open(WebBrowserActivity_.class,
                WebBrowserActivity_.intent(app).url("mailto:help@example.com").get());
        // A mailto link is not loaded: the browser starts a chooser wrapping a SENDTO intent for
        // the same address, then finishes itself.
        Intent chooser = shadowOf(browser).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.com", mail.getDataString());
        assertTrue(browser.isFinishing());
    }

    @Test
    public void theWheelTermsOpenInTheWheelHelp() {
        // main is assigned here directly because this test opens the wheel tab, not the account
        // screen.
        main = Screens.mainOn(NavPosition.WHEEL);
        Screens.fragment(main, WheelFragment.class).getView().findViewById(R.id.wheel_terms_and_condition_btn).performClick();
        WheelHelpActivity_ terms = Screens.open(WheelHelpActivity_.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Wheel terms and conditions", ((Toolbar) terms.findViewById(R.id.toolbar)).getTitle());
        // The terms view exists only once the help screen has shown its terms.
        Jobs.waitFor("the terms", () -> terms.findViewById(R.id.wheel_terms_and_condition_wv) != null);
    }

    @Test
    public void afterAClaimTheRatePromptIsOfferedUntilTheMemberRates() {
        // A claim with no positive result shows no rate prompt.
        Robolectric.buildActivity(EpointsClaimActivity_.class, EpointsClaimActivity_.intent(app).positive(false).get()).setup();
        assertNull(ShadowDialog.getLatestDialog());

        // A positive claim of 50 shows the rate prompt, and the same intent is reused below to
        // claim again.
        Intent claimed = EpointsClaimActivity_.intent(app).positive(true).amount(50).get();
        EpointsClaimActivity_ done = Robolectric.buildActivity(EpointsClaimActivity_.class, claimed).setup().get();
        assertEquals("If you love our app, take a moment to rate it in Google Play", Screens.lastDialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the looper lets the click's handler start the store page before the intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.syromex.bigdl", shadowOf(done).getNextStartedActivity().getDataString());
        // After the member accepts, ShouldShowRateDialog returns false for the app.
        assertFalse(RateAppDialog.ShouldShowRateDialog(done));

        // Clearing the recorded dialogs makes getLatestDialog report only what the repeated claim
        // shows.
        ShadowDialog.reset();
        Robolectric.buildActivity(EpointsClaimActivity_.class, claimed).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
