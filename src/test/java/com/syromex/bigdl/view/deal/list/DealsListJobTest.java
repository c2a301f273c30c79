/*
 * Exercises the deals list tab of the main screen: paging, refresh, keyword search, opening
 * details and removing deals. Each step is checked against the requests the app's Volley queue
 * finished, as recorded by Sent. open() stores a fixed last location, starts the main screen and
 * waits for the first rows. done() then waits for a count of matching requests and for the list to
 * stop loading, so each step starts from a settled list. Screens opened through start() collect in
 * the static SCREENS list, which close() tears down after every test.
 */
package com.syromex.bigdl.view.deal.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.data.filter.FilterData;
import com.syromex.bigdl.extra.MainActivity_;
import com.syromex.bigdl.view.deal.detail.DealDetailActivity_;
import com.syromex.bigdl.view.preferences.LocationPrefs_;
import com.syromex.bigdl.view.richrewards.RichRewardDetailsActivity_;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Browse the deals list and search it by keyword (the "My deals" tab of the main screen). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DealsListJobTest {

    /**
     * The query tail each list request carries for the location open() stores: the comma of
     * "51.5117,-0.124" is URL-encoded as %2C, and the radius is 25.
     */
    static final String NEAR = "location=51.5117%2C-0.124&distance=25";

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @Test
    public void memberBrowsesPagesRefreshesAndOpensDeals() throws Exception {
        Jobs.signedInMember("ann@example.com", "secret12");
        Sent sent = Sent.record();
        DealListFragment list = open();
        // Only requests finished after record() count, so exactly one first-page request means the
        // list loaded once on opening.
        assertEquals(1, sent.matching("members/me/deals/personalised?offset=0&limit=25&sort=publicationDate&order=desc&" + NEAR).size());
        assertEquals(9, list.adapter.getCount());
        assertTrue(shows(list.listDeals, list.adapter.getItem(0).title));

        // Selecting the last of the nine rows scrolls to the end, which asks for the next page at
        // offset 9 with a limit of 12.
        list.listDeals.setSelection(8);
        done(list, sent, "personalised?offset=9&limit=12");
        // Still nine rows after that answer, so the extra page added none.
        assertEquals(9, list.adapter.getCount());

        // A refresh asks for the first page again; the count after it is two, the opening request
        // and this one.
        list.onRefresh();
        done(list, sent, "personalised?offset=0&limit=25");
        assertEquals(2, sent.matching("personalised?offset=0&limit=25").size());

        // click() returns the intent the tap started, and the deal travels in it as the "deal"
        // extra.
        Intent detail = click(list, "coupon");
        assertEquals(DealDetailActivity_.class.getName(), detail.getComponent().getClassName());
        assertEquals("coupon", ((Deal) detail.getExtras().get("deal")).type);
        // start() registers the detail screen, so close() destroys it after the test.
        assertTrue(start(DealDetailActivity_.class, detail).get().getWindow().getDecorView().isShown());
        // A rich_reward row opens a different screen from a coupon row.
        Intent reward = click(list, "rich_reward");
        assertEquals(RichRewardDetailsActivity_.class.getName(), reward.getComponent().getClassName());
        assertTrue(start(RichRewardDetailsActivity_.class, reward).get().getWindow().getDecorView().isShown());
    }

    @Test
    public void signedOutGetsTheGeneralListAndTheCachedOneWhenTheServerIsDown() throws Exception {
        // With no member signed in, the list comes from the general deals endpoint instead of the
        // personalised one.
        Sent sent = Sent.record();
        DealListFragment list = open();
        assertEquals(1, sent.matching("GET http://localhost:18080/deals?offset=0&limit=25&sort=publicationDate&order=desc&" + NEAR).size());
        // The ids the server gave are kept, to compare after the failed refresh.
        List<String> shown = ids(list);
        Jobs.settle(300);
        // Stopping the server makes the refresh fail. The "reset" in finally brings it back even
        // when an assertion throws, so later tests get a running server.
        ApiServerRule.control("stop");
        try {
            list.onRefresh();
            // n is 2 because the opening load already matched once. Volley also reports a request
            // as finished when it fails, so this waits for the failed refresh.
            done(list, sent, "deals?offset=0", 2);
            // The same ids in the same order: the list keeps the deals it had before.
            assertEquals(shown, ids(list));
        } finally {
            ApiServerRule.control("reset");
        }
    }

    @Test
    public void keywordGoesFromThreeCharactersOnAndClearingReloads() throws Exception {
        Jobs.signedInMember("ann@example.com", "secret12");
        Sent sent = Sent.record();
        DealListFragment list = open();
        SearchView search = list.searchView;
        assertNotNull(search);

        // Passing true submits the query. A two-character keyword sends a plain deals request with
        // no keyword parameter, as the next assertion checks.
        search.setQuery("be", true);
        done(list, sent, "GET http://localhost:18080/deals?offset=0");
        assertEquals(0, sent.matching("keyword=").size());

        search.setQuery("berries", true);
        // From three characters on, the keyword goes into the request, and the answer replaces the
        // list with d1 alone.
        done(list, sent, "keyword=berries");
        assertEquals(List.of("d1"), ids(list));

        // This query is not submitted. The typed text feeds the suggestions adapter, whose cursor
        // holds the earlier submitted "berries" in column 1.
        search.setQuery("ber", false);
        Cursor suggestions = search.getSuggestionsAdapter().getCursor();
        assertEquals(1, suggestions.getCount());
        suggestions.moveToFirst();
        assertEquals("berries", suggestions.getString(1));

        search.setQuery("nothing-like-this", true);
        done(list, sent, "keyword=nothing-like-this");
        // A keyword with no hits empties the adapter and shows the no-deals overlay.
        assertEquals(0, list.adapter.getCount());
        assertEquals(View.VISIBLE, list.noDealsOverlay.getVisibility());

        // Clearing the query reloads the personalised first page, the second such request since
        // record().
        search.setQuery("", false);
        done(list, sent, "personalised?offset=0", 2);
        assertEquals(9, list.adapter.getCount());

        // With no keyword, clearing the filters reloads the list itself.
        FilterData.getInstance().setFilterDistance(10);
        // The distance was set to 10 first so the clear is observable: the third personalised
        // request, at index 2, carries distance=25 again.
        assertTrue(list.getView().findViewById(R.id.btn_clear_filters).performClick());
        done(list, sent, "personalised?offset=0", 3);
        assertTrue(sent.matching("personalised?offset=0").get(2).contains("distance=25"));
    }

    @Test
    public void memberRemovesADealFromTheList() throws Exception {
        Jobs.signedInMember("ann@example.com", "secret12");
        Sent sent = Sent.record();
        DealListFragment list = open();
        // Row 1's id is read before the delete, because the rows move up once that deal is gone.
        String gone = list.adapter.getItem(1).id;
        longPressDelete(list, 1);
        assertEquals(8, list.adapter.getCount());
        assertTrue(shows(list.getActivity(), "Deal put into deleted list"));
        // A second deal is deleted while the first one's message still shows.
        String alsoGone = list.adapter.getItem(1).id;
        longPressDelete(list, 1);
        // Four seconds on the main looper's clock let the pending snackbars time out; the waits
        // below then check for one PUT per removed deal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Jobs.waitFor("the removals", () -> sent.matching("PUT", "members/me/profile/deals/removed/" + gone).size() == 1
                && sent.matching("PUT", "members/me/profile/deals/removed/" + alsoGone).size() == 1);
        Jobs.waitFor("its message", () -> shows(list.getActivity(), list.getString(R.string.deal_removed)));

        // After a refresh the server's list lacks both deals as well, so nine rows become seven.
        list.onRefresh();
        done(list, sent, "personalised?offset=0", 2);
        assertEquals(7, list.adapter.getCount());
        assertFalse(ids(list).contains(gone) || ids(list).contains(alsoGone));
    }

    @Test
    public void undoKeepsTheDealAndRemovalIsRefusedWhileFilteredOrOffline() throws Exception {
        Jobs.signedInMember("ann@example.com", "secret12");
        Sent sent = Sent.record();
        DealListFragment list = open();
        // The ids before the delete, to compare after the undo and after each refusal.
        List<String> shown = ids(list);
        longPressDelete(list, 2);
        // The snackbar's action view is its undo button.
        View undo = list.getActivity().findViewById(android.support.design.R.id.snackbar_action);
        assertTrue(undo.performClick());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Jobs.settle(300);
        assertEquals(shown, ids(list));
        // Undoing while the snackbar shows sends no removal to the server.
        assertEquals(0, sent.matching("PUT").size());

        // A distance other than 25, the value that clearing the filters restores, makes the delete
        // refused with a message.
        FilterData.getInstance().setFilterDistance(10);
        longPressDelete(list, 2);
        assertTrue(shows(list.getActivity(), "Can't delete when filters active"));
        FilterData.getInstance().setFilterDistance(25);
        // Back to 25, then the refusal's snackbar is left to time out before the offline case.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Clearing the active network info makes the app see no connection.
        shadowOf((ConnectivityManager) list.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        longPressDelete(list, 2);
        Jobs.waitFor("the refusal", () -> shows(list.getActivity(), "Can't delete - no internet connection!"));
        assertEquals(shown, ids(list));
        assertEquals(0, sent.matching("PUT").size());
    }

    /** Long-presses a row and picks "delete" in its context menu. */
    static void longPressDelete(DealListFragment list, int position) {
        ListView rows = list.listDeals;
        // The row is scrolled into view first, because only laid-out rows exist as children.
        rows.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Children are indexed from the first visible row, so the position is offset by
        // getFirstVisiblePosition().
        assertTrue(rows.showContextMenuForChild(rows.getChildAt(position - rows.getFirstVisiblePosition())));
        shadowOf(Looper.getMainLooper()).idle();
        // The context menu appears as the latest dialog, an AlertDialog whose first list item is
        // the delete entry.
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = ((AlertDialog) menu).getListView();
        items.performItemClick(items.getChildAt(0), 0, 0);
        // Idling lets the click's effects, such as the snackbar, be in place when the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Static because the helpers are static and HomeStoreJobTest adds its screens here too;
     * closeAll() empties it.
     */
    static final List<ActivityController<?>> SCREENS = new ArrayList<>();

    /** Opens a screen, to be closed after the test: the event bus is static and would keep it. */
    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        SCREENS.add(screen);
        return screen;
    }

    @After
    public void close() {
        closeAll();
    }

    static void closeAll() {
        // Screens close newest first, so a screen goes before the one that opened it; pause, stop
        // and destroy follow the lifecycle order.
        for (int i = SCREENS.size() - 1; i >= 0; i--) {
            SCREENS.get(i).pause().stop().destroy();
        }
        // Cleared so the next test does not close these screens again.
        SCREENS.clear();
    }

    /** The main screen open() opened last. */
    static ActivityController<MainActivity_> shown;

    /** The main screen opened at a known place (the last location the app stored). */
    static DealListFragment open() {
        // The stored location is what NEAR encodes, so the request assertions can match it.
        new LocationPrefs_(BaseApp_.getInstance()).lastLocation().put("51.5117,-0.124");
        shown = start(MainActivity_.class, null);
        MainActivity_ main = shown.get();
        final DealListFragment list = fragment(main, DealListFragment.class);
        // Ready means an adapter, no load running and at least one row; a list whose answer is
        // empty never meets this.
        Jobs.waitFor("the deals", () -> list.adapter != null && !list.loadInProgress && list.adapter.getCount() > 0);
        return list;
    }

    static void done(DealListFragment list, Sent sent, String request) {
        // One match is enough when the request is new since record().
        done(list, sent, request, 1);
    }

    /** Waits until the n-th request matching has been answered and the list has taken the answer. */
    static void done(final DealListFragment list, final Sent sent, final String request, final int n) {
        // n counts every match since record(), earlier ones included, so a second load of the same
        // page needs n = 2. The list must also be idle, because the request finishing and the list
        // taking its answer are separate steps.
        Jobs.waitFor(request, () -> sent.matching(request).size() >= n && !list.loadInProgress);
    }

    static List<String> ids(DealListFragment list) {
        List<String> ids = new ArrayList<>();
        // Ids are listed in adapter order, so comparing two lists also checks the row order.
        for (int i = 0; i < list.adapter.getCount(); i++) {
            ids.add(list.adapter.getItem(i).id);
        }
        return ids;
    }

    /** Taps the first row of this deal type; returns the screen it starts. */
    static Intent click(DealListFragment list, String type) {
        ListView rows = list.listDeals;
        // Picks the first row, in adapter order, whose type matches.
        for (int i = 0; i < list.adapter.getCount(); i++) {
            if (type.equals(list.adapter.getItem(i).type)) {
                rows.setSelection(i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                // The clicked view is the child offset by the first visible position, as the row
                // may have scrolled.
                rows.performItemClick(rows.getChildAt(i - rows.getFirstVisiblePosition()), i, i);
                // The shadow records started activities instead of launching them; the result is
                // null if the tap started none.
                return shadowOf(list.getActivity()).getNextStartedActivity();
            }
        }
        // With no row of that type, the test fails here instead of on a null intent.
        throw new AssertionError("no " + type);
    }

    static boolean shows(View view, String text) {
        // A TextView with exactly this text answers by whether it is shown, so a hidden match does
        // not count; String.valueOf turns null text into "null".
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return view.isShown();
        }
        // Otherwise the search goes depth-first through the children; any other view, null
        // included, answers false.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean shows(Activity activity, String text) {
        // Starting at the decor view means snackbars and other window content are searched too.
        return shows(activity.getWindow().getDecorView(), text);
    }

    static <T extends Fragment> T fragment(MainActivity_ main, Class<T> type) {
        // Returns the first fragment of the type in the main screen's support manager, and fails
        // when the tab has not attached one.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
