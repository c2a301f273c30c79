/*
 * Robolectric tests on SDK 35 exercise the filter screen opened from the badge on the deals list.
 * GeocoderService is shadowed so typed places resolve to fixed coordinates. Each change on the
 * screen is checked through the requests Sent records: facet counts for filters, and a profile PUT
 * for sort when signed in. Going back hands the result to the main screen, whose reload request
 * and badge are then checked. Signed out, sort stays in FilterData, an unknown place shows a
 * message, and Clear all restores the unfiltered requests. The helpers open the screen, find rows
 * in the expandable list, type searches, drag the distance bar, wait for debounced requests and
 * read the server's profile.
 */
package com.syromex.bigdl.view.deal.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.Facet;
import com.syromex.bigdl.data.filter.FilterData;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.time.Duration;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Filter and sort the deals list in DealFiltersActivity, opened from the list's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = GeocoderService.class)
public class DealFiltersJobTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @After
    public void close() {
        DealsListJobTest.closeAll();
    }

    @Test
    public void memberPicksFiltersAndSortAndTheListApplies() throws Exception {
        Jobs.signedInMember("ann@example.com", "secret12");
        final Sent sent = Sent.record();
        DealListFragment list = DealsListJobTest.open();
        Activity main = list.getActivity();
        // The badge is captured before the filters open so it can be checked after returning.
        View badge = main.findViewById(R.id.filter_badge);
        final DealFiltersActivity_ filters = openFilters(main);
        // The starting intent is kept to pair it with the result handed back later.
        Intent intent = filters.getIntent();
        ExpandableListView groups = filters.listFilters;
        // Opening the screen fetches the facet template and the categories once each.
        assertEquals(1, sent.matching("GET http://localhost:18080/deals/facets/template").size());
        assertEquals(1, sent.matching("GET http://localhost:18080/categories").size());

        ((TextView) row(groups, "Category", "food-and-drink").findViewById(R.id.text_details)).performClick();
        answered(sent, "deals/facets?location=51.5117%2C-0.124&distance=25&filters=s_categories%3Afood-and-drink");
        assertEquals("4 deals will be shown", filters.dealsCount.getText().toString());
        assertTrue(filters.dealsCountContainer.isShown());

        row(groups, "Sort by", null).findViewById(R.id.sort_text2).performClick();
        // Signed in, choosing nearest is written to the server's profile at once, which profile()
        // then confirms.
        answered(sent, "PUT http://localhost:18080/members/me/profile/sort/nearest");
        assertTrue(profile().contains("\"sortOptions\":\"nearest\""));

        SeekBar distance = (SeekBar) row(groups, "Distance", null).findViewById(R.id.sb_distance);
        drag(distance, 0.1f);
        // Progress is zero-based and the request is expected to carry progress + 1; a drag that
        // lands on progress 4 must therefore produce distance=5.
        int miles = distance.getProgress() + 1;
        answered(sent, "distance=" + miles + "&filters=s_categories");

        // The shadow is given Camden Town's coordinates, which then replace the default location
        // in the facets request.
        GeocoderService.place("Camden Town", 51.539, -0.1426);
        search(row(groups, "Location", null), "Camden Town");
        answered(sent, "deals/facets?location=51.539%2C-0.1426&distance=" + miles);

        filters.onBackPressed();
        // The filters screen's result is handed to main by hand, paired with the intent that
        // started it, as the system would return it.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(filters).getResultIntent());
        // Pausing and resuming the main screen, as returning from the filters would, is what the
        // reload check below waits on.
        DealsListJobTest.shown.pause().resume();
        // Choosing nearest becomes sort=distance, and the chosen place travels both as coordinates
        // and as its encoded name.
        DealsListJobTest.done(list, sent, "deals?offset=0&limit=25&sort=distance&order=asc&location=51.539%2C-0.1426"
                + "&location-name=Camden%20Town&distance=" + miles + "&filters=s_categories%3Afood-and-drink");
        assertEquals("3", ((TextView) badge).getText().toString());
        assertTrue(badge.isShown());
    }

    @Test
    public void signedOutSortStaysOnTheDeviceAnUnknownPlaceIsSaidAndClearAllResets() throws Exception {
        final Sent sent = Sent.record();
        DealListFragment list = DealsListJobTest.open();
        Activity main = list.getActivity();
        final DealFiltersActivity_ filters = openFilters(main);
        ExpandableListView groups = filters.listFilters;
        ((TextView) row(groups, "Deal Type", "coupon").findViewById(R.id.text_details)).performClick();
        answered(sent, "filters=s_type%3Acoupon");
        row(groups, "Sort by", null).findViewById(R.id.sort_text2).performClick();
        search(row(groups, "Location", null), "Atlantis");
        Jobs.waitFor("the message", () -> DealsListJobTest.shows(filters, filters.getString(R.string.no_results_keyword_info)));
        // Signed out, the nearest choice is held on the device in FilterData.
        assertTrue(FilterData.getInstance().isSortingByNearest());

        shadowOf(filters).clickMenuItem(R.id.clear_all_filters);
        // Advancing the looper inside the poll lets the debounced reload fire; the screen counts
        // as reset when categories have been fetched a second time, the last facets request uses
        // only the default location and distance, and the count line is hidden.
        Jobs.waitFor("the template and counts again, unfiltered", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            List<String> counts = sent.matching("deals/facets?");
            return sent.matching("GET http://localhost:18080/categories").size() == 2
                    && counts.get(counts.size() - 1).contains("facets?location=51.5117%2C-0.124&distance=25&tz")
                    && !filters.dealsCountContainer.isShown();
        });
        filters.onBackPressed();
        shadowOf(main).receiveResult(filters.getIntent(), Activity.RESULT_OK, shadowOf(filters).getResultIntent());
        DealsListJobTest.shown.pause().resume();
        // sort=publicationDate shows the nearest choice did not survive Clear all.
        DealsListJobTest.done(list, sent, "deals?offset=0&limit=25&sort=publicationDate", 2);
        // No PUT at all confirms the signed-out sort never reached the server.
        assertEquals(0, sent.matching("PUT").size());
        // No deals request carried filters, including the coupon type picked earlier.
        assertEquals(0, sent.matching("deals?", "filters=").size());
        assertFalse(main.findViewById(R.id.filter_badge).isShown());
    }

    static DealFiltersActivity_ openFilters(Activity main) {
        ((View) main.findViewById(R.id.filter_badge).getParent()).performClick();
        // The click on the badge's parent starts the filter screen; its intent is used to build
        // the screen.
        Intent intent = shadowOf(main).getNextStartedActivity();
        final DealFiltersActivity_ filters = DealsListJobTest.start(DealFiltersActivity_.class, intent).get();
        // The list of filters becomes visible only once its data has loaded.
        Jobs.waitFor("the filters", () -> filters.listFilters.getVisibility() == View.VISIBLE);
        return filters;
    }

    /** Types a place into the location row and presses the keyboard's search key. */
    static void search(View row, String place) {
        EditText box = (EditText) row.findViewById(R.id.searchBox);
        box.setText(place);
        // Firing the search editor action is what triggers the lookup, rather than the text change
        // alone.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Waits for an answer from the server to a request containing this. */
    static void answered(final Sent sent, final String request) {
        // Each poll advances the main looper by 50 ms, so debounced reloads fire while the wait
        // keeps checking Sent.
        Jobs.waitFor(request, () -> {
            // the screen's reloads wait 100 ms after the last change
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return !sent.matching(request).isEmpty();
        });
        // After the request appears, 300 ms more of looper time lets its answer reach the views
        // before the caller asserts on them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The row of this group (expanded) showing this text, or its first child row when null. */
    static View row(ExpandableListView list, String group, String text) {
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            if (group.equals(((Facet) list.getExpandableListAdapter().getGroup(g)).name)) {
                // Expanding the group first makes its child rows exist in the list.
                list.expandGroup(g);
                for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
                    if (text == null || text.equals(list.getExpandableListAdapter().getChild(g, c))) {
                        // Selecting the child scrolls it into view; the idle lets that layout
                        // finish.
                        list.setSelectedChild(g, c, true);
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                        // getChildAt counts only visible rows, so the flat position is shifted by
                        // the first visible one: flat 7 with first visible 3 gives child 4.
                        return list.getChildAt(flat - list.getFirstVisiblePosition());
                    }
                }
            }
        }
        // Reached when no group has that name or no child matches; with a null text the first
        // child of an expanded, non-empty group always matches.
        throw new AssertionError("no " + group + " " + text);
    }

    /** A finger put down and lifted at this fraction of the bar's track. */
    static void drag(SeekBar bar, float at) {
        // The fraction is taken of the track between the paddings: with width 500, paddings 20 and
        // 20 and at 0.1, x is 20 + 0.1 × 460 = 66.
        float x = bar.getPaddingLeft() + at * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point 50 ms apart, with no move events, is handled as a tap at
        // that spot on the track.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The member's profile as the server holds it. */
    static String profile() throws Exception {
        HttpURLConnection get = (HttpURLConnection) new URL(ApiServerRule.baseUrl() + "members/me/profile").openConnection();
        // The token saved in the profile preferences is sent in an Authentication header.
        get.setRequestProperty("Authentication", "Bearer " + BaseApp_.getInstance().profilePrefs.token().get());
        // The whole body is read as UTF-8, and try-with-resources closes the stream even when
        // reading fails.
        try (InputStream in = get.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
