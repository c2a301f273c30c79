/*
 * Robolectric tests for the prize wheel, run against the ApiServerRule server. Tests that need a
 * particular prize seed it with Prizes.seed and then sign a member in. Some drive the wheel on the
 * main screen's prizes tab with fling and the display loop; others spin through the API with
 * Prizes.spin and build the prize screen directly with prizeScreen. The claim button leads to a
 * different screen for each prize and account state, and the server's balance, default address and
 * prize status, the badge broadcasts and the dialogs shown are checked after each step.
 */
package com.syromex.bigdl.view.wheel;

import static com.syromex.bigdl.Prizes.fragment;
import static com.syromex.bigdl.Prizes.started;
import static com.syromex.bigdl.Prizes.waitStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.Prizes;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.Chain;
import com.syromex.bigdl.core.utils.security.DeviceId;
import com.syromex.bigdl.data.wheel.WheelData_;
import com.syromex.bigdl.extra.MainActivity_;
import com.syromex.bigdl.old.activities.ReceiptUploadActivity_;
import com.syromex.bigdl.view.claim_prize.CashClaimActivity_;
import com.syromex.bigdl.view.claim_prize.ClaimAddressActivity_;
import com.syromex.bigdl.view.claim_prize.EpointsClaimActivity_;
import com.syromex.bigdl.view.epoints.EpointsJoinActivity_;
import com.syromex.bigdl.view.login.LoginActivity_;
import com.syromex.bigdl.view.referafriend.RAFInitialActivity_;
import com.syromex.bigdl.view.richrewards.RichRewardInfoFragment;
import com.syromex.bigdl.view.richrewards.RichRewardListActivity_;
import it.sephiroth.android.library.bottomnavigation.BottomNavigation;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Spin the wheel, see the prize and claim it. */
@RunWith(RobolectricTestRunner.class)
public class WheelJobTest {

