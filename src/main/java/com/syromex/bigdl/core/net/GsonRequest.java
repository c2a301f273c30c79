/*
 * A Volley request that decodes the response body and either returns the text as is or parses it
 * as JSON with Gson into the requested class. It logs each request, response body and error body,
 * and sends the app version and a user-agent header. Its static header builders are also used by
 * BaseAuthenticatedRequest and MultipartEntityRequest, so all three send the same user agent.
 */
package com.syromex.bigdl.core.net;

import android.os.Build;
import android.support.annotation.NonNull;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

public class GsonRequest<T> extends Request<T> {

    /**
     * Shared listener for callers that need an error listener but do nothing with errors.
     */
    public static final Response.ErrorListener IGNORE_ERRORS = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
        }
    };

    private final int method;
    private final String url;
    private final Gson gson;
    private final Class<T> mClazz;
    private final Response.Listener<T> mListener;

    /**
     * Not read by any code shown here; the logging calls run whatever its value.
     */
    private static final boolean LOG = true;

    public GsonRequest(int method, @NonNull String url, @NonNull Class<T> clazz, @NonNull Response.Listener<T> listener, @NonNull Response.ErrorListener errorListener) {
        this(method, url, clazz, listener, errorListener,
                new Gson());
    }

    public GsonRequest(int method, @NonNull String url, @NonNull Class<T> clazz, @NonNull Response.Listener<T> listener, @NonNull Response.ErrorListener errorListener, @NonNull Gson gson) {
        super(method, url, errorListener);
        this.url = url;
        this.method = method;
        this.mClazz = clazz;
        this.mListener = listener;
        this.gson = gson;
        Timber.w("Request: [" + method + "/" + url + "]");
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> result;

        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Timber.w("Response: [" + method + "/" + url + "] " + json);
            // If the text itself is an instance of the class, which is true for String or a
            // supertype such as Object, it is returned unparsed; otherwise Gson parses it into the
            // class.
            result = mClazz.isInstance(json)
                    ? Response.success(mClazz.cast(json), HttpHeaderParser.parseCacheHeaders(response))
                    : Response.success(gson.fromJson(json, mClazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            try {
                Timber.e("Parse error: " + new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers)));
                e.printStackTrace();
            } catch (UnsupportedEncodingException encodingException) {
                encodingException.printStackTrace();
            }
            result = Response.error(new ParseError(response));
        }
        return result;
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        if (volleyError != null && volleyError.networkResponse != null &&
                volleyError.networkResponse.data != null) {
            // Decoded with the platform default charset, not the charset from the response
            // headers; this is only for logging.
            String errorStr = new String(volleyError.networkResponse.data);
            Timber.e("[RESPONSE] " + errorStr);
        }

        if (volleyError.getClass().equals(TimeoutError.class)) {
            Timber.e("Timeout error");
        }

        // Returned unchanged, so listeners get the same error object.
        return volleyError;
    }

    @Override
    protected void deliverResponse(T response) {
        this.mListener.onResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        headers.putAll(buildVersionHeader());
        headers.putAll(buildUserAgent());
        return headers;
    }

    public static Map<String, String> buildVersionHeader() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-BDL-application-version", "3.1.18");
        return headers;
    }

    public static Map<String, String> buildUserAgent() {
        Map<String, String> headers = new HashMap<>();
        // Locale.UK fixes the number formatting. The result reads BigDL/3.1.18 (169) (device;
        // model; Android release), filled from the Build fields.
        String userAgent = String.format(
                Locale.UK,
                "%s/%s (%d) (%s; %s; Android %s)",
                "BigDL",
                "3.1.18",
                169,
                Build.DEVICE,
                Build.MODEL,
                Build.VERSION.RELEASE);

        headers.put("User-agent", userAgent);
        return headers;
    }
}
