/*
 * Contract for a view that marks which of a given number of items is selected, optionally
 * animating the change.
 */
package com.syromex.bigdl.view.indicator;

public interface SelectionIndicator {

    void setTransitionDuration(int delay);

    void setNumberOfItems(int count);

    void setSelectedItem(int item_position, boolean animate);

    int getTransitionDuration();

    int getNumberOfItems();

    int getSelectedItemIndex();

    void setVisibility(boolean visible);

    boolean isVisible();
}
