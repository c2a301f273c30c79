/*
 * Feeds four deal tabs to a pager and reacts when one is selected. getItem builds a new fragment
 * for a position and getPageTitle returns a fixed label. update cancels pending deal loading
 * through BDVolley, posts that tab's refresh event on the app event bus and reports an analytics
 * event. The four position constants tie the switches in these methods together, so they must stay
 * in step.
 */
package com.syromex.bigdl.extra.tabsadapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.extra.events.CouponsRefreshEvent;
import com.syromex.bigdl.extra.events.HomeStoreRefreshEvent;
import com.syromex.bigdl.extra.events.MyDealsRefreshEvent;
import com.syromex.bigdl.extra.events.SavedDealsRefreshEvent;
import com.syromex.bigdl.view.deal.list.DealCouponsNearbyFragment_;
import com.syromex.bigdl.view.deal.list.DealListFragment_;
import com.syromex.bigdl.view.deal.list.HomeStoreListFragment_;
import com.syromex.bigdl.view.deal.list.SavedDealsListFragment_;

public class DealTabsAdapter extends NavigtionTabAdapter {

    /**
     * Tab order runs from 0 to 3 and getCount returns 4, so a new tab needs a constant, a case in
     * each of the four switches and a larger count.
     */
    private static final int MY_DEALS_FRAGMENT_POSITION = 0;
    private static final int COUPONS_FRAGMENT_POSITION = 1;
    private static final int HOME_STORE_FRAGMENT_POSITION = 2;
    private static final int SAVED_DEALS_FRAGMENT_POSITION = 3;

    private AnalyticsData analyticsData;


    public DealTabsAdapter(FragmentManager fm) {
        super(fm);
        analyticsData = AnalyticsData.getInstance();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment result = null;
        // A fresh fragment is built on each call; FragmentStatePagerAdapter calls getItem only
        // when it has to create a page it does not already hold.
        switch (position) {
            case MY_DEALS_FRAGMENT_POSITION:
                result = DealListFragment_.builder().build();
                break;
            case COUPONS_FRAGMENT_POSITION:
                result = DealCouponsNearbyFragment_.builder().build();
                break;
            case HOME_STORE_FRAGMENT_POSITION:
                result = HomeStoreListFragment_.builder().build();
                break;
            case SAVED_DEALS_FRAGMENT_POSITION:
                result = SavedDealsListFragment_.builder().build();
                break;
        }
        return result;
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String result;
        switch (position) {
            case MY_DEALS_FRAGMENT_POSITION:
                result = "My deals";
                break;
            case COUPONS_FRAGMENT_POSITION:
                result = "Coupons";
                break;
            case HOME_STORE_FRAGMENT_POSITION:
                result = "Home store";
                break;
            case SAVED_DEALS_FRAGMENT_POSITION:
                result = "Saved";
                break;
            default:
                // Fallback label built from the one-based index, so position 4 gives TAB 5.
                result = "TAB " + (position + 1);
                break;
        }
        return result;
    }

    @Override
    public void update(int position) {
        // Cancellation runs first and for every position, before any refresh event is posted.
        BDVolley.cancelDealsLoading();

        // Only one refresh event is posted per call, chosen by the selected tab.
        switch (position) {
            case MY_DEALS_FRAGMENT_POSITION:
                BaseApp.eventBus.post(new MyDealsRefreshEvent());
                break;
            case COUPONS_FRAGMENT_POSITION:
                BaseApp.eventBus.post(new CouponsRefreshEvent());
                break;
            case HOME_STORE_FRAGMENT_POSITION:
                BaseApp.eventBus.post(new HomeStoreRefreshEvent());
                break;
            case SAVED_DEALS_FRAGMENT_POSITION:
                BaseApp.eventBus.post(new SavedDealsRefreshEvent());
                break;
        }

        // Reported on every call; sendAnalytics simply skips positions outside 0 to 3.
        sendAnalytics(position);
    }

    /**
     * Maps a tab to its analytics label, and each label is reported under the shared navigation
     * tag.
     */
    private void sendAnalytics(int position) {
        switch (position) {
            case MY_DEALS_FRAGMENT_POSITION:
                analyticsData.reportEvent(R.string.analytics_navigation_tag, R.string.analytics_deals_my_deals);
                break;
            case COUPONS_FRAGMENT_POSITION:
                analyticsData.reportEvent(R.string.analytics_navigation_tag, R.string.analytics_deals_coupons);
                break;
            case HOME_STORE_FRAGMENT_POSITION:
                analyticsData.reportEvent(R.string.analytics_navigation_tag, R.string.analytics_deals_home_store);
                break;
            case SAVED_DEALS_FRAGMENT_POSITION:
                analyticsData.reportEvent(R.string.analytics_navigation_tag, R.string.analytics_deals_saved);

                break;
        }
    }
}
