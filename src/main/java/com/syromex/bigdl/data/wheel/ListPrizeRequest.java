/*
 * Lists the member's prizes with a GET to members/me/prizes. The no-argument constructor sends no
 * parameters; the second constructor adds a correlationId parameter.
 */
package com.syromex.bigdl.data.wheel;

import com.syromex.bigdl.core.model.PrizeList;
import com.syromex.bigdl.core.model.RestParam;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;

import java.util.ArrayList;
import java.util.List;

abstract class ListPrizeRequest extends BaseAuthenticatedRequest<PrizeList> {

    public ListPrizeRequest() {
        super("members/me/prizes", null, Method.GET, PrizeList.class);
    }

    public ListPrizeRequest(final String correlationId) {
        super("members/me/prizes", makeParams(correlationId), Method.GET, PrizeList.class);
    }

    private static List<RestParam> makeParams(final String correlationId) {
        List<RestParam> params = new ArrayList<>();
        params.add(new RestParam("correlationId", correlationId));
        return params;
    }

    /**
     * Both constructors share this fixed tag, messages.
     */
    @Override
    public String getTag() {
        return "messages";
    }
}
