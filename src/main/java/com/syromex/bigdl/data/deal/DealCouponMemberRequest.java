/*
 * Fetches the member's coupon for one deal through the authenticated base request, sending the
 * device id as the only parameter.
 */
package com.syromex.bigdl.data.deal;

import com.android.volley.Request;
import com.syromex.bigdl.core.model.Coupon;
import com.syromex.bigdl.core.model.RestParam;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;
import com.syromex.bigdl.core.utils.security.DeviceId;

import java.util.ArrayList;
import java.util.List;

abstract class DealCouponMemberRequest extends BaseAuthenticatedRequest<Coupon> {

    public DealCouponMemberRequest(String dealId) {
        // The deal id goes into the path: "abc" gives members/me/deals/abc/coupons.
        super("members/me/deals/" + dealId + "/coupons", makeParams(), Request.Method.GET, Coupon.class);
    }

    static List<RestParam> makeParams(){
        List<RestParam> params = new ArrayList<>();
        params.add(new RestParam("deviceId", DeviceId.DEVICE_ID));
        return params;
    }
}
