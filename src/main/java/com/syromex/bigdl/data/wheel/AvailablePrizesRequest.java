/*
 * Fetches the available prize categories with a GET to prize-types, always sending the client
 * parameter from Constants. The response is mapped to a PrizeCategory array, and subclasses handle
 * success and failure.
 */
package com.syromex.bigdl.data.wheel;

import com.syromex.bigdl.core.Constants;
import com.syromex.bigdl.core.model.PrizeCategory;
import com.syromex.bigdl.core.model.RestParam;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;

import java.util.ArrayList;
import java.util.List;

abstract class AvailablePrizesRequest extends BaseAuthenticatedRequest<PrizeCategory[]> {

    public AvailablePrizesRequest() {
        super("prize-types", makeParams(), Method.GET, PrizeCategory[].class);
    }

    private static List<RestParam> makeParams() {
        List<RestParam> params = new ArrayList<>();
        params.add(Constants.BDL_CLIENT_PARAM);
        return params;
    }
}
