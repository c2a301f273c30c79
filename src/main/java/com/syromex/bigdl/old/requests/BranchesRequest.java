/*
 * Fetches all branches of one chain near a location string and hands them to success as a List.
 * The request is built and tagged in the constructor, and each call to start queues it. The
 * success and failure hooks are empty by default and meant to be overridden. addStats builds a
 * separate analytics entry for the same path.
 */
package com.syromex.bigdl.old.requests;

import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.BranchLocation;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.net.GsonRequest;
import com.syromex.bigdl.core.utils.Tools;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BranchesRequest {

    private final GsonRequest<BranchLocation[]> req;

    public BranchesRequest(@NonNull String chainID, @NonNull String location) {
        req = buildRequest(chainID, location);
        req.setTag("RequestTag");
    }

    public void start() {
        BDVolley.getRequestQueue().add(req);
    }

    /**
     * The location text is put into the query string as given, without URL-encoding.
     */
    protected GsonRequest<BranchLocation[]> buildRequest(@NonNull String chainId, @NonNull String location) {
        return new GsonRequest<BranchLocation[]>(
                Request.Method.GET,
                BaseApp_.getInstance().getString(R.string.server) + "chains/" + chainId + "/branches?location=" + location,
                BranchLocation[].class,
                new Response.Listener<BranchLocation[]>() {
                    @Override
                    public void onResponse(BranchLocation[] branchLocations) {
                        // Arrays.asList wraps the parsed array in a fixed-size list, so the list
                        // cannot grow or shrink.
                        success(Arrays.asList(branchLocations));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        failure();
                    }

                }
        );
    }

    /**
     * Logs the chain's branches path with the given location and a fixed distance of "25". A
     * JSONException while building the parameters is only printed, and the entry is logged anyway.
     */
    protected void addStats(String chainId, String location){
        JSONObject params = new JSONObject();

        try {
            params.put("distance", "25");
            params.put("location" , location);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        BaseApp_.getInstance().logEventAction(Tools.getLogEntry(params,"/chains/" + chainId + "/branches", "GET"), false);
    }

    public void success(List<BranchLocation> branches) {
    }

    public void failure() {
    }
}
