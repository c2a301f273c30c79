/*
 * Base class exposing a read-only selection flag that subclasses set directly.
 */
package com.syromex.bigdl.core.model;

public class Selected {
    protected boolean isSelected;

    public boolean isSelected() {
        return isSelected;
    }
}
