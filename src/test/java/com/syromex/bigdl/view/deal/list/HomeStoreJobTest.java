/*
 * Exercises the Home store tab. In one test a member picks a store in the chain picker and the tab
 * loads that store's deals. In another the profile already holds a home branch, and a new pick
 * goes through the homeBranch request. Signed out, tapping the store name leads to sign-in.
 * openTab() reuses DealsListJobTest.open() and selects the third tab. pick() runs the picker the
 * tap started and hands its result back to the main screen; its screens go into DealsListJobTest's
 * SCREENS list, which close() empties.
 */
package com.syromex.bigdl.view.deal.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.GridView;

import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.R;
import com.syromex.bigdl.extra.MainActivity_;
import com.syromex.bigdl.view.login.LoginActivity_;
import com.syromex.bigdl.view.settings.HomeChainActivity_;
import com.syromex.bigdl.view.settings.SelectChainFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Set or change my home store, then browse its deals (the Home store tab). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HomeStoreJobTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @After
    public void close() {
        // The main and picker screens were opened through DealsListJobTest.start(), so that list
        // holds them.
        DealsListJobTest.closeAll();
    }

    @Test
    public void memberPicksAHomeStoreAndSeesItsDeals() throws Exception {
        Jobs.signedInMember("ann@example.com", "secret12");
        final Sent sent = Sent.record();
        final HomeStoreListFragment home = openTab();
        // With no home store yet, the no-store layout is shown.
        assertTrue(home.layoutNoHomeStore.isShown());

        // Tapping the store name opens the picker, which pick() then drives.
        home.textHomeStoreName.performClick();
        pick(home, 0, "FreshMart");
        // Waits for the profile update with the chosen store to be answered before the deals are
        // awaited.
        DealFiltersJobTest.answered(sent, "PUT http://localhost:18080/members/me/profile?");
        Jobs.waitFor("the store's deals", () -> !home.loadInProgress && home.adapter.getCount() > 0);
        // The picker's first tab asks for chains with home, featured and physicalOnly all true.
        assertEquals(1, sent.matching("GET http://localhost:18080/chains?", "home=true", "featured=true", "physicalOnly=true").size());
        assertEquals(1, sent.matching("GET http://localhost:18080/chains/c1/branches?location=51.5117,-0.124").size());
        // The store's deals come from the general deals endpoint, filtered by branch b1 (the colon
        // URL-encoded as %3A), with distance 9999 instead of 25.
        assertEquals(1, sent.matching("deals?offset=0&limit=25&sort=publicationDate&order=desc&location=51.5117%2C-0.124"
                + "&distance=9999&filters=s_branchId_multiVal%3Ab1").size());
        assertEquals(2, home.adapter.getCount());
        // Rows keep the order of the answer: d2 first, then d1.
        assertEquals("d2", home.adapter.getItem(0).id);
        assertEquals("d1", home.adapter.getItem(1).id);
        assertEquals("FreshMart", home.textHomeStoreName.getText().toString());
        // The saved profile now names b1 as its home branch.
        assertTrue(DealFiltersJobTest.profile().contains("\"homeBranchId\":\"b1\""));
    }

    @Test
    public void aStoreSetElsewhereAnswers409AndTheBranchIsChangedInstead() throws Exception {
        Jobs.signedInMember("ann@example.com", "secret12");
        // This PUT goes straight over HttpURLConnection and comes before Sent.record(), so it is
        // not counted below. It sets the profile's home branch to b6 of chain c1 before the screen
        // opens.
        HttpURLConnection put = (HttpURLConnection) new URL(ApiServerRule.baseUrl() + "members/me/profile").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.setRequestProperty("Content-Type", "application/json");
        // The token the app stored at sign-in authorises the call, under the header name this
        // request uses.
        put.setRequestProperty("Authentication", "Bearer " + com.syromex.bigdl.core.app.BaseApp_.getInstance().profilePrefs.token().get());
        try (OutputStream out = put.getOutputStream()) {
            out.write("{\"homeBranchId\":\"b6\",\"homeChainId\":\"c1\"}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, put.getResponseCode());
        Sent sent = Sent.record();
        HomeStoreListFragment home = openTab();

        home.textHomeStoreName.performClick();
        // Tab 1 holds the non-featured chain list.
        pick(home, 1, "Style Street");
        // The change of branch to b4 goes through the homeBranch request.
        DealFiltersJobTest.answered(sent, "PUT http://localhost:18080/members/me/homeBranch/b4/");
        // Alongside it, exactly one profile PUT was sent.
        assertEquals(1, sent.matching("PUT http://localhost:18080/members/me/profile?").size());
        // b4 has replaced b6 in the stored profile.
        assertTrue(DealFiltersJobTest.profile().contains("\"homeBranchId\":\"b4\""));
    }

    @Test
    public void signedOutIsAskedToSignIn() throws Exception {
        HomeStoreListFragment home = openTab();
        assertTrue(home.layoutNoHomeStore.isShown());
        home.textHomeStoreName.performClick();
        // Signed out, the tap starts the sign-in screen instead of the picker.
        Intent login = shadowOf(home.getActivity()).getNextStartedActivity();
        assertEquals(LoginActivity_.class.getName(), login.getComponent().getClassName());
    }

    static HomeStoreListFragment openTab() {
        DealsListJobTest.open();
        MainActivity_ main = DealsListJobTest.shown.get();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(2).select();
        // Idling lets the tab switch attach the fragment before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return DealsListJobTest.fragment(main, HomeStoreListFragment.class);
    }

    /** In the store picker the list opened, on this tab, taps this chain; returns its result to the list. */
    static void pick(HomeStoreListFragment home, int tab, final String chain) {
        Activity main = home.getActivity();
        // This is the intent the tap recorded. It must target the picker, and the same intent
        // later routes the result back.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HomeChainActivity_.class.getName(), intent.getComponent().getClassName());
        // Registered so that close() destroys the picker too.
        ActivityController<HomeChainActivity_> picker = DealsListJobTest.start(HomeChainActivity_.class, intent);
        final HomeChainActivity_ stores = picker.get();
        ((TabLayout) stores.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        shadowOf(Looper.getMainLooper()).idle();
        SelectChainFragment page = null;
        for (Fragment f : stores.getSupportFragmentManager().getFragments()) {
            // Tab 0 holds the featured chains and the other tabs the rest, so the page is the
            // SelectChainFragment whose FEATURED_ARG matches; if several match, the last one wins.
            if (f instanceof SelectChainFragment && f.getArguments().getBoolean(SelectChainFragment.FEATURED_ARG) == (tab == 0)) {
                page = (SelectChainFragment) f;
            }
        }
        final GridView grid = (GridView) page.getView().findViewById(R.id.grid_chains);
        // Chains load asynchronously, so the loop waits until a cell shows the name.
        Jobs.waitFor("the chains", () -> DealsListJobTest.shows(grid, chain));
        // getCount() can exceed the number of laid-out children; getChildAt then returns null, and
        // shows() answers false for it.
        for (int i = 0; i < grid.getCount(); i++) {
            if (DealsListJobTest.shows(grid.getChildAt(i), chain)) {
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        // The picker finishes once it has saved the store.
        Jobs.waitFor("the store saved", () -> stores.isFinishing());
        // Robolectric does not pass a finished activity's result to its caller, so the picker's
        // result code and intent are delivered to the main screen for the request that started it.
        shadowOf(main).receiveResult(intent, shadowOf(stores).getResultCode(), shadowOf(stores).getResultIntent());
    }
}
