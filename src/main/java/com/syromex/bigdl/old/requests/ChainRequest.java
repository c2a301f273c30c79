/*
 * Fetches a single chain by id. The request is built in the constructor, start queues it, and its
 * listeners call the success and failure hooks, which do nothing unless overridden.
 */
package com.syromex.bigdl.old.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.Chain;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.net.GsonRequest;

public class ChainRequest {
    private final GsonRequest<Chain> req;

    public ChainRequest(String id) {
        req = buildRequest(id);
    }

    public void start() {
        BDVolley.getRequestQueue().add(req);
    }

    private GsonRequest<Chain> buildRequest(String id) {
        // The chain id is added to this base as a path segment without encoding.
        String url = BaseApp_.getInstance().getString(R.string.server) + "chains";
        return new GsonRequest<>(
                Request.Method.GET,
                url + "/" + id,
                Chain.class,
                new Response.Listener<Chain>() {
                    @Override
                    public void onResponse(Chain response) {
                        success(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        failure();
                    }
                }
        );
    }

    public void success(Chain chain) {};
    public void failure() {};
}
