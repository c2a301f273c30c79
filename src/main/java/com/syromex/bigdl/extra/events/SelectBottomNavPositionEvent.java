/*
 * Requests a bottom navigation destination, optionally with a tab inside it and two flags. Each
 * constructor sets navPosition plus some options and leaves the rest at their defaults: no tab,
 * both flags false.
 */
package com.syromex.bigdl.extra.events;

public class SelectBottomNavPositionEvent {

    /**
     * Sentinel -1 meaning no tab is requested, since real tab positions start at 0.
     */
    public static final int NO_TAB_LAYOUT_POSITION = -1;

    // Trigger to switch navigation bar to desired position & tab position (SelectBottomNavPositionEvent)
    public NavPosition navPosition;
    public int tabLayoutPosition = NO_TAB_LAYOUT_POSITION;
    public boolean resetServices = false;
    public boolean updateOnlyUpTabs = false;

    public SelectBottomNavPositionEvent(NavPosition navPosition) {
        this.navPosition = navPosition;
    }


    public SelectBottomNavPositionEvent(NavPosition navPosition, int tabLayoutPosition) {
        this.navPosition = navPosition;
        this.tabLayoutPosition = tabLayoutPosition;
    }

    public SelectBottomNavPositionEvent(NavPosition navPosition, int tabLayoutPosition, boolean updateOnlyUpTabs) {
        this.navPosition = navPosition;
        this.tabLayoutPosition = tabLayoutPosition;
        this.updateOnlyUpTabs = updateOnlyUpTabs;
    }

    /**
     * Leaves tabLayoutPosition at the sentinel, because no constructor sets both a tab and
     * resetServices.
     */
    public SelectBottomNavPositionEvent(NavPosition navPosition, boolean resetServices) {
        this.navPosition = navPosition;
        this.resetServices = resetServices;
    }

}
