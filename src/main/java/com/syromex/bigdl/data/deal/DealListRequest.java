/*
 * Requests the deals list with the caller's parameters plus a timezone and a version parameter,
 * and passes the list's results to success. Subclasses override success and failure, which are
 * empty here. The URL is fixed when the constructor calls buildRequest, so start() only logs it,
 * tags the request and queues it, then records an analytics event with the same parameters.
 */
package com.syromex.bigdl.data.deal;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.Constants;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.core.model.DealsList;
import com.syromex.bigdl.core.model.RestParam;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.net.GsonRequest;
import com.syromex.bigdl.core.utils.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import timber.log.Timber;

public class DealListRequest {
    private final GsonRequest<DealsList> req;
    private final ArrayList<RestParam> params;

    public DealListRequest(ArrayList<RestParam> normalisedParams) {
        // A null argument gets a fresh list; otherwise the caller's own list receives the tz and
        // version entries, so reusing it for a second request adds them again.
        ArrayList<RestParam> all = normalisedParams == null ? new ArrayList<RestParam>() : normalisedParams;

        // getOffset(now) gives the offset in milliseconds in effect now, daylight saving included.
        // 3600000 / 1000 / 3600 = 1 becomes "GMT+1". Integer division drops half hours,
        // so 19800000 gives 5.
        int tz = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        tz = tz / 1000 / 3600;

        String tzFormatted = "GMT";

        // Zero takes this branch and gives "GMT+0"; a negative value already carries its minus, so
        // -5 gives "GMT-5".
        if (tz >= 0) {
            tzFormatted += "+" + String.valueOf(tz);
        } else {
            tzFormatted += String.valueOf(tz);
        }

        all.add(new RestParam("tz", tzFormatted));
        all.add(Constants.VERSION_2_PARAM);

        this.params = all;

        req = buildRequest();
    }

    private GsonRequest<DealsList> buildRequest() {
        // params must be complete here, because the URL is built once and is not rebuilt on
        // start().
        String url = Tools.ConstructUrlWithParams(BaseApp_.getInstance().getResources().getString(R.string.server), "deals", params);

        return new GsonRequest<DealsList>(Request.Method.GET, url, DealsList.class, new Response.Listener<DealsList>() {
            @Override
            public void onResponse(DealsList dealsListWrapper) {
                // Only the results list reaches success; the rest of the wrapper is dropped.
                success(dealsListWrapper.results);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                DealListRequest.this.failure();
            }
        });
    }

    public void start() {
        Timber.w(Tools.ConstructUrlWithParams(BaseApp_.getInstance().getResources().getString(R.string.server), "deals", params));
        req.setTag(getTag());
        BDVolley.getRequestQueue().add(req);

        // The event is logged after the request is queued, with the parameters serialised as JSON.
        BaseApp_.getInstance().logEventAction(Tools.getLogEntry(RestParam.getAsJson(params), "/deals", "GET") , false);

    }

    protected String getTag() {
        return "DealsListRequestTag";
    }

    public void success(List<Deal> deals) {

    }

    public void failure() {

    }
}
