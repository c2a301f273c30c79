/*
 * Fetches a list of branches from the server with one GET, parses the JSON reply into a list and
 * hands it to subclass callbacks. The request is built once in the constructor, and nothing is
 * sent until start() adds it to the shared Volley queue. The response listener passes the parsed
 * results to success, and the error listener calls failure.
 */
package com.syromex.bigdl.old.requests;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.TodaysBranch;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.net.GsonRequest;

import java.util.List;

public abstract class TodaysBranchesRequest {

    /**
     * Built once per instance, so each call to start() queues this same request object again.
     */
    private final GsonRequest<TodaysBranchList> req;

    public TodaysBranchesRequest() {
        req = this.buildRequest();
        // The tag lets callers cancel queued requests by tag through the queue.
        req.setTag("RequestTag");
    }

    public void start() {
        RequestQueue queue = BDVolley.getRequestQueue();
        queue.add(req);
    }

    private GsonRequest<TodaysBranchList> buildRequest() {
        String server = BaseApp_.getInstance().getString(R.string.server);
        // The path is appended straight to the server string, so any separator has to come from
        // that string. The query asks for at most 99 branches.
        return new GsonRequest<>(
                Request.Method.GET,
                server + "branches?with-deals=false&limit=99",
                TodaysBranchList.class,
                new Response.Listener<TodaysBranchList>() {
                    @Override
                    public void onResponse(TodaysBranchList response) {
                        // results is null if the JSON has no "results" field, so success may
                        // receive null.
                        TodaysBranchesRequest.this.success(response.results);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        TodaysBranchesRequest.this.failure();
                    }
                });
    }

    /**
     * Does nothing by default; subclasses override it to react to network or parse errors.
     */
    public void failure() { }

    public abstract void success(List<TodaysBranch> branches);

    /**
     * Mirrors the top-level JSON object, whose "results" array Gson maps onto the list.
     */
    private static class TodaysBranchList {
        public List<TodaysBranch> results;
    }
}
