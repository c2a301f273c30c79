/*
 * Requests the coupon-type deals list without member authentication. The query is built from a
 * fixed type filter and sort order, the device id, the local UTC offset, an optional location with
 * the default distance, and the version-2 marker. The constructor fills params and builds the GET
 * request from them. start queues the request and logs the same params. Volley then passes either
 * the parsed results to success or a message to error, both implemented by a subclass in this
 * package.
 */
package com.syromex.bigdl.data.deal;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.Constants;
import com.syromex.bigdl.core.Logger;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.core.model.DealsList;
import com.syromex.bigdl.core.model.GenericServerError;
import com.syromex.bigdl.core.model.RestParam;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.net.GsonRequest;
import com.syromex.bigdl.core.net.RequestParam;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.utils.map.MapUtils;
import com.syromex.bigdl.core.utils.security.DeviceId;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import timber.log.Timber;

public abstract class AnonCouponsListRequest {

    private final GsonRequest<DealsList> request;
    /**
     * Kept as a field because start reuses it for the log entry after the URL has been built from
     * it.
     */
    ArrayList<RestParam> params = new ArrayList<>();

    public AnonCouponsListRequest(LatLng location) {

        params.add(new RestParam("filters", "s_type:coupon"));
        params.add(new RestParam("deviceId", DeviceId.DEVICE_ID));
        params.add(new RestParam("order", "asc"));

        TimeZone defaultTZ = TimeZone.getDefault();

        // This is the offset in milliseconds at the current time.
        int diff = defaultTZ.getOffset(System.currentTimeMillis());

        // Whole hours only, since integer division truncates: an offset of 7200000 ms gives 2,
        // -18000000 gives -5, and 19800000 gives 5.
        int hours = diff / 1000 / 3600;

        String TZ = "GMT";
        // Negative values already carry their minus sign, so only zero or positive hours get a
        // "+", giving "GMT+2", "GMT-5" or "GMT+0".
        if (hours >= 0) {
            TZ += "+" + String.valueOf(hours);
        } else {
            TZ += String.valueOf(hours);
        }
        params.add(new RestParam("tz", TZ));

        // Without a location the distance parameter is left out too, so the query is not limited
        // by place.
        if (location != null) {
            params.add(new RestParam("location", MapUtils.locationToString(location)));
            params.add(RequestParam.PARAM_DEFAULT_DISTANCE);
        }
        params.add(Constants.VERSION_2_PARAM);

        request = buildRequest();
    }


    private GsonRequest<DealsList> buildRequest(){

        return new GsonRequest<>(Request.Method.GET,
                Tools.ConstructUrlWithParams(BaseApp_.getInstance().getString(R.string.server), "deals", params),
                DealsList.class,
                new Response.Listener<DealsList>() {
                    @Override
                    public void onResponse(DealsList response) {
                        success(response.results);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A null networkResponse means no HTTP response arrived, so there is no
                        // body to read.
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null && networkResponse.data != null) {
                            GenericServerError serverError = null;
                            try {
                                // The body is decoded with the platform default charset;
                                // JsonParseException also covers malformed JSON, which leaves
                                // serverError null.
                                serverError = new Gson().fromJson(new String(networkResponse.data), GenericServerError.class);
                            } catch (JsonParseException e) {
                                Timber.w(e, "Error body is not JSON");
                            }
                            // A body that yields no server error object ends in the same "Unknown
                            // error" text as a missing response.
                            if (serverError != null) {
                                error(serverError.message);
                            } else {
                                error("Unknown error");
                            }
                        } else {
                            error("Unknown error");
                        }
                    }
                });
    }

    abstract void success(List<Deal> deals);

    abstract void error(String errorMessage);


    private String getTag() {
        return "DealsListRequestTag";
    }

    public void start() {
        Timber.w(request.getUrl());
        // This tag matches the one in CouponDealsListRequest, so both kinds of deal-list request
        // can be cancelled together by tag.
        request.setTag(getTag());
        BDVolley.getRequestQueue().add(request);
        BaseApp_.getInstance().logEventAction(Logger.getLogEntry(RestParam.getAsJson(params), "/deals", "GET"), false);
    }
}
