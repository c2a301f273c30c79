/*
 * Fetches the fixed-prize winners as raw text and parses it into a list of Winner with Gson inside
 * the response listener. Network errors and JSON parse errors both end in failure, as a
 * VolleyError, and success always receives a non-null list. Subclasses implement the two callbacks
 * and call start() to enqueue.
 */
package com.syromex.bigdl.view.wheel.winners.requests;

import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.ParseError;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.RestParam;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.net.GsonRequest;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.view.wheel.winners.model.Winner;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

@SuppressWarnings("unused")
public abstract class WinnersRequest {
    private final GsonRequest<String> request;

    public WinnersRequest() {
        List<RestParam> params = new ArrayList<>();
        params.add(new RestParam("client", "bdl"));
        // The anonymous TypeToken subclass keeps the generic List<Winner> type, which erasure
        // would otherwise lose, so Gson can build Winner elements.
        Type listType = new TypeToken<List<Winner>>() {
        }.getType();

        request = new GsonRequest<>(Request.Method.GET,
                Tools.ConstructUrlWithParams(BaseApp_.getInstance().getString(R.string.server), "winners/fixed-prizes", params),
                String.class, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // An empty body makes Gson return null, which becomes an empty list. Malformed
                // JSON is reported through failure().
                List<Winner> result;
                try {
                    result = new Gson().fromJson(response, listType);
                } catch (JsonParseException e) {
                    // Wrapping in ParseError lets callers handle parse and network failures
                    // through the same VolleyError path; the return keeps success from running
                    // after it.
                    failure(new ParseError(e));
                    return;
                }
                if (result == null) {
                    result = new ArrayList<>();
                }
                success(result);

            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        failure(error);
                    }
                });
        // Distinct from the competition request's tag, so either can be cancelled by tag without
        // touching the other.
        request.setTag("request_winners");
    }

    public void start() {
        Timber.i(request.getUrl());
        BDVolley.getRequestQueue().add(request);
    }

    public abstract void success(@NonNull List<Winner> result);

    public abstract void failure(@NonNull VolleyError error);
}
