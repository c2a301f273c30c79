/*
 * Callbacks for one receive: a decoded acknowledgement string, or an error code.
 */
package com.brabera.rad.impl;

interface AckReceiverListener {
    static final int READ_ERROR = -1;

    void onAckReceived(String ackData);
    void onReceiveError(int errCode);
}
