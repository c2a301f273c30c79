/*
 * Sends a POST to the member's bigDealDock path for a given id, optionally with a type segment and
 * a localCauseId param. The URL and the params follow separate rules. The success and failure
 * overrides are empty, so a caller starting this request gets no result back.
 */
package com.syromex.bigdl.data.epoints;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.Request;
import com.syromex.bigdl.core.model.RestParam;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;

import java.util.ArrayList;
import java.util.List;

public class EpointsRewardRequest extends BaseAuthenticatedRequest<String> {

    public EpointsRewardRequest(@NonNull String appdockId, @Nullable String type, @Nullable String localCauseId) {
        super(buildUrl(appdockId, type, localCauseId), makeParams(type, localCauseId), Request.Method.POST, String.class);
    }

    static List<RestParam> makeParams(@Nullable String type, @Nullable String localCauseId){
        List<RestParam> params = new ArrayList<>();
        // The param needs both values. Example: type "cause" with localCauseId "7" sends
        // localCauseId=7, but a null type sends no params.
        if (type != null && localCauseId != null){
            params.add(new RestParam("localCauseId", localCauseId));
        }
        return params;
    }

    public static String buildUrl(@NonNull String appdockId, @Nullable String type, @Nullable String localCauseId) {
        StringBuilder builder = new StringBuilder();
        builder.append("members/me/bigDealDock/");
        builder.append(appdockId);
        // Either value being non-null adds the segment. Example: appdockId "a1", type "cause",
        // localCauseId null gives "members/me/bigDealDock/a1/type/cause".
        if (type != null || localCauseId != null)
            builder.append("/type/").append(type);
        return builder.toString();
    }

    /**
     * The response body is not read.
     */
    @Override
    protected void success(String response) {

    }

    @Override
    protected void failure() {

    }
}
