/*
 * Asks the authenticated members/me/coupons/available endpoint whether the member has coupons
 * available at a location and parses a body with a single boolean field. The base request class
 * sends it, and a subclass handles the answer.
 */
package com.syromex.bigdl.data.deal;

import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.core.model.RestParam;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;
import com.syromex.bigdl.core.utils.map.MapUtils;
import com.syromex.bigdl.core.utils.security.DeviceId;

import java.util.ArrayList;
import java.util.List;

abstract class CouponsNearbyRequest extends BaseAuthenticatedRequest<CouponsNearbyRequest.CouponsAvailability> {

    public static class CouponsAvailability {
        public boolean available;
    }

    protected CouponsNearbyRequest(@NonNull LatLng location) {
        super("members/me/coupons/available", makeParams(location), Request.Method.GET, CouponsAvailability.class);
    }

    /**
     * Static so the constructor can call it inside super, before the instance exists.
     */
    static List<RestParam> makeParams(@NonNull LatLng location){
        List<RestParam> params = new ArrayList<>();
        params.add(new RestParam("location", MapUtils.locationToString(location)));
        params.add(new RestParam("deviceId", DeviceId.DEVICE_ID));
        return params;
    }
}