    /**
     * Each test method gets its own rule instance.
     */
    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @Test
    public void memberSpinsWinsPointsAndClaimsThem() throws Exception {
        // The prize is seeded before the member spins, so the spin below lands on 50 points.
        Prizes.seed(Prizes.POINTS_50);
        Jobs.signedInMember("wendy@example.com", "secret12");
        // With an ePoints account already joined, the claim goes to the claim screen rather than
        // the join screen.
        Prizes.joinEpoints();
        final MainActivity_ main = prizesTab();
        final WheelFragment wheel = fragment(main, WheelFragment.class);
        // A fling counts only once the prizes are loaded and the member may play, so both are
        // waited for.
        Jobs.waitFor("the wheel's prizes and spins", () -> wheel.wheelView.arePrizesInitialized() && wheel.wheelData.canPlay());
        assertEquals("1 spin left", wheel.spinsLeftText.getText().toString());
        // The badge shows the same count as the text, one spin.
        assertEquals(1, lastBadge());

        fling(wheel.wheelView);
        // The fling starts the lottery at once, before any frame has been drawn.
        assertTrue(wheel.wheelView.isLotteryInProgress());
        // the display draws the wheel's frames until it stops on the prize
        long end = System.currentTimeMillis() + 30000;
        // The wheel only needs some canvas to draw on, and a 10x10 bitmap is enough since no pixel
        // is checked.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // Each pass moves the main looper on 16 ms, one frame at 60 Hz, draws a frame and sleeps 5
        // ms of real time, and the 30 s wall-clock deadline stops a wheel that never lands.
        while (shadowOf(main).peekNextStartedActivity() == null) {
            assertTrue("the prize screen in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            wheel.wheelView.draw(canvas);
            Thread.sleep(5);
        }
        // The spins-left text updates after the spin, so it is waited for.
        Jobs.waitFor("the spins left", () -> "0 spins left".equals(wheel.spinsLeftText.getText().toString()));
        // With no spins left, the countdown text is filled in.
        assertFalse(wheel.hoursText.getText().toString().isEmpty());
        assertEquals(0, lastBadge());

        PrizeActivity_ prizeScreen = started(main, PrizeActivity_.class);
        WheelPrizeInfoFragment info = fragment(prizeScreen, WheelPrizeInfoFragment.class);
        // The prize screen describes the 50-point prize.
        assertTrue(info.prizeInfo.getText().toString().contains("You won 50 ePoints."));
        info.claimButton.performClick();
        // waitStart waits for the claim to start the next screen before started takes it.
        waitStart(info.getActivity(), "the claim");
        EpointsClaimActivity_ claimed = started(info.getActivity(), EpointsClaimActivity_.class);
        assertEquals("50", ((TextView) claimed.findViewById(R.id.epoints_amount)).getText().toString());
        // the welcome bonus and the prize
        assertEquals(110, Prizes.call("GET", "members/me/balance", null).getAsJsonObject().get("balance").getAsInt());
    }

    @Test
    public void noSpinsLeftShowsTheCountdownAndTheSecondSpinOffer() throws Exception {
        Jobs.signedInMember("nina@example.com", "secret12");
        // The day's spin is used through the API before the screen opens, so the wheel starts with
        // none left.
        Prizes.spin();
        MainActivity_ main = prizesTab();
        final WheelFragment wheel = fragment(main, WheelFragment.class);
        Jobs.waitFor("the countdown", () ->
                wheel.bottomPopup.getVisibility() == View.VISIBLE && !wheel.hoursText.getText().toString().isEmpty());
        assertEquals("0 spins left", wheel.spinsLeftText.getText().toString());
        assertEquals("Want another spin?", wheel.secondFreeSpin1.getText().toString());
        // With no spins left, a fling does not start the lottery.
        fling(wheel.wheelView);
        assertFalse(wheel.wheelView.isLotteryInProgress());

        // The refer-a-friend menu item opens its own screen.
        shadowOf(main).clickMenuItem(R.id.menu_item_refer_a_friend);
        assertEquals(RAFInitialActivity_.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // the offer leads to the deals, where the second spin is earned
        wheel.bottomPopup.performClick();
        Jobs.settle(200);
        // After the offer is tapped, the bottom navigation selects index 0, the deals.
        assertEquals(0, ((BottomNavigation) main.findViewById(R.id.bottom_navigation)).getSelectedIndex());
    }

    @Test
    public void termsFaqAndTheFullScreenWheel() throws Exception {
        Jobs.signedInMember("tess@example.com", "secret12");
        MainActivity_ main = prizesTab();
        WheelFragment wheel = fragment(main, WheelFragment.class);
        wheel.wheelTermsAndConditionsBtn.performClick();
        WheelHelpActivity_ terms = started(main, WheelHelpActivity_.class);
        // The fragment lookup checks that the help screen opened on the wheel terms.
        fragment(terms, WheelTermsAndConditions.class);

        // The full-screen wheel is built on its own, outside the main screen.
        final WheelActivity_ full = Robolectric.buildActivity(WheelActivity_.class,
                WheelActivity_.intent(RuntimeEnvironment.getApplication()).get()).setup().get();
        // Its data object comes from WheelData_.getInstance_ for that activity, and prizes and
        // play state must both be ready before help is used.
        Jobs.waitFor("the full-screen wheel", () -> full.wheelView.arePrizesInitialized() && WheelData_.getInstance_(full).canPlay());
        full.findViewById(R.id.help_button).performClick();
        WheelHelpActivity_ help = started(full, WheelHelpActivity_.class);
        ExpandableListView faq = (ExpandableListView) fragment(help, WheelFaq.class)
                .getView().findViewById(R.id.faq_expandable);
        // The wheel FAQ has six groups.
        assertEquals(6, faq.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void signedOutWheelIsLockedAndAsksToSignIn() throws Exception {
        MainActivity_ main = prizesTab();
        WheelFragment wheel = fragment(main, WheelFragment.class);
        // Signed out, there is no data to wait on, so the test settles a fixed 500 ms before
        // checking the panel.
        Jobs.settle(500);
        assertEquals(View.VISIBLE, wheel.secondarySignInPanel.getVisibility());
        fling(wheel.wheelView);
        // The locked wheel ignores a fling.
        assertFalse(wheel.wheelView.isLotteryInProgress());
        main.findViewById(R.id.secondary_sign_in_button).performClick();
        assertEquals(LoginActivity_.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDeviceUsedTodayByAnotherMemberCannotSpin() throws Exception {
        Jobs.signedInMember("first@example.com", "secret12");
        // The first member spins through the API with this device's id, which uses up the device
        // for the day.
        Prizes.call("POST", "members/me/games/fortune/spin?deviceId=" + DeviceId.DEVICE_ID + "&correlationId=c1", null);
        // A second member then signs in on the same device.
        Jobs.signedInMember("second@example.com", "secret12");
        MainActivity_ main = prizesTab();
        final WheelFragment wheel = fragment(main, WheelFragment.class);
        // The refusal is shown as an AlertDialog once the wheel has asked the server.
        Jobs.waitFor("the refusal", () ->
                ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("This device has already been used to spin today by another member.", message.getText().toString());
        // The refused member is shown no spins left.
        assertEquals("0 spins left", wheel.spinsLeftText.getText().toString());
        fling(wheel.wheelView);
        assertFalse(wheel.wheelView.isLotteryInProgress());
    }

    @Test
    public void cashPrizeTakesAValidAddressThenIsClaimed() throws Exception {
        Prizes.seed(Prizes.CASH);
        Jobs.signedInMember("carl@example.com", "secret12");
        WheelPrize won = Prizes.spin();
        PrizeActivity_ prizeScreen = prizeScreen(won);
        WheelPrizeInfoFragment info = fragment(prizeScreen, WheelPrizeInfoFragment.class);
        info.claimButton.performClick();
        waitStart(prizeScreen, "the address form");
        ClaimAddressActivity_ form = started(prizeScreen, ClaimAddressActivity_.class);
        type(form, R.id.first_name, "Carl");
        type(form, R.id.last_name, "Jones");
        // An invalid phone number is rejected when saving.
        type(form, R.id.phone, "not a phone");
        type(form, R.id.address1, "1 High Street");
        type(form, R.id.city, "Leeds");
        type(form, R.id.postcode, "LS1 1AA");
        form.findViewById(R.id.save_button).performClick();
        // The phone error is set during the click, before any request.
        assertNotNull(((TextView) form.findViewById(R.id.phone)).getError());
        Jobs.settle(300);
        // After settling, no address with the name Carl is stored, so the invalid form was never
        // sent.
        assertFalse(Prizes.call("GET", "members/me/addresses/default", null).toString().contains("Carl"));

        // A phone number with a space is accepted.
        type(form, R.id.phone, "07700 900123");
        form.findViewById(R.id.save_button).performClick();
        waitStart(form, "the cash confirmation");
        started(form, CashClaimActivity_.class);
        JsonObject address = Prizes.call("GET", "members/me/addresses/default", null).getAsJsonObject();
        assertEquals("1 High Street", address.get("address1").getAsString());
        // The first prize in the member's list is now marked claimed.
        assertEquals("claimed", Prizes.call("GET", "members/me/prizes", null).getAsJsonObject()
                .getAsJsonArray("results").get(0).getAsJsonObject().get("status").getAsString());
    }

    @Test
    public void pointsNeedAnEpointsAccountAndAReceiptMultiplierIsUsedAtItsShop() throws Exception {
        Prizes.seed(Prizes.RECEIPT_THEN_POINTS);
        // The property raises the daily spin limit to 2 so one member can spin twice, and it is
        // cleared once the spins are done so later tests run with the normal limit.
        System.setProperty("api.dailySpins", "2");
        Jobs.signedInMember("uma@example.com", "secret12");
        WheelPrize multiplier = Prizes.spin();
        WheelPrize points = Prizes.spin();
        System.clearProperty("api.dailySpins");
        PrizeActivity_ prizeScreen = prizeScreen(points);
        fragment(prizeScreen, WheelPrizeInfoFragment.class).claimButton.performClick();
        // Without an ePoints account, claiming points opens the ePoints join screen.
        assertEquals(EpointsJoinActivity_.class.getName(),
                shadowOf(prizeScreen).getNextStartedActivity().getComponent().getClassName());

        // After joining, the receipt multiplier is opened on a new prize screen.
        Prizes.joinEpoints();
        prizeScreen = prizeScreen(multiplier);
        WheelPrizeInfoFragment info = fragment(prizeScreen, WheelPrizeInfoFragment.class);
        // A multiplier is not claimed; it is used instead through buttonUse.
        assertEquals(View.GONE, info.claimButton.getVisibility());
        info.buttonUse.performClick();
        waitStart(prizeScreen, "the receipt upload");
        Intent upload = shadowOf(prizeScreen).getNextStartedActivity();
        assertEquals(ReceiptUploadActivity_.class.getName(), upload.getComponent().getClassName());
        // The upload intent carries the shop chain that the multiplier belongs to.
        assertEquals("c1", ((Chain) upload.getParcelableExtra("chain")).id);
    }

    @Test
    public void richRewardPrizeShowsTheRewardAndItsProducts() throws Exception {
        Prizes.seed(Prizes.SPEAKER);
        Jobs.signedInMember("rita@example.com", "secret12");
        WheelPrize won = Prizes.spin();
        PrizeActivity_ prizeScreen = prizeScreen(won);
        RichRewardInfoFragment info = fragment(prizeScreen, RichRewardInfoFragment.class);
        // The rich reward's info shows its name, and its claim opens the list of rewards.
        assertEquals("Smart speaker", ((TextView) info.getView().findViewById(R.id.rr_info_name)).getText().toString());
        info.getView().findViewById(R.id.claim_button).performClick();
        started(prizeScreen, RichRewardListActivity_.class);
    }

    /** The spins left that the app icon's badge last showed (through ShortcutBadger's broadcast). */
    private static int lastBadge() {
        // Stays -1 if no badge broadcast was sent, and the loop keeps the last matching broadcast
        // so the newest count wins.
        int count = -1;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) {
                count = sent.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    /**
     * Builds a prize screen for a prize won through the API and takes it through create, start and
     * resume.
     */
    private static PrizeActivity_ prizeScreen(WheelPrize won) {
        return Robolectric.buildActivity(PrizeActivity_.class,
                PrizeActivity_.intent(RuntimeEnvironment.getApplication()).prize(won).get()).setup().get();
    }

    private static void type(Activity form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    /**
     * A new main screen opened on the wheel tab, with 200 ms for the tab to appear.
     */
    private static MainActivity_ prizesTab() throws InterruptedException {
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        main.findViewById(R.id.action_wheel).performClick();
        Jobs.settle(200);
        return main;
    }

    /** A quick downward swipe over the wheel. */
    private static void fling(View v) {
        // All events share the down time t and run along the view's centre line: a down at y 10,
        // four moves 30 px and 50 ms apart to y 130, then an up at t+200 ms, so 120 px in 200 ms,
        // or 600 px/s.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 4; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, x, 10 + 30 * i, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, 130, 0));
    }
}
