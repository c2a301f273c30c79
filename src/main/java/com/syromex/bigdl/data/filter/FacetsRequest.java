/*
 * Sends a GET to the server's deals/facets endpoint to fetch per-facet counts for the current
 * filters. The constructor appends the keyword and time-zone parameters to the caller's list and
 * builds the request once. start() then queues it and logs the call, and Volley's callbacks are
 * routed to the abstract success and failure methods that each caller implements.
 */
package com.syromex.bigdl.data.filter;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.Facets;
import com.syromex.bigdl.core.model.RestParam;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.net.GsonRequest;
import com.syromex.bigdl.core.utils.Tools;

import java.util.ArrayList;
import java.util.TimeZone;

abstract class FacetsRequest {

    /**
     * The same tag is used by FacetsTemplateRequest, so cancelling this tag on the queue stops
     * both kinds of request.
     */
    public static String getTag() {
        return "request_filters";
    }

    private final ArrayList<RestParam> params;
    private final GsonRequest<Facets> req;

    /**
     * The caller's list is changed in place and must be non-null, because keyword and tz are added
     * to it before it is stored.
     */
    public FacetsRequest(ArrayList<RestParam> params) {

        // The offset is read at the current time.
        final int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        // Integer division drops minutes: +5:30 (19,800,000 ms) gives 5 and "GMT+5", and -3:30
        // gives -3 and "GMT-3".
        final int hOffset = offset / 1000 / 3600;

        String gmtOffset = "GMT";
        if (hOffset >= 0)
            gmtOffset += "+" + String.valueOf(hOffset);
        else
            gmtOffset += String.valueOf(hOffset);

        //add filter keyword
        final FilterData filterData = FilterData.getInstance();
        if (!TextUtils.isEmpty(filterData.filterKeyword)) {
            RestParam filterKeyword = new RestParam("keyword", filterData.filterKeyword);
            params.add(filterKeyword);
        }

        //add timezone
        params.add(new RestParam("tz", gmtOffset));

        this.params = params;
        // The request is built after params is set, so the URL includes the keyword and tz
        // entries; later edits to the list do not change the URL.
        this.req = buildRequest();
    }

    protected GsonRequest<Facets> buildRequest() {
        return new GsonRequest<>(Request.Method.GET,
                Tools.ConstructUrlWithParams(BaseApp_.getInstance().getString(R.string.server), "deals/facets",
                        params), Facets.class,
                new Response.Listener<Facets>() {
                    @Override
                    public void onResponse(Facets response) {
                        success(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        failure(error);
                    }
                }
        );
    }

    public void start() {
        req.setTag(getTag());
        BDVolley.getRequestQueue().add(req);
        // The log entry is built from the same params as the URL.
        BaseApp_.getInstance()
                .logEventAction(Tools.getLogEntry(RestParam.getAsJson(params), "/deals/facets", "GET"), false);
    }

    public abstract void success(Facets results);

    public abstract void failure(VolleyError error);

}
