package com.syromex.bigdl.extra.events;

/**
 * Carries no fields; DealTabsAdapter.update posts it when the saved deals tab is selected.
 */
public class SavedDealsRefreshEvent {

    // Trigger to reload saved deals page

}
