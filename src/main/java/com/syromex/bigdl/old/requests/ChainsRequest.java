/*
 * Fetches a list of chains, picking one filter from the constructor flags. The request is built
 * once in the constructor, and start tags it, queues it and logs an analytics entry. Success wraps
 * the parsed array in a List, and both hooks do nothing unless overridden.
 */
package com.syromex.bigdl.old.requests;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.Chain;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.net.GsonRequest;
import com.syromex.bigdl.core.utils.Tools;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChainsRequest {
    private final GsonRequest<Chain[]> req;
    private boolean paid = false;
    private boolean featured = false;
    private boolean rewards = false;
    private final boolean receiptRewards;
    private final boolean physicalOnly;

    /**
     * paid, featured and rewards start out false, but each is always set again here.
     */
    public ChainsRequest(boolean paid, boolean featured, boolean rewards, boolean receiptRewards, boolean physicalOnly){
        this.paid = paid;
        this.featured = featured;
        this.rewards = rewards;
        this.receiptRewards = receiptRewards;
        this.physicalOnly = physicalOnly;
        req = buildRequest();
    }

    protected GsonRequest<Chain[]> buildRequest() {
        String url = BaseApp_.getInstance().getString(R.string.server) + "chains";
        String urlParams;
        // Only one filter is sent, in this order of priority: receipt rewards, then rewards, then
        // home plus featured. For example, rewards=true with receiptRewards=false gives
        // "chains?rewards=true".
        if (receiptRewards){
            urlParams = url + "?receipt-rewards-enabled=" + String.valueOf(receiptRewards);
        } else if (rewards) {
            urlParams = url + "?rewards=" + String.valueOf(rewards);
        } else {
            urlParams = url + "?home=" + String.valueOf(paid) + "&featured=" + String.valueOf(featured);
        }
        if (this.physicalOnly){
            // Every branch above already opens the query with "?", so this filter is always joined
            // with "&".
            urlParams = urlParams + "&physicalOnly=true";
        }
        return new GsonRequest<Chain[]>(
                Request.Method.GET,
                urlParams,
                Chain[].class,
                new Response.Listener<Chain[]>() {
                    @Override
                    public void onResponse(Chain[] response) {
                        success(Arrays.asList(response));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        failure();
                    }
                }
        );
    }

    public void start() {
        RequestQueue queue = BDVolley.getRequestQueue();
        req.setTag("RequestTag");
        queue.add(req);

        JSONObject params = new JSONObject();
        try {
            // Only the home flag goes into the analytics entry, whichever filter was actually
            // sent.
            params.put("home", String.valueOf(paid));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        BaseApp_.getInstance().logEventAction(Tools.getLogEntry(params,"/chains", "GET"), false);
    }

    public void success(List<Chain> chains){}
    public void failure(){}
}
