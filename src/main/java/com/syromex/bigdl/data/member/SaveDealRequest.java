/*
 * Saves a deal to, or removes it from, the member's "me" bucket with an authenticated PUT or
 * DELETE on a path ending in the deal id. When the request starts, it also logs an analytics entry
 * describing the call.
 */
package com.syromex.bigdl.data.member;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.DealLocation;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.data.location.LocationData;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveDealRequest
    extends BaseAuthenticatedRequest<String>
{
    final String dealId;
    final int method;
    final DealLocation dealLocation;

    public SaveDealRequest(@NonNull String dealId, int method, @Nullable DealLocation dealLocation)
    {
        // The deal id goes straight into the path, so id "42" gives
        // members/me/deals/saved/bucket/me/42; no body is passed.
        super("members/me/deals/saved/bucket/me/" + dealId, null, method, String.class);
        // only PUT (2) and DELETE (3) are allowed
        if(method != 2 && method != 3)
        {
            throw new IllegalStateException();
        }
        this.dealId = dealId;
        this.method = method;
        this.dealLocation = dealLocation;
    }

    @Override
    public void start()
    {
        super.start();
        JSONObject params = new JSONObject();
        String branchId = null;
        if(dealLocation!=null)
            branchId = dealLocation.id;
        try
        {
            params.put("location", LocationData.getInstance().getLastKnownLocation());
            params.put("bucketName", "me");
            // With no dealLocation, branchId stays null and org.json removes the key instead of
            // storing a null.
            params.put("branchId", branchId);

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // The logged verb follows the method code: 2 is logged as PUT and anything else, which can
        // only be 3 here, as DELETE.
        BaseApp_.getInstance().logEventAction(Tools.getLogEntry(params, "/members/me/deals/saved/bucket/me/" + dealId,(method == 2) ? "PUT" : "DELETE"), false);
    }
}
