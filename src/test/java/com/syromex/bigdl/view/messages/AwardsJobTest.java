/*
 * Tests the Prizes tab's award list and winners pages inside the main activity, with prizes seeded
 * and spun through the server before the screen opens. prizesPage opens a fresh main activity on a
 * given pager page, awards waits until the list holds an exact number of rows, and click taps a
 * row by its award's name. Together they make each test read as seed, spin, open, tap, then check
 * the screen that was started. One test raises the daily spin limit through a system property, and
 * the @After method clears it after every test so it cannot carry over to the next.
 */
package com.syromex.bigdl.view.messages;

import static com.syromex.bigdl.Prizes.fragment;
import static com.syromex.bigdl.Prizes.started;
import static com.syromex.bigdl.Prizes.waitStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.Prizes;
import com.syromex.bigdl.R;
import com.syromex.bigdl.extra.MainActivity_;
import com.syromex.bigdl.view.claim_prize.EpointsClaimActivity_;
import com.syromex.bigdl.view.richrewards.OrderActivity_;
import com.syromex.bigdl.view.richrewards.OrderFragment_;
import com.syromex.bigdl.view.richrewards.RichRewardDetailsActivity_;
import com.syromex.bigdl.view.richrewards.RichRewardListActivity_;
import com.syromex.bigdl.view.wheel.WheelPrize;
import com.syromex.bigdl.view.wheel.winners.CompetitionWinnersActivity_;
import com.syromex.bigdl.view.wheel.winners.WinnersFragment;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** My awards and winners, on the Prizes tab's second and third pages. */
@RunWith(RobolectricTestRunner.class)
public class AwardsJobTest {

    /**
     * Each test gets its own server, which holds the seeded prizes, spins and balances.
     */
    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @After
    public void oneSpinADay() {
        // Runs after each test, so only the test that sets the property gets three spins.
        System.clearProperty("api.dailySpins");
    }

    @Test
    public void memberClaimsPointsFromTheirAwards() throws Exception {
        Prizes.seed(Prizes.SPEAKER);
        // The limit must be raised before the first spin for three spins in one day to go through.
        System.setProperty("api.dailySpins", "3");
        Jobs.signedInMember("ada@example.com", "secret12");
        Prizes.joinEpoints();
        Prizes.spin();
        Prizes.spin();
        Prizes.spin();
        MainActivity_ main = prizesPage(1);
        // Four rows: a header and the three prizes waiting for action.
        ListView list = awards(main, 4);
        // a header, then the three prizes waiting for action
        click(list, "50 ePoints");
        waitStart(main, "the claim");
        EpointsClaimActivity_ claimed = started(main, EpointsClaimActivity_.class);
        assertEquals("50", ((TextView) claimed.findViewById(R.id.epoints_amount)).getText().toString());
        // The claimed 50 ePoints show up in the member's balance, read back from the server
        // through the same API.
        assertEquals(110, Prizes.call("GET", "members/me/balance", null).getAsJsonObject().get("balance").getAsInt());
        // the list is reloaded: two waiting, then the claimed one under its own header
        awards(main, 5);
    }

    /** The main screen closes while My awards is still asking for its list. */
    @Test
    public void leavingBeforeTheAwardsAreListedIsSafe() throws Exception {
        Prizes.seed(Prizes.SPEAKER);
        Jobs.signedInMember("ada@example.com", "secret12");
        ActivityController<MainActivity_> screen = Robolectric.buildActivity(MainActivity_.class).setup();
        screen.get().findViewById(R.id.action_wheel).performClick();
        ((ViewPager) screen.get().findViewById(R.id.view_pager)).setCurrentItem(1);
        // The activity is torn down while the award request is still in flight. There is no
        // assertion; the test passes as long as nothing throws while the answer arrives during the
        // one-second settle.
        screen.pause().stop().destroy();
        Jobs.settle(1000);
    }

    @Test
    public void multiProductAwardListsItsProductsThenShowsItsOrder() throws Exception {
        Prizes.seed(Prizes.SPEAKER);
        Jobs.signedInMember("max@example.com", "secret12");
        WheelPrize speaker = Prizes.spin();
        MainActivity_ main = prizesPage(1);
        // Two rows: a header and the speaker just won.
        ListView list = awards(main, 2);
        click(list, "Smart speaker for £29.99");
        RichRewardListActivity_ products = started(main, RichRewardListActivity_.class);
        ListView productList = (ListView) products.findViewById(R.id.listView);
        assertEquals(2, productList.getAdapter().getCount());
        // Taps the second product with a freshly built row view, passing 1 as both the position
        // and the id.
        productList.performItemClick(productList.getAdapter().getView(1, null, productList), 1, 1);
        RichRewardDetailsActivity_ details = started(products, RichRewardDetailsActivity_.class);
        assertEquals("Smart speaker, chalk", details.getTitle().toString());

        // An address and a checkout for product 502, paid against this prize, give the prize an
        // order, and that changes what its row opens.
        Prizes.call("PUT", "members/me/addresses/default", "{\"firstName\":\"Max\",\"lastName\":\"Ray\",\"address1\":\"9 Dock\","
                + "\"address2\":\"\",\"city\":\"Hull\",\"county\":\"East Riding\",\"postCode\":\"HU1 2AA\",\"phone\":\"07700900001\"}");
        Prizes.call("POST", "members/me/checkouts?amount=29.99&payment_method_nonce=fake-valid-nonce&productId=502"
                + "&prizeId=" + speaker.id + "&acquisitionType=PRIZE", null);
        // A fresh main activity reloads the list, so the same row now opens the order screen
        // instead of the product list.
        main = prizesPage(1);
        list = awards(main, 2);
        click(list, "Smart speaker for £29.99");
        OrderActivity_ orderScreen = started(main, OrderActivity_.class);
        final OrderFragment_ order = fragment(orderScreen, OrderFragment_.class);
        // The order's details load after the screen opens, so the test waits until the product
        // name appears.
        Jobs.waitFor("the prize's order", () ->
                ((TextView) order.getView().findViewById(R.id.textName)).getText().toString().equals("Smart speaker, chalk"));
    }

