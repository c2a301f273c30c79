package com.syromex.bigdl.extra.tabsadapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.view.settings.SettingsFragment_;
import com.syromex.bigdl.view.settings.orders.YourOrdersFragment_;

/**
 * "Your account" section tabs: settings first, then the member's rich-reward orders. The order
 * matters: OrderFragment opens the orders with SelectBottomNavPositionEvent(SETTINGS, 1).
 */
public class SettingsTabsAdapter extends NavigtionTabAdapter {

    public static final int SETTINGS_POSITION = 0;
    public static final int ORDERS_POSITION = 1;

    public SettingsTabsAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Positions past 1 return null. getCount keeps the pager within 0..1.
        Fragment result = null;
        switch (position) {
            case SETTINGS_POSITION:
                result = SettingsFragment_.builder().build();
                break;
            case ORDERS_POSITION:
                // The orders page loads only once the pager marks it visible (setUserVisibleHint).
                result = YourOrdersFragment_.builder().build();
                break;
        }
        return result;
    }

    @Override
    public int getCount() {
        // Must equal the number of position constants, or the pager gets a null fragment.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The adapter has no context of its own, so titles come through the application.
        switch (position) {
            case SETTINGS_POSITION:
                return BaseApp_.getInstance().getString(R.string.settings);
            case ORDERS_POSITION:
                return BaseApp_.getInstance().getString(R.string.your_orders);
            default:
                // Fallback label is 1-based, as in the other section adapters.
                return "TAB " + (position + 1);
        }
    }
}
