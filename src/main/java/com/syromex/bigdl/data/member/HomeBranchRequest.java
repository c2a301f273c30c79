/*
 * Fetches one branch by id with a plain GsonRequest rather than the authenticated base class,
 * parsing the reply as Branch. It uses the same queue-then-log flow as the chain request.
 */
package com.syromex.bigdl.data.member;

import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.Branch;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.net.GsonRequest;
import com.syromex.bigdl.core.utils.Tools;

public class HomeBranchRequest {

    @NonNull
    private final Response.ErrorListener onError;
    @NonNull
    private final Response.Listener<Branch> onResponse;
    @NonNull
    private final String branchId;


    public HomeBranchRequest(@NonNull String branchId, @NonNull Response.Listener<Branch> onResponse,
                             @NonNull Response.ErrorListener onError) {

        this.branchId = branchId;
        this.onResponse = onResponse;
        this.onError = onError;

    }

    /**
     * A new request is queued on each call and tagged with the shared tag. The logged path mirrors
     * the URL's branch/ segment with a leading slash, and logging happens before any reply.
     */
    public void start() {

        RequestQueue queue = BDVolley.getRequestQueue();
        GsonRequest<Branch> req = new GsonRequest<>(
                Request.Method.GET,
                BaseApp_.getInstance().getString(R.string.server) + "branch/" + branchId,
                Branch.class, onResponse, onError);

        // Set tag for the request
        req.setTag("RequestTag");

        // Adding request to volley request queue
        queue.add(req);

        // report the action
        BaseApp_.getInstance().logEventAction(Tools.getLogEntry("/branch/" + branchId, "GET"), false);

    }

}