    @Test
    public void awardWithNothingToClaimShowsItsInformation() throws Exception {
        Prizes.seed(Prizes.DISCOUNT);
        Jobs.signedInMember("dee@example.com", "secret12");
        WheelPrize won = Prizes.spin();
        MainActivity_ main = prizesPage(1);
        // The discount has nothing to order or claim, so the tap shows an information dialog
        // instead of starting a screen.
        click(awards(main, 2), "10% off at Style Street");
        Jobs.settle(200);
        MessagesInfoDialogFragment info = fragment(main, MessagesInfoDialogFragment.class);
        assertTrue(info.getDialog().isShowing());
        assertEquals("10% off at Style Street", info.title.getText().toString());
        assertTrue(info.prizeInfo.getText().toString().contains("You won 10% off at Style Street."));
        // The expected text is the prize's expiry time in milliseconds, formatted as day, short
        // month and two-digit year in the default locale.
        assertEquals("Expires on " + new SimpleDateFormat("dd MMM yy", Locale.getDefault()).format(new Date(won.expiryDate)),
                info.validity.getText().toString());
        assertEquals(View.VISIBLE, info.prizeIcon.getVisibility());
        info.getView().findViewById(R.id.ok_button).performClick();
        Jobs.settle(100);
        // After OK is tapped and the looper has run, the dialog fragment is no longer added.
        assertFalse(info.isAdded());
    }

    @Test
    public void winnersShowTheLatestWinsAndLastMonthsDraw() throws Exception {
        Prizes.seed(Prizes.CASH);
        Jobs.signedInMember("will@example.com", "secret12");
        Prizes.spin();
        MainActivity_ main = prizesPage(2);
        final WinnersFragment winners = fragment(main, WinnersFragment.class);
        final RecyclerView list = (RecyclerView) winners.getView().findViewById(R.id.winners_rv);
        // The test waits for more than one item before it reads the first one as this member's
        // win.
        Jobs.waitFor("the winners", () -> list.getAdapter().getItemCount() > 1);
        // Robolectric does not lay views out by itself, and a RecyclerView only creates view
        // holders during layout; without measure and layout, findViewHolderForAdapterPosition
        // would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        // the newest win first: this member's
        assertTrue(texts(list.findViewHolderForAdapterPosition(0).itemView).contains("£10 cash"));

        winners.getView().findViewById(R.id.competition_winners_btn).performClick();
        final CompetitionWinnersActivity_ draw = started(main, CompetitionWinnersActivity_.class);
        final RecyclerView drawList = (RecyclerView) draw.findViewById(R.id.competition_winners_rv);
        Jobs.waitFor("the draw's winners", () -> drawList.getAdapter().getItemCount() > 0);
        drawList.measure(0, 0);
        drawList.layout(0, 0, 480, 2000);
        // The draw's first row must name the winner the server holds for last month.
        assertTrue(texts(drawList.findViewHolderForAdapterPosition(0).itemView).contains("Grace W."));
    }

    /**
     * Each call builds and resumes a new main activity. The two settles let the tab switch and the
     * page change run before the page's fragment is looked up.
     */
    private static MainActivity_ prizesPage(int page) throws InterruptedException {
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        main.findViewById(R.id.action_wheel).performClick();
        Jobs.settle(200);
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(page);
        Jobs.settle(200);
        return main;
    }

    /**
     * Waits for an exact count, not a minimum, so a list that is only partly loaded, or reloaded
     * with a different number of rows, keeps it waiting. The adapter is null until the fragment's
     * first load.
     */
    private static ListView awards(MainActivity_ main, final int rows) {
        final ListView list = (ListView) fragment(main, MessagesFragment.class).getView().findViewById(R.id.messages_list);
        Jobs.waitFor(rows + " award rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    /** Taps the row of the award with this name. */
    private static void click(ListView list, String name) {
        // Checks the adapter's items in order and taps the first whose name matches, skipping null
        // items. The row view is built fresh with getView, and the position is passed as the id as
        // well. If nothing matches, it throws an AssertionError naming the award.
        MessageAdapter adapter = (MessageAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) != null && name.equals(adapter.getItem(i).name)) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no award " + name);
    }

    /**
     * Joins the text of every TextView under v, depth first, with each child's text followed by
     * '|'. A view that is neither a TextView nor a ViewGroup adds nothing, so a row holding two
     * text views "A" and "B" gives "A|B|".
     */
    private static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                s.append(texts(g.getChildAt(i))).append('|');
            }
        }
        return s.toString();
    }
}
