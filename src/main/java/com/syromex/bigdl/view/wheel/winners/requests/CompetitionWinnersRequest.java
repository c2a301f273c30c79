/*
 * Wraps one GET request for competition winners: the constructor builds the URL and callbacks,
 * start() enqueues it, and subclasses receive the outcome through success or failure. A null
 * parsed response is replaced by an empty CompetitionWinners, so success never gets null.
 */
package com.syromex.bigdl.view.wheel.winners.requests;

import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.RestParam;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.net.GsonRequest;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.view.wheel.winners.model.CompetitionWinners;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

@SuppressWarnings("unused")
public abstract class CompetitionWinnersRequest {
    private final GsonRequest<CompetitionWinners> request;

    public CompetitionWinnersRequest() {
        List<RestParam> params = new ArrayList<>();
        params.add(new RestParam("client", "bdl"));

        // The URL combines the server string resource, the winners/competition path and the
        // client=bdl parameter via Tools.ConstructUrlWithParams.
        request = new GsonRequest<>(Request.Method.GET,
                Tools.ConstructUrlWithParams(BaseApp_.getInstance().getString(R.string.server), "winners/competition", params),
                CompetitionWinners.class, new Response.Listener<CompetitionWinners>() {
            @Override
            public void onResponse(CompetitionWinners response) {
                if (response == null) {
                    response = new CompetitionWinners("", new ArrayList<>());
                }
                success(response);

            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        failure(error);
                    }
                });
        // The tag allows cancelling this request by tag on the request queue.
        request.setTag("request_competition_winners");
    }

    public void start() {
        Timber.i(request.getUrl());
        // Logs the full URL before enqueueing; results arrive through the listeners set in the
        // constructor.
        BDVolley.getRequestQueue().add(request);
    }

    public abstract void success(@NonNull CompetitionWinners result);

    public abstract void failure(@NonNull VolleyError error);
}
