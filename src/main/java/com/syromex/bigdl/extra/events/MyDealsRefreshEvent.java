package com.syromex.bigdl.extra.events;

/**
 * Carries no fields; DealTabsAdapter.update posts it when the my deals tab is selected.
 */
public class MyDealsRefreshEvent {

    // Trigger to reload my deals page

}
