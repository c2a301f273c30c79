/*
 * Runs one REST call against the configured server with a Bearer access token, and on an
 * authorization error refreshes the token once and sends the request again. The constructor fixes
 * the URL, adding the last known location if the caller gave none, and wraps the listeners. start
 * resets the refresh flag and calls request, which builds a GsonRequest through buildRequest and
 * adds it to the shared BDVolley queue. Subclasses change the request through getBody, getHeaders,
 * getParams and getTag, and receive results in success and failure unless they pass their own
 * listeners.
 */
package com.syromex.bigdl.core.net;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.RestParam;
import com.syromex.bigdl.core.net.auth.TokenHelper;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.utils.map.MapUtils;
import com.syromex.bigdl.data.location.LocationData;
import com.syromex.bigdl.data.member.MemberData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class BaseAuthenticatedRequest<T> {
    public interface Method extends com.android.volley.Request.Method {}

    public static final int HTTP_UNAUTHORIZED = 401;
    /**
     * Message text that Volley can report for a 401 response in place of a status code;
     * handleVolleyError treats it the same as a 401.
     */
    public static final String VOLLEY_UNAUTHORIZED_MSG =
            "java.io.IOException: No authentication challenges found";
    public static final int NO_RETRY = 0;

    private final Response.ErrorListener responseErrorListener;
    private final Response.Listener<T> responseListener;
    private final Class<T> classT;
    private final String url;
    private final int method;
    private TokenHelper.TokensSnapshot tokensSnapshot;
    private RetryPolicy retryPolicy;
    private final RequestQueue queue;
    /**
     * Set on the first refresh and cleared only by start, so each start allows at most one refresh
     * and retry.
     */
    private boolean tokenRefreshAttempted;

    protected BaseAuthenticatedRequest(
            @NonNull final String partial_url,
            @Nullable final Collection<RestParam> parameters,
            final int method,
            @NonNull final Class<T> classT) {
        this(partial_url, parameters, method, classT, null, null);
    }

    protected BaseAuthenticatedRequest(
            @NonNull final String partial_url,
            @Nullable final Collection<RestParam> parameters,
            final int method,
            @NonNull final Class<T> classT,
            @NonNull final Response.Listener<T> responseListener,
            @NonNull final Response.ErrorListener responseErrorListener) {

        // A leading slash is removed, so /deals becomes deals before it is appended to the server
        // string in buildRequest.
        String tmpUrl = partial_url;

        if (tmpUrl.startsWith("/")) {
            tmpUrl = tmpUrl.substring(1);
        }

        // Gets the queue now, so the constructor throws IllegalStateException if BDVolley.init has
        // not run.
        this.queue = BDVolley.getRequestQueue();
        this.url = Tools.ConstructUrlWithParams(tmpUrl, null, addLocationIfRequired(parameters));
        this.method = method;
        this.classT = classT;

        // With no caller listener, a null response goes to failure unless T is String, and
        // anything else goes to success.
        this.responseListener = responseListener == null ? new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                // a null result is only acceptable for String requests
                if (response == null && !classT.equals(String.class)) {
                    failure();
                } else {
                    success(response);
                }
            }
        } : responseListener;
        // Always wrapped, so token handling runs first; errors it does not take go to the caller's
        // error listener, or to failure when there is none.
        this.responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!handleVolleyError(error)) {
                    if (responseErrorListener != null) {
                        responseErrorListener.onErrorResponse(error);
                    } else {
                        failure();
                    }
                }
            }
        };
    }

    @Nullable
    private Collection<RestParam> addLocationIfRequired(@Nullable Collection<RestParam> parameters) {
        boolean skipAddLocation = false;

        if (parameters != null) {
            for (final RestParam param : parameters) {
                //check if the location is already added as param
                if (RequestParam.PARAM_LOCATION.equals(param.key)) {
                    skipAddLocation = true;
                    break;
                }
            }
        }

        //if location param is not passed, but the location is available, add it
        if (!skipAddLocation) {
            final LatLng location = LocationData.getInstance().getLastKnownLocation();

            if (location != null) {
                if (parameters == null) {
                    parameters = new ArrayList<>();
                }
                parameters.add(new RestParam(RequestParam.PARAM_LOCATION,
                        MapUtils.locationToString(location)));
            }
        }

        return parameters;
    }

    /**
     * Builds a new request each time, so a retry after a refresh reads the token again when its
     * headers are built.
     */
    protected GsonRequest<T> buildRequest(Class<T> classT) throws ClassNotFoundException {
        return new GsonRequest<T>(
                method,
                BaseApp_.getInstance().getString(R.string.server) + url,
                classT,
                responseListener,
                responseErrorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                // Snapshot taken while the headers are built, so refreshToken later passes the
                // tokens this request was actually sent with.
                tokensSnapshot = new TokenHelper.TokensSnapshot();
                headers.put("Authentication", "Bearer " + tokensSnapshot.accessToken);
                // Added last, so entries from this class's getHeaders or a subclass override
                // replace the version, user agent and Authentication entries set before them.
                headers.putAll(BaseAuthenticatedRequest.this.getHeaders());
                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                byte[] thisBody = BaseAuthenticatedRequest.this.getBody();
                // An empty body from this class means no custom body, so the body Volley builds
                // from getParams is sent instead.
                return thisBody.length == 0 ? super.getBody() : thisBody;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return BaseAuthenticatedRequest.this.getParams();
            }
        };
    }

    public byte[] getBody() throws AuthFailureError {
        return new byte[0];
    }

    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.putAll(GsonRequest.buildUserAgent());
        return headers;
    }

    public BaseAuthenticatedRequest<T> setRetryPolicy(@Nullable final RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    /**
     * Takes the error only when no refresh has been tried since start, a user is logged in, and
     * the error has status 401 or the message above. For example, a first 401 starts a refresh and
     * returns true; if the retried request also gets 401, the flag is already set, so this returns
     * false and the error reaches the caller.
     */
    protected boolean handleVolleyError(final VolleyError error) {
        final boolean handleError;

        if (tokenRefreshAttempted ||
                !MemberData.getInstance().isUserLogged() ||
                error == null ||
                ((error.networkResponse == null ||
                        error.networkResponse.statusCode != HTTP_UNAUTHORIZED) &&
                                (error.getMessage() == null ||
                                        !error.getMessage().equals(VOLLEY_UNAUTHORIZED_MSG)))) {
            handleError = false;
        } else {
            handleError = true;
            tokenRefreshAttempted = true;
            refreshToken(error);
        }

        return handleError;
    }

    protected Map<String, String> getParams() {
        return null;
    }

    /**
     * On success the whole request is sent again. On failure the original error goes to the
     * wrapped listener, where handleVolleyError now returns false because the flag is set, so it
     * reaches the caller's error listener or failure.
     */
    protected void refreshToken(final VolleyError originalErrror) {
        new TokenHelper()
                .refreshTheRefreshToken()
                .withTokensSnapshot(tokensSnapshot)
                .setTokenResultListener(new TokenHelper.OnTokenResultListener() {
                    @Override
                    public void onTokenSuccess() {
                        request();
                    }

                    @Override
                    public void onTokenFailure(@Nullable final Integer errorCode,
                                               @Nullable final String msg) {
                        responseErrorListener.onErrorResponse(originalErrror);
                    }
                })
                .start();
    }

    protected void request() {
        final GsonRequest<T> request;

        try {
            request = buildRequest(classT);
        } catch (final ClassNotFoundException e) {
            e.printStackTrace();
            // The error goes through the wrapped listener, so a subclass without an error listener
            // gets failure.
            responseErrorListener.onErrorResponse(new VolleyError(e));
            return;
        }

        if (retryPolicy != null) {
            request.setRetryPolicy(retryPolicy);
        }

        // The default tag is RequestTag; override getTag to let BDVolley cancel this request on
        // its own.
        request.setTag(getTag());
        queue.add(request);
    }

    public String getTag() {
        return "RequestTag";
    }

    protected void success(final T response) {
    }

    protected void failure() {
    }

    public void start() {
        tokenRefreshAttempted = false;
        this.request();
    }


    public interface OnRequestCallback<T> {

        void success(T response);

        void failure();
    }
}
