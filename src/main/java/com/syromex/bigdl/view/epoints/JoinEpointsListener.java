package com.syromex.bigdl.view.epoints;

/**
 * Notifies the user's decision about their epoints account.
 */
public interface JoinEpointsListener {
    /**
     * Kind of epoints account in the user's profile.
     */
    enum EpointsAccount {
        /**
         * The three kinds reported to onJoinEpoints. A switch over them should handle all three.
         */
        NEW,
        EXIST,
        EMPTY;
    }

    /**
     * Invoked once it is known what kind of epoints account is linked to the user's profile.
     * @param receiptChainAccount the kind of epoints account
     */
    void onJoinEpoints(EpointsAccount receiptChainAccount);
}
