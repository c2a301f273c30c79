package com.syromex.bigdl.core.utils;

import android.widget.AbsListView;

/**
 * ListView counterpart of EndlessRecyclerOnScrollListener: calls {@link #onLoadMore()} when the
 * list is scrolled to within {@link #VISIBLE_THRESHOLD} items of its end, then waits until the
 * adapter has grown before calling it again.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    /** Items left below the last visible one when more are requested. */
    private static final int VISIBLE_THRESHOLD = 5;

    private int previousTotal;
    private boolean loading = true;

    /**
     * Called once each time the end of the loaded items comes near.
     */
    public abstract void onLoadMore();

    /**
     * Forgets the loaded count, for a list that is cleared and reloaded.
     */
    public void reset() {
        previousTotal = 0;
        loading = true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount < previousTotal) {
            // The adapter shrank without a reset (items removed), so the count restarts from here.
            previousTotal = totalItemCount;
        }
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }
        if (!loading && totalItemCount - visibleItemCount <= firstVisibleItem + VISIBLE_THRESHOLD) {
            loading = true;
            onLoadMore();
        }
    }

    /**
     * Nothing to do here; subclasses may override and call super.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
