package com.syromex.bigdl.extra.events;

/**
 * Carries no fields; DealTabsAdapter.update posts it when the coupons tab is selected.
 */
public class CouponsRefreshEvent {

    // Trigger to reload coupons page

}
