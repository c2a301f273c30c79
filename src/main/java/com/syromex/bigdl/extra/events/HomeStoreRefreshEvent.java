package com.syromex.bigdl.extra.events;

/**
 * Carries no fields; DealTabsAdapter.update posts it when the home store tab is selected.
 */
public class HomeStoreRefreshEvent {

    // Trigger to reload deals home store page

}
