/*
 * Looks up a deal's branch locations near a point, within a distance and up to a limit. The
 * constructor builds the Volley request, and start either enqueues it or, if no request could be
 * built, reports failure at once. Subclasses must implement success and failure, and both the
 * response and the error listener call into them.
 */
package com.syromex.bigdl.old.requests;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.LocationList;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.net.GsonRequest;
import com.syromex.bigdl.core.utils.map.MapUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import timber.log.Timber;

public abstract class BranchLocationsRequest {
    private final String id;
    private final LatLng location;

    private GsonRequest<LocationList> req;
    private final int distance;
    private final int limit;

    public BranchLocationsRequest(String dealId, LatLng location, int distance, int limit) {
        this.id = dealId;
        this.location = location;
        this.distance = distance;
        this.limit = limit;
        try {
            // This call happens inside the constructor, so a subclass that overrides buildRequest
            // runs before its own fields are set.
            req = buildRequest();
        } catch (UnsupportedEncodingException e) {
            Timber.e("Location request building problem");
        }
        if (req != null) req.setTag("request_closest_store");
    }

    public void start() {
        // req stays null when the location is null or the deal id could not be encoded, and the
        // caller learns of this only through failure().
        if (req == null) {
            failure();
        } else {
            RequestQueue queue = BDVolley.getRequestQueue();
            queue.add(req);
        }
    }

    protected GsonRequest<LocationList> buildRequest() throws UnsupportedEncodingException {
        return location == null
                ? null
                : new GsonRequest<LocationList>(
                Request.Method.GET,
                BaseApp_.getInstance().getString(R.string.server) + "deals/" + URLEncoder.encode(id, "utf-8") + "/locations?location=" + MapUtils.locationToString(location) + "&distance=" + distance + "&limit=" + limit,
                LocationList.class,
                new Response.Listener<LocationList>() {
                    @Override
                    public void onResponse(LocationList locationList) {
                        success(locationList);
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

    public abstract void failure();

    public abstract void success(LocationList locationList);
}
