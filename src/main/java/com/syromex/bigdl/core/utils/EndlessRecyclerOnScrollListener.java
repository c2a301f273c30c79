package com.syromex.bigdl.core.utils;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled to within {@link #VISIBLE_THRESHOLD} items of
 * its end. After asking, it waits until the adapter has grown before asking again, so one page
 * is requested per load. Page numbers count up from the first page given to the constructor: the
 * screen loads that page itself, and the first onLoadMore asks for the one after it.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {
    /** Items left below the last visible one when the next page is requested. */
    private static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager layoutManager;
    private final int firstPage;
    private int currentPage;
    private int previousTotal;
    private boolean loading = true;

    public EndlessRecyclerOnScrollListener(@NonNull LinearLayoutManager layoutManager, int firstPage) {
        this.layoutManager = layoutManager;
        this.firstPage = firstPage;
        this.currentPage = firstPage;
    }

    /**
     * Called once per page with the page number to load.
     */
    public abstract void onLoadMore(int currentPage);

    /**
     * Starts counting again from the first page, for a list that is cleared and reloaded.
     */
    public void reset() {
        currentPage = firstPage;
        previousTotal = 0;
        loading = true;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int totalItemCount = layoutManager.getItemCount();
        int visibleItemCount = recyclerView.getChildCount();
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        if (totalItemCount < previousTotal) {
            // The list shrank without a reset (items removed), so the count restarts from here.
            previousTotal = totalItemCount;
        }
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }
        if (!loading && totalItemCount - visibleItemCount <= firstVisibleItem + VISIBLE_THRESHOLD) {
            currentPage++;
            loading = true;
            onLoadMore(currentPage);
        }
    }
}
