/*
 * Callbacks the background player uses to report finished repeats or a failed reload.
 */
package com.brabera.rad.impl;

interface MessageSenderListener {
    // Status codes
    public static final int WRITE_ERROR = -1;

    /**
     * Receives WRITE_ERROR when reloading the track's static data fails.
     */
    void onSendError(int errorCode);

    /**
     * Called after the maximum number of play attempts, unless playback was stopped first.
     */
    void onSendComplete();
}
