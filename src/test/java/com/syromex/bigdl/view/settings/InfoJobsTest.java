package com.syromex.bigdl.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.R;
import com.syromex.bigdl.Screens;
import com.syromex.bigdl.extra.MainActivity_;
import com.syromex.bigdl.extra.events.NavPosition;
import com.syromex.bigdl.old.fragments.RateAppDialog;
import com.syromex.bigdl.old.fragments.deals.FaqFragment;
import com.syromex.bigdl.old.fragments.deals.PrivacyFragment;
import com.syromex.bigdl.view.claim_prize.EpointsClaimActivity_;
import com.syromex.bigdl.view.web.WebBrowserActivity_;
import com.syromex.bigdl.view.wheel.WheelFragment;
import com.syromex.bigdl.view.wheel.WheelHelpActivity_;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Help, FAQ, about, privacy and terms (J32), the in-app browser their links open (J34) and the
 * rate-the-app prompt after a claim (J33).
 */
@RunWith(RobolectricTestRunner.class)
public class InfoJobsTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    private static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        TextView second = row.findViewById(R.id.second_text);
        return ((TextView) row.findViewById(R.id.first_text)).getText()
                + (second.getVisibility() == View.VISIBLE ? " " + second.getText() : "");
    }

    @Test
    public void helpOpensTheFaqAndAboutOpensPrivacyTermsAndTheVersion() {
        MainActivity_ main = Screens.mainOn(NavPosition.SETTINGS);
        SettingsFragment account = Screens.fragment(main, SettingsFragment.class);

        account.getView().findViewById(R.id.tv_help).performClick();
        InfoActivity_ help = Robolectric.buildActivity(InfoActivity_.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Help", help.getTitle().toString());
        ListView list = help.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("FAQs", rowText(list, 0));
        assertEquals("Wheel FAQs", rowText(list, 1));
        list.performItemClick(null, 0, 0);
        FaqFragment faq = Screens.fragment(help, FaqFragment.class);
        assertEquals("FAQ", help.getTitle().toString());
        ExpandableListView questions = faq.getView().findViewById(R.id.faq_expandable);
        assertEquals(9, questions.getExpandableListAdapter().getGroupCount());
        TextView answer = questions.getExpandableListAdapter().getChildView(2, 0, true, null, questions).findViewById(R.id.faq_detail);
        assertTrue(answer.getText().toString(), answer.getText().toString().contains("Open a coupon deal in the store."));
        assertTrue(answer.getText().toString(), !answer.getText().toString().contains("<li>"));

        account.getView().findViewById(R.id.tv_about).performClick();
        InfoActivity_ about = Robolectric.buildActivity(InfoActivity_.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView entries = about.findViewById(R.id.list);
        assertEquals("Privacy policy", rowText(entries, 0));
        assertEquals("Terms and conditions", rowText(entries, 1));
        assertEquals("App version 3.1.18.169", rowText(entries, 2));
        entries.performItemClick(null, 0, 0);
        PrivacyFragment privacy = Screens.fragment(about, PrivacyFragment.class);
        assertEquals("Privacy policy", about.getTitle().toString());
        WebView policy = privacy.getView().findViewById(R.id.web_text);
        assertTrue(shadowOf(policy).getLastLoadDataWithBaseURL().data.contains("Privacy policy"));

        // A link tapped in the policy opens in the in-app browser, which loads it and can copy it.
        String link = ApiServerRule.baseUrl() + "privacy.html";
        assertTrue(shadowOf(policy).getWebViewClient().shouldOverrideUrlLoading(policy, link));
        Intent browse = shadowOf(about).getNextStartedActivity();
        assertEquals(WebBrowserActivity_.class.getName(), browse.getComponent().getClassName());
        WebBrowserActivity_ browser = Robolectric.buildActivity(WebBrowserActivity_.class, browse).setup().get();
        WebView page = browser.findViewById(R.id.webview);
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
        assertEquals(link, browser.getSupportActionBar().getSubtitle());
        browser.onOptionsItemSelected(new RoboMenuItem(1));
        ClipboardManager clipboard = (ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aMailLinkGoesToTheMailApp() {
        ActivityController<WebBrowserActivity_> controller = Robolectric.buildActivity(WebBrowserActivity_.class,
                WebBrowserActivity_.intent(org.robolectric.RuntimeEnvironment.getApplication()).url("mailto:help@example.com").get()).setup();
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.com", mail.getDataString());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void theWheelTermsOpenInTheWheelHelp() {
        MainActivity_ main = Screens.mainOn(NavPosition.WHEEL);
        WheelFragment wheel = Screens.fragment(main, WheelFragment.class);
        wheel.getView().findViewById(R.id.wheel_terms_and_condition_btn).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(WheelHelpActivity_.class.getName(), started.getComponent().getClassName());
        WheelHelpActivity_ terms = Robolectric.buildActivity(WheelHelpActivity_.class, started).setup().get();
        assertEquals("Wheel terms and conditions", ((android.support.v7.widget.Toolbar) terms.findViewById(R.id.toolbar)).getTitle());
        Jobs.waitFor("the terms", () -> terms.findViewById(R.id.wheel_terms_and_condition_wv) != null);
    }

    @Test
    public void afterAClaimTheRatePromptIsOfferedUntilTheMemberRates() {
        Intent claimed = EpointsClaimActivity_.intent(org.robolectric.RuntimeEnvironment.getApplication()).positive(true).amount(50).get();
        EpointsClaimActivity_ done = Robolectric.buildActivity(EpointsClaimActivity_.class, claimed).setup().get();
        android.support.v7.app.AlertDialog prompt = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals("If you love our app, take a moment to rate it in Google Play", Screens.lastDialogMessage());
        prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent store = shadowOf(done).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.syromex.bigdl", store.getDataString());
        assertTrue(!RateAppDialog.ShouldShowRateDialog(done));

        ShadowDialog.reset();
        Robolectric.buildActivity(EpointsClaimActivity_.class, claimed).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aFailedClaimOffersNoRatePrompt() {
        Intent failed = EpointsClaimActivity_.intent(org.robolectric.RuntimeEnvironment.getApplication()).positive(false).get();
        Robolectric.buildActivity(EpointsClaimActivity_.class, failed).setup();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(RateAppDialog.ShouldShowRateDialog(org.robolectric.RuntimeEnvironment.getApplication()));
    }
}
