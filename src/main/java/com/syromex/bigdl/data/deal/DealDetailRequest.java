/*
 * Fetches one deal by id with a Volley GET and, when the returned deal has no closest store, runs
 * a branch-locations lookup before reporting the deal. The constructor builds the request once,
 * and start() logs the call, tags the request and queues it. A response goes to
 * makeClosestLocationRequest, which either reports the deal at once or first fills closestStore
 * and distanceInMiles from the first branch found. success and failure are empty hooks for
 * subclasses; a Volley error on the deal call reaches failure.
 */
package com.syromex.bigdl.data.deal;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.core.model.LocationList;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.net.GsonRequest;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.old.requests.BranchLocationsRequest;

import timber.log.Timber;

public class DealDetailRequest {
    private final String id;
    private final LatLng location;
    private final GsonRequest<Deal> req;
    private final int distance;

    public DealDetailRequest(String id, LatLng location, int distance) {
        this.id = id;
        this.location = location;
        this.distance = distance;

        // Built only after id is assigned, because the URL concatenates id when the request object
        // is created.
        req = buildRequest();
    }

    private GsonRequest<Deal> buildRequest() {
        return new GsonRequest<Deal>(Request.Method.GET, BaseApp_.getInstance().getString(R.string.server) + "deals/" + id, Deal.class, new Response.Listener<Deal>() {
            @Override
            public void onResponse(Deal deal) {
                makeClosestLocationRequest(deal);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // failure() runs before the log line, so a subclass sees the error even if logging
                // is slow.
                failure();
                Timber.e("Error while loading Deal details");
            }
        });
    }

    public void start() {
        BaseApp_.getInstance().logEventAction(Tools.getLogEntry("/deals/" + id, "GET"), false);
        // Tagging with getTag() lets callers cancel pending requests through the queue's cancelAll
        // with the same tag.
        req.setTag(getTag());
        BDVolley.getRequestQueue().add(req);
    }

    private void makeClosestLocationRequest(final Deal deal) {
        if (deal.closestStore == null) {
            new BranchLocationsRequest(deal.id, location, 2000, 1) {
                @Override
                public void success(LocationList locationList) {
                    Timber.i("makeClosestLocationRequest()$success");
                    // Only the first result is used; a null list, null results or an empty list
                    // leaves closestStore null and distanceInMiles unchanged.
                    deal.closestStore = locationList != null && locationList.results != null && locationList.results.size() > 0 ? locationList.results.get(0) : null;
                    if (deal.closestStore != null) {
                        deal.distanceInMiles = deal.closestStore.distance;
                    }
                    DealDetailRequest.this.success(deal);
                }

                @Override
                public void failure() {
                    Timber.i("makeClosestLocationRequest()$failure");
                    // A failed branch lookup still reports success, so the caller receives the
                    // deal, just without a closest store.
                    DealDetailRequest.this.success(deal);
                }
            }.start();
        } else {
            success(deal);
        }
    }

    public void success(Deal deal) {

    }

    public void failure() {

    }

    public String getTag() {
        return "DealDetailRequest";
    }
}
