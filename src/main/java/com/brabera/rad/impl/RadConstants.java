package com.brabera.rad.impl;

public interface RadConstants {
    public static final String TAG = "RAD";
    /**
     * Returned by getVersion() and logged at debug startup.
     */
    public static final String VERSION = "1.1.20 Build 20150526";

    // enables debug logging; don't ship with this set to true
    public static final boolean DEBUG = false;
}
