/*
 * Lists the four bottom navigation destinations that SelectBottomNavPositionEvent can target.
 */
package com.syromex.bigdl.extra.events;

public enum NavPosition {
    DEALS, WHEEL, EPOINTS, SETTINGS
}
