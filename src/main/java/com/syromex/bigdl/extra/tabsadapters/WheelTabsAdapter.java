/*
 * Feeds three wheel tabs to a pager: getItem builds a new fragment for a position and getPageTitle
 * returns a fixed label. When a tab is selected, update posts an UpdateWheelTabsEvent carrying the
 * position on the app event bus and then reports analytics.
 */
package com.syromex.bigdl.extra.tabsadapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.view.messages.MessagesFragment_;
import com.syromex.bigdl.view.wheel.WheelFragment_;
import com.syromex.bigdl.view.wheel.winners.WinnersFragment_;

/**
 * Bottom navigation bar (Wheel) tabs.
 **/

public class WheelTabsAdapter extends NavigtionTabAdapter {

    /**
     * Tab order runs from 0 to 2; getCount returns 3 and must grow with any new constant.
     */
    public static final int WHEEL_POSITION = 0;
    public static final int AWARDS_POSITION = 1;
    public static final int WINNERS_POSITION = 2;

    private AnalyticsData analyticsData;

    public WheelTabsAdapter(FragmentManager fm) {
        super(fm);
        analyticsData = AnalyticsData.getInstance();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment result = null;
        switch (position) {
            case WHEEL_POSITION:
                result = WheelFragment_.builder().build();
                break;
            case AWARDS_POSITION:
                // The awards tab is backed by MessagesFragment_.
                result = MessagesFragment_.builder().build();
                break;
            case WINNERS_POSITION:
                result = WinnersFragment_.builder().build();
                break;
        }
        return result;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String result;
        switch (position) {
            case WHEEL_POSITION:
                result = "Spin";
                break;
            case AWARDS_POSITION:
                result = "Your awards";
                break;
            case WINNERS_POSITION:
                result = "Winners";
                break;
            default:
                // Fallback label built from the one-based index, so position 3 gives TAB 4.
                result = "TAB " + (position + 1);
                break;
        }
        return result;
    }

    /**
     * Post message to corresponding fragment, to handle tab selection.
     *
     * @param position tab position.
     */
    @Override
    public void update(int position) {
        BaseApp.eventBus.post(new UpdateWheelTabsEvent(position));
        sendAnalytics(position);
    }

    /**
     * Only spin and awards are reported; selecting winners still posts its event but sends no
     * analytics.
     */
    private void sendAnalytics(int position) {
        switch (position) {
            case WHEEL_POSITION:
                analyticsData.reportEvent(R.string.analytics_navigation_tag, R.string.analytics_wheel_spins);
                break;
            case AWARDS_POSITION:
                analyticsData.reportEvent(R.string.analytics_navigation_tag, R.string.analytics_wheel_awards);
                break;
        }
    }

    /**
     *message to corresponding fragment.
     */
    public class UpdateWheelTabsEvent {

        /**
         * Selected tab index as passed to update.
         */
        public int position;

        /**
         * The constructor is package-private and the class is a non-static inner class, so only
         * code in this package that holds an adapter instance can create one.
         */
        UpdateWheelTabsEvent(int position) {
            this.position = position;
        }
    }

}
