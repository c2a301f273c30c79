/*
 * Sends a GET to the server's deals/facets/template endpoint and hands the parsed FacetsTemplate
 * to success, or the Volley error to failure. Both callbacks do nothing by default, so callers
 * subclass anonymously and override the ones they need, then call start() to queue and log the
 * request.
 */
package com.syromex.bigdl.data.filter;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.FacetsTemplate;
import com.syromex.bigdl.core.model.RestParam;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.net.GsonRequest;
import com.syromex.bigdl.core.utils.Tools;

import java.util.ArrayList;

class FacetsTemplateRequest {

    /**
     * This matches FacetsRequest's tag, so both request kinds are grouped under one tag on the
     * queue.
     */
    public static String getTag() {
        return "request_filters";
    }

    private final ArrayList<RestParam> params;
    private final GsonRequest<FacetsTemplate> req;

    /**
     * Params may be null, as both helpers pass; the same value is used for the URL and for the log
     * entry.
     */
    public FacetsTemplateRequest(ArrayList<RestParam> params) {
        this.params = params;
        this.req = buildRequest();
    }

    protected GsonRequest<FacetsTemplate> buildRequest() {
        return new GsonRequest<>(Request.Method.GET,
                Tools.ConstructUrlWithParams(BaseApp_.getInstance().getString(R.string.server), "deals/facets/template",
                        params), FacetsTemplate.class,
                new Response.Listener<FacetsTemplate>() {
                    @Override
                    public void onResponse(FacetsTemplate response) {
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
        // Queuing comes before logging. The log uses the params given to the constructor.
        BDVolley.getRequestQueue().add(req);
        BaseApp_.getInstance()
                .logEventAction(Tools.getLogEntry(RestParam.getAsJson(params), "/deals/facets/template", "GET"), false);
    }

    /**
     * The default does nothing, so a subclass that skips this override silently discards the
     * template.
     */
    public void success(final FacetsTemplate results) {
    }

    public void failure(VolleyError error) {
    }

}
