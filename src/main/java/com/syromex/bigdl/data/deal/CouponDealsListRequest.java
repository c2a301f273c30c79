/*
 * Asks the authenticated members/me/coupons endpoint for the member's coupon deals near a
 * location, optionally limited to one chain. The base request class sends it with the parameters
 * made here and parses the body as a DealsList.
 */
package com.syromex.bigdl.data.deal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.Request;
import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.core.Constants;
import com.syromex.bigdl.core.model.DealsList;
import com.syromex.bigdl.core.model.RestParam;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;
import com.syromex.bigdl.core.utils.map.MapUtils;
import com.syromex.bigdl.core.utils.security.DeviceId;

import java.util.ArrayList;
import java.util.List;

abstract class CouponDealsListRequest extends BaseAuthenticatedRequest<DealsList> {

    CouponDealsListRequest(@NonNull LatLng location, @Nullable String chainId) {
        super("members/me/coupons", makeParams(location, chainId), Request.Method.GET, DealsList.class);
    }

    /**
     * Static because it runs inside the super call, before the instance exists; a chainId of "42"
     * adds the filter "s_chainId:42", and null adds no filter.
     */
    private static List<RestParam> makeParams(@Nullable LatLng location, @Nullable final String chainId){

        List<RestParam> params = new ArrayList<>();
        params.add(Constants.VERSION_2_PARAM);
        params.add(new RestParam("deviceId", DeviceId.DEVICE_ID));
        params.add(new RestParam("location", MapUtils.locationToString(location)));

        if(chainId != null){
            params.add(new RestParam("filters", "s_chainId:" + chainId));
        }
        return params;
    }

    @Override
    public String getTag() {
        return "DealsListRequestTag";
    }
}
