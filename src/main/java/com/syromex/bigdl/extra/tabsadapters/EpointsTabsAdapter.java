/*
 * Feeds the epoints pager either two tabs, balance and receipt upload, or a single join or
 * registration page, depending on a mode. The constructor picks the mode from member data.
 * showFragment switches it, sets a one-shot flag so getItemPosition reports POSITION_NONE, and
 * calls notifyDataSetChanged so the pager rebuilds its pages. In two-tab mode update posts a pair
 * of UpdateEpointsFragmentEvent on the event bus and reports analytics; in the other modes it does
 * nothing.
 */
package com.syromex.bigdl.extra.tabsadapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.view.epoints.EpointsBalanceFragment;
import com.syromex.bigdl.view.epoints.EpointsBalanceFragment_;
import com.syromex.bigdl.view.epoints.EpointsSplashFragment_;
import com.syromex.bigdl.view.epoints.NotLoggedUserFragment_;
import com.syromex.bigdl.view.epoints.UploadReceiptFragment;
import com.syromex.bigdl.view.epoints.UploadReceiptFragment_;
import com.syromex.bigdl.view.preferences.DealsPrefs_;

public class EpointsTabsAdapter extends NavigtionTabAdapter {

    public static final int BALANCE_FRAGMENT_POSITION = 0;
    public static final int RECEIPT_FRAGMENT_POSITION = 1;
    private FragmentMode fragmentMode = FragmentMode.JOIN_EPOINTS;
    /**
     * Set by showFragment and cleared by the next getItemPosition call.
     */
    private boolean adapterRefresh = false;
    /**
     * Cached so that two-tab mode returns the same balance and receipt instances each time getItem
     * is called.
     */
    private EpointsBalanceFragment epointsBalanceFragment;
    private UploadReceiptFragment uploadReceiptFragment;
    private AnalyticsData analyticsData;
    private MemberData memberData;

    private DealsPrefs_ dealsPrefs;

    public EpointsTabsAdapter(FragmentManager fm, Context context) {
        super(fm);
        analyticsData = AnalyticsData.getInstance();
        memberData = MemberData.getInstance();
        dealsPrefs = new DealsPrefs_(context);
        // Runs after memberData is assigned, because it reads the member profile.
        initEpointFragments();
    }

    @Override
    public Fragment getItem(int position) {
        // Join and registration pages are built anew on every call, unlike the two cached tab
        // fragments.
        if (fragmentMode == FragmentMode.BALANCE_AND_RECEIPT)
            switch (position) {
                case BALANCE_FRAGMENT_POSITION:
                    if (epointsBalanceFragment == null) {
                        epointsBalanceFragment = EpointsBalanceFragment_.builder().build();
                    }
                    return epointsBalanceFragment;
                case RECEIPT_FRAGMENT_POSITION:
                    if (uploadReceiptFragment == null) {
                        uploadReceiptFragment = UploadReceiptFragment_.builder().build();
                    }
                    return uploadReceiptFragment;
            }
        else if (fragmentMode == FragmentMode.JOIN_EPOINTS)
            return EpointsSplashFragment_.builder().build();
        else if (fragmentMode == FragmentMode.REGISTRATION)
            return NotLoggedUserFragment_.builder().build();
        // Reached only in two-tab mode with a position other than 0 or 1, since the other modes
        // return earlier.
        return new Fragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String result;
        // Titles ignore the mode: position 0 always gets the balance title and any other position
        // gets RECEIPTS.
        switch (position) {
            case BALANCE_FRAGMENT_POSITION:
                result = "YOUR EPOINTS BALANCE";
                break;
            default:
                result = "RECEIPTS";
                break;
        }
        return result;
    }

    @Override
    public int getCount() {
        return fragmentMode == FragmentMode.BALANCE_AND_RECEIPT ? 2 : 1;
    }

    @Override
    public int getItemPosition(Object object) {
        // Only the first call after showFragment returns POSITION_NONE, because the flag is
        // cleared here; later calls use the superclass answer.
        if (adapterRefresh) {
            adapterRefresh = false;
            return POSITION_NONE;
        } else {
            return super.getItemPosition(object);
        }
    }

    public void initEpointFragments() {
        // A null profile short-circuits the check before getUserUsesEpoints is read; every other
        // case shows the join page.
        if (memberData.getUserProfile() != null && memberData.getUserUsesEpoints()) {
            showFragment(FragmentMode.BALANCE_AND_RECEIPT);
        } else {
            showFragment(FragmentMode.JOIN_EPOINTS);
        }
    }

    public void showFragment(FragmentMode showFragment) {
        // The flag and the mode change before notifyDataSetChanged, so the pager's follow-up
        // getItemPosition and getCount calls see the new state.
        adapterRefresh = true;
        fragmentMode = showFragment;
        notifyDataSetChanged();
    }

    @Override
    public void update(int position) {
        if (fragmentMode == FragmentMode.BALANCE_AND_RECEIPT) {
            switch (position) {
                case BALANCE_FRAGMENT_POSITION:
                    // Both tabs get an event on each selection: true for the tab being shown,
                    // false for the other.
                    BaseApp.eventBus.post(new UpdateEpointsFragmentEvent(BALANCE_FRAGMENT_POSITION, true));
                    BaseApp.eventBus.post(new UpdateEpointsFragmentEvent(RECEIPT_FRAGMENT_POSITION, false));
                    break;
                case RECEIPT_FRAGMENT_POSITION:
                    BaseApp.eventBus.post(new UpdateEpointsFragmentEvent(BALANCE_FRAGMENT_POSITION, false));
                    BaseApp.eventBus.post(new UpdateEpointsFragmentEvent(RECEIPT_FRAGMENT_POSITION, true));
                    break;
            }
            sendAnalytics(position);
        }
    }

    private void sendAnalytics(int position) {
        switch (position) {
            case BALANCE_FRAGMENT_POSITION:
                analyticsData.reportEvent(R.string.analytics_navigation_tag, R.string.analytics_epoints_balance);
                break;
            case RECEIPT_FRAGMENT_POSITION:
                analyticsData.reportEvent(R.string.analytics_navigation_tag, R.string.analytics_epoints_receipt);
                break;
        }
    }

    private enum FragmentMode {
        JOIN_EPOINTS, BALANCE_AND_RECEIPT, REGISTRATION
    }

    public static class UpdateEpointsFragmentEvent {
        int fragmentPosition;
        boolean updateOrCancel;

        public UpdateEpointsFragmentEvent(int fragmentPosition, boolean updateOrCancel) {
            this.fragmentPosition = fragmentPosition;
            this.updateOrCancel = updateOrCancel;
        }

        public int getFragmentPosition() {
            return fragmentPosition;
        }

        public boolean isUpdateOrCancel() {
            return updateOrCancel;
        }
    }

    public interface Updatable {
        void update();

        void cancelUpdate();
    }
}
