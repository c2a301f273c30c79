package com.syromex.bigdl.core;

import com.syromex.bigdl.core.model.RestParam;

/**
 * Query parameters shared by several requests. RestParam is immutable, so one instance can be
 * added to any number of parameter lists.
 */
public final class Constants {

    /**
     * Asks the deal endpoints for the second version of their response.
     */
    public static final RestParam VERSION_2_PARAM = new RestParam("version", "2");

    /**
     * Names this app as the client, so the server returns the prizes of this app's wheel. The
     * winners requests send the same pair literally.
     */
    public static final RestParam BDL_CLIENT_PARAM = new RestParam("client", "bdl");

    private Constants() {
    }
}
