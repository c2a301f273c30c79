/*
 * Sends one GET for a chain's details by id to the configured server. The reply is parsed into
 * ChainDetail, and either it or the error goes to the caller's listeners.
 */
package com.syromex.bigdl.data.member;

import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.ChainDetail;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.net.GsonRequest;
import com.syromex.bigdl.core.utils.Tools;

public class ChainDetailRequest {

    private String chainId;

    private final Response.ErrorListener onError;
    private final Response.Listener<ChainDetail> onResponse;


    public ChainDetailRequest(@NonNull String chainId, @NonNull Response.Listener<ChainDetail> onResponse,
                              @NonNull Response.ErrorListener onError) {


        this.chainId = chainId;

        this.onResponse = onResponse;

        this.onError = onError;

    }

    /**
     * Each call queues a new request. The action is logged as soon as the request is queued, not
     * when a reply arrives. The log uses a leading-slash path, while the URL is the server string
     * plus chains/ and the id.
     */
    public void start() {

        RequestQueue queue = BDVolley.getRequestQueue();

        GsonRequest<ChainDetail> req = new GsonRequest<>(
                Request.Method.GET,
                BaseApp_.getInstance().getString(R.string.server) + "chains/" + chainId,
                ChainDetail.class, onResponse, onError);

        // Set tag for the request
        req.setTag("RequestTag");

        // Adding request to volley request queue
        queue.add(req);

        // report the action
        BaseApp_.getInstance().logEventAction(Tools.getLogEntry("/chains/" + chainId, "GET"), false);

    }

}
