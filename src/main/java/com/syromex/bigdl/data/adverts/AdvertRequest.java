/*
 * Builds a GET request for the server's adverts endpoint, parses the reply into an AdvertList and
 * adds the request to the shared Volley queue; the listener passed in receives the parsed list.
 */
package com.syromex.bigdl.data.adverts;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.net.GsonRequest;

class AdvertRequest {
    private final Response.Listener<AdvertList> responseListener;

    public AdvertRequest(Response.Listener<AdvertList> responseListener) {
        this.responseListener = responseListener;
    }

    public void start() {
        GsonRequest<AdvertList> req = buildRequest();
        // The tag lets requests in the queue be matched, for example by cancelAll with the same
        // tag.
        req.setTag("RequestTag");
        BDVolley.getRequestQueue().add(req);
    }

    private GsonRequest<AdvertList> buildRequest() {
        // The base address comes from the server string resource, with "adverts" appended.
        String url = BaseApp_.getInstance().getString(R.string.server) + "adverts";

        // Errors go to an empty listener, so the response listener is called only on success.
        return new GsonRequest<AdvertList>(Request.Method.GET, url, AdvertList.class, responseListener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
    }
}
