/*
 * Asks the configured directions server for a walking route between two points and returns the raw
 * JSON text through the overridable success, or calls failure on any Volley error. The constructor
 * sends the request right away through the shared BDVolley queue. Callers therefore override
 * success and failure in a subclass, as the constructor gives no way to pass a listener.
 */
package com.syromex.bigdl.core.net;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;

import java.io.UnsupportedEncodingException;

import timber.log.Timber;

public class GoogleDirectionsRequest {

    private final LatLng org;
    private final LatLng dst;

    public GoogleDirectionsRequest(LatLng org, LatLng dst) {
        this.org = org;
        this.dst = dst;
        this.getDirections();
    }

    private void getDirections() {
        // With either point null nothing is sent, and neither success nor failure is ever called.
        if ((this.org != null) && (this.dst != null)) {
            // Coordinates are written with Java's default double formatting, origin first, as
            // latitude,longitude pairs.
            String url = BaseApp_.getInstance().getString(R.string.directions_server) + "maps/api/directions/json?origin=" + this.org.latitude + "," + this.org.longitude + "&destination=" + this.dst.latitude + "," + this.dst.longitude + "&sensor=false&mode=walking";
            DirRequest req = new DirRequest(url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    success(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    failure();
                }
            });
            BDVolley.getRequestQueue().add(req);
            Timber.e(url);
        }
    }

    public void success(String response) {

    }

    public void failure() {

    }

    /**
     * Plain-string GET request, so the directions JSON is returned as text and never parsed into
     * objects.
     */
    public class DirRequest extends Request<String> {

        private final Response.Listener<String> mListener;

        public DirRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(Method.GET, url, errorListener);
            mListener = listener;
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            Response<String> result;

            try {
                // The body is decoded with the charset from the response headers; an unsupported
                // charset becomes a ParseError, which goes to the error listener and so to
                // failure.
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                result = Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                result = Response.error(new ParseError(response));
            }
            return result;
        }

        @Override
        protected void deliverResponse(String response) {
            this.mListener.onResponse(response);
        }
    }
}
