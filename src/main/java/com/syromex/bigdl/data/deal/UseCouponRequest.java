/*
 * Sends a PUT to the deal's coupons path with the device id and, when known, the current location.
 * The base class gets the first chance to handle a Volley error. Any error it declines goes to the
 * subclass's error method, and true is always returned.
 */
package com.syromex.bigdl.data.deal;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.core.model.RestParam;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;
import com.syromex.bigdl.core.utils.map.MapUtils;
import com.syromex.bigdl.core.utils.security.DeviceId;

import java.util.ArrayList;
import java.util.List;

abstract class UseCouponRequest extends BaseAuthenticatedRequest<String> {
    public UseCouponRequest(String dealId, LatLng currentLocation) {
        super("members/me/deals/" + dealId + "/coupons", makeParams(currentLocation), Request.Method.PUT, String.class);
    }

    static List<RestParam> makeParams(LatLng currentLocation){
        List<RestParam> params = new ArrayList<>();
        params.add(new RestParam("deviceId", DeviceId.DEVICE_ID));
        // The location param is omitted entirely when no current location is given, so the request
        // then carries only deviceId.
        if (currentLocation != null)
            params.add(new RestParam("location", MapUtils.locationToString(currentLocation)));
        return params;
    }

    @Override
    protected boolean handleVolleyError(VolleyError error) {
        // Only errors the base class does not claim reach error(), so one failure is never
        // reported twice.
        if(!super.handleVolleyError(error)) {
            error(error);
        }
        return true;
    }

    protected abstract void error(VolleyError error);

}
