/*
 * Volley POST to the server's oauth/token endpoint that sends form-encoded grant parameters chosen
 * by the TokenHelper mode. It authenticates the client with an HTTP Basic header. The JSON reply
 * is parsed with Gson into a Token and passed to the success listener; parse failures go to the
 * error listener as ParseError.
 */
package com.syromex.bigdl.core.net.auth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.Token;
import com.syromex.bigdl.core.net.GsonRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

final class TokenRequest extends Request<Token> {

    final Response.Listener<Token> mListener;
    final int mode;
    final TokenHelper.TokensSnapshot tokensSnapshot;
    final String login;
    final String password;
    final String facebook_token;
    private String referralCode;


    TokenRequest(int mode, @NonNull TokenHelper.TokensSnapshot tokensSnapshot, @NonNull Response.Listener<Token> listener, @NonNull Response.ErrorListener errorListener, @Nullable String login, @Nullable String password, @Nullable String referralCode, @Nullable String facebook_token) {
        // The URL is the server string resource with oauth/token appended.
        super(Method.POST, BaseApp_.getInstance().getString(R.string.server) + "oauth/token", errorListener);
        mListener = listener;
        this.mode = mode;
        this.tokensSnapshot = tokensSnapshot;
        this.login = login;
        this.password = password;
        this.referralCode = referralCode;
        this.facebook_token = facebook_token;
    }

    /**
     * Leaves referralCode null, so getHeaders adds no X-Referral-Code header.
     */
    TokenRequest(int mode, @NonNull TokenHelper.TokensSnapshot tokensSnapshot, @NonNull Response.Listener<Token> listener, @NonNull Response.ErrorListener errorListener, @Nullable String login, @Nullable String password, @Nullable String facebook_token) {
        super(Method.POST, BaseApp_.getInstance().getString(R.string.server) + "oauth/token", errorListener);
        mListener = listener;
        this.mode = mode;
        this.tokensSnapshot = tokensSnapshot;
        this.login = login;
        this.password = password;
        this.facebook_token = facebook_token;
    }

    @Override
    public Priority getPriority() {
        // HIGH lets Volley dispatch this ahead of queued NORMAL-priority requests.
        return Priority.HIGH;
    }

    @Override
    protected Response<Token> parseNetworkResponse(NetworkResponse response) {
        try {
            // Uses the charset from the Content-Type header; Volley's parseCharset falls back to
            // ISO-8859-1 when none is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // A body that Gson maps to null still counts as success, and TokenHelper's success
            // listener handles the null Token.
            return Response.success(new Gson().fromJson(json, Token.class), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // ParseError carries no networkResponse, so TokenHelper's auth error listener reports
            // FAIL_UNKNOWN for it.
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(Token response) {
        mListener.onResponse(response);
    }

    @Override
    public String getBodyContentType() {
        // Matches Volley's default getBody, which URL-encodes getParams() as UTF-8.
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    /**
     * Requires authorization.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> map = GsonRequest.buildVersionHeader();
        // Joins the client id and secret with a colon for the Basic scheme.
        String credentials = "CLIENT_ID" + ":" + "CLIENT_SECRET";
        // NO_WRAP keeps the Base64 output on one line, since a line break inside a header value
        // would break the header.
        String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        map.put("Authorization", auth);
        if (null != referralCode) {
            map.put("X-Referral-Code", referralCode);
        }
        // Added last, so any key that buildUserAgent shares with the earlier entries overwrites
        // them.
        map.putAll(GsonRequest.buildUserAgent());
        return map;
    }


    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> params = new HashMap<>();

        // A mode outside these three cases produces an empty parameter map.
        switch (mode) {
            case TokenHelper.MODE_GET_AUTH_BY_FACEBOOK:
                params.put("grant_type", "http://auth-grant.example/auth/facebook");
                params.put("access_token", facebook_token);
                break;

            case TokenHelper.MODE_GET_AUTH_BY_EMAIL:
                params.put("grant_type", "password");
                params.put("username", login);
                params.put("password", password);
                break;

            case TokenHelper.MODE_GET_REFRESH_TOKEN:
                params.put("grant_type", "refresh_token");
                // Uses the refresh token captured when startRequest ran, not a fresh read from
                // preferences.
                params.put("refresh_token", tokensSnapshot.refreshToken);
                break;
        }

        return params;
    }

}
