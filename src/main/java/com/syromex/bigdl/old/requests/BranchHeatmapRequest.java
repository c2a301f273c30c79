/*
 * Fires a GET for a deal's branch heatmap the moment it is constructed, then forwards the result
 * to the success or failure hook. Both hooks do nothing here, so callers override them, usually in
 * an anonymous subclass. This works because Volley delivers the response only after the request
 * has been queued and the constructor has returned.
 */
package com.syromex.bigdl.old.requests;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.model.BranchHeatmapList;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.net.GsonRequest;

public class BranchHeatmapRequest {
    public BranchHeatmapRequest(BaseApp app, String dealId) {

        RequestQueue queue = BDVolley.getRequestQueue();
        GsonRequest<BranchHeatmapList> req = new GsonRequest<BranchHeatmapList>(
                Request.Method.GET,
                app.getString(R.string.server) + "deals/" + dealId + "/branch-heatmap",
                BranchHeatmapList.class,
                new Response.Listener<BranchHeatmapList>() {
                    @Override
                    public void onResponse(BranchHeatmapList response) {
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
        // The fixed tag groups this request with the others that use "RequestTag" in the shared
        // queue.
        req.setTag("RequestTag");
        queue.add(req);
    }

    public void success(BranchHeatmapList heatmapResults) {
    }

    public void failure() {
    }
}
