/*
 * Robolectric tests on SDK 35 check the Coupons tab, the second tab of the main screen. A
 * signed-in member's list comes from members/me/coupons with the device id and a fixed location,
 * and tapping a row opens the deal's detail screen. Signed out, the tab calls the anonymous deals
 * search with a coupon filter and the current time-zone offset, and scrolling never fetches a
 * second page. After the stored location moves and a refresh event is posted, the empty answer
 * clears the list and a full-height opaque message takes its place. Screen setup, teardown and
 * request recording come from DealsListJobTest and Sent.
 */
package com.syromex.bigdl.view.deal.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.extra.MainActivity_;
import com.syromex.bigdl.extra.events.CouponsRefreshEvent;
import com.syromex.bigdl.view.deal.detail.DealDetailActivity_;
import com.syromex.bigdl.view.preferences.LocationPrefs_;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** Coupons near me: the Coupons tab of the deals section. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CouponsNearbyJobTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @After
    public void close() {
        // Both tests open the main screen through DealsListJobTest helpers, so its closeAll tears
        // those screens down after each test.
        DealsListJobTest.closeAll();
    }

    @Test
    public void memberSeesNearbyCouponsAndOpensOne() throws Exception {
        Jobs.signedInMember("ann@example.com", "secret12");
        // Recording starts before the tab opens, so the first load is counted.
        Sent sent = Sent.record();
        DealCouponsNearbyFragment coupons = openTab();
        Jobs.waitFor("the coupons", () -> coupons.adapter.getItemCount() > 0);
        // The two fragments go either side of the varying device id; exactly one request contains
        // both, with the location's comma URL-encoded as %2C.
        assertEquals(1, sent.matching("GET http://localhost:18080/members/me/coupons?version=2&deviceId=",
                "&location=51.5117%2C-0.124").size());
        // Ids are compared sorted, so the server's or adapter's order does not matter.
        assertEquals(List.of("d1", "d3", "d5"), sorted(coupons));
        Deal first = coupons.adapter.getItems().get(0);
        RecyclerView rows = coupons.recyclerView;
        assertTrue(DealsListJobTest.shows(rows, first.title));

        rows.getChildAt(0).findViewById(R.id.whole_item_clickable).performClick();
        Intent detail = shadowOf(coupons.getActivity()).getNextStartedActivity();
        assertEquals(DealDetailActivity_.class.getName(), detail.getComponent().getClassName());
        assertEquals(first.id, ((Deal) detail.getExtras().get("deal")).id);
    }

    @Test
    public void signedOutGetsTheAnonymousListWithoutPaging() throws Exception {
        Sent sent = Sent.record();
        // Singapore is 8 hours ahead today, and was 7 and a half ahead in 1970.
        TimeZone zone = TimeZone.getDefault();
        // The zone is set only while the tab opens, and the expected tz=GMT%2B8 shows the request
        // takes the offset then; the finally restores the JVM-wide default even if opening throws.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Singapore"));
        DealCouponsNearbyFragment coupons;
        try {
            coupons = openTab();
        } finally {
            TimeZone.setDefault(zone);
        }
        Jobs.waitFor("the coupons", () -> coupons.adapter.getItemCount() > 0);
        assertEquals(1, sent.matching("GET http://localhost:18080/deals?filters=s_type%3Acoupon&deviceId=",
                "&order=asc&tz=GMT%2B8&location=51.5117%2C-0.124&distance=25&version=2").size());
        assertEquals(List.of("d1", "d3", "d5"), sorted(coupons));

        // Scrolling to the third and last row and settling must not trigger another coupon
        // request, so the count stays at 1.
        coupons.recyclerView.scrollToPosition(2);
        Jobs.settle(300);
        assertEquals(1, sent.matching("s_type%3Acoupon").size());

        // In Edinburgh the server has no coupons: the old ones leave the list and the message covers it.
        new LocationPrefs_(BaseApp_.getInstance()).lastLocation().put("55.9533,-3.1883");
        // The event makes the fragment reload for the location just stored.
        BaseApp.eventBus.post(new CouponsRefreshEvent());
        // Waiting until the layout is no longer requested makes the height comparison below use
        // measured sizes.
        Jobs.waitFor("the empty answer", () -> coupons.layoutNoCoupons.isShown() && !coupons.layoutNoCoupons.isLayoutRequested());
        assertEquals(coupons.getView().getHeight(), coupons.layoutNoCoupons.getHeight());
        assertEquals(PixelFormat.OPAQUE, coupons.layoutNoCoupons.getBackground().getOpacity());
        assertEquals(0, coupons.adapter.getItemCount());
    }

    /** The main screen at a known place, switched to its Coupons tab. */
    static DealCouponsNearbyFragment openTab() {
        // open() shows the main screen at a known place, and shown holds its controller.
        DealsListJobTest.open();
        MainActivity_ main = DealsListJobTest.shown.get();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Idling lets the tab switch create the Coupons fragment before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return DealsListJobTest.fragment(main, DealCouponsNearbyFragment.class);
    }

    static List<String> sorted(DealCouponsNearbyFragment coupons) {
        List<String> ids = new ArrayList<>();
        for (Deal d : coupons.adapter.getItems()) {
            ids.add(d.id);
        }
        // Sorting is lexical on the string ids, so d1, d3, d5 come out in that order whatever the
        // adapter holds.
        java.util.Collections.sort(ids);
        return ids;
    }
}
