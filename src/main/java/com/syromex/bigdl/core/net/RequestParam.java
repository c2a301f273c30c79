/*
 * Shared names for query parameters and a few preset values, used when building REST calls.
 * BaseAuthenticatedRequest looks for PARAM_LOCATION to decide whether to add the device location
 * itself.
 */
package com.syromex.bigdl.core.net;

import com.syromex.bigdl.core.model.RestParam;

public class RequestParam {

    public static final String PARAM_ORDER = "order";
    public static final String PARAM_ORDER_ASC = "asc";
    public static final String PARAM_ORDER_DESC = "desc";
    public static final String PARAM_SORT = "sort";
    public static final String PARAM_BY_VALID_TO = "validTo";
    public static final String PARAM_BY_VALID_FROM = "validFrom";
    public static final String PARAM_BY_PUBLICATION_DATE = "publicationDate";
    /**
     * Same text as PARAM_DISTANCE; one is meant as a sort value and the other as a parameter key,
     * but the server gets the same word for both.
     */
    public static final String PARAM_BY_DISTANCE = "distance";
    public static final String PARAM_KEYWORD = "keyword";
    public static final String PARAM_FILTERS = "filters";
    public static final String PARAM_LIMIT = "limit";
    public static final String PARAM_OFFSET = "offset";
    public static final String PARAM_DISTANCE = "distance";

    /**
     * A single shared object with a 25 value under the distance key; every caller that adds it
     * gets this same instance.
     */
    public static final RestParam PARAM_DEFAULT_DISTANCE = new RestParam(PARAM_DISTANCE, "25");

    public static final String PARAM_LOCATION_NAME = "location-name";
    /**
     * When a request's parameters already use this key, the automatic location is not added.
     */
    public static final String PARAM_LOCATION = "location";

    public static final String PARAM_DEVICE_ID = "deviceId";
    public static final String PARAM_CORRELATION_ID = "correlationId";
}
