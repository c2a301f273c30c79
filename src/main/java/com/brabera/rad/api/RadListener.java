package com.brabera.rad.api;

/** Listener interface for returning results of operations. */
public interface RadListener {

    /** Communication error. */
    public static final int COMM_ERROR = 100;

    /** Internal RAD error. */
    public static final int RAD_ERROR = 101;

    /**
    * Called when an operation completes successfully.
    *
    * @param rid ID of the rid contained in the beamed data, if any
    */
    void onSuccess(String rid);

    /** Called when an operation completes with an error. */
    void onError(int errorCode);
}
