/*
 * Abstract GET request for the member's fortune wheel spin count, parsed into SpinCount;
 * subclasses supply the success and failure handling.
 */
package com.syromex.bigdl.data.wheel;

import com.android.volley.Request;
import com.syromex.bigdl.core.model.RestParam;
import com.syromex.bigdl.core.model.SpinCount;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;
import com.syromex.bigdl.core.utils.security.DeviceId;

import java.util.ArrayList;
import java.util.List;

abstract class WheelSpinCountRequest extends BaseAuthenticatedRequest<SpinCount> {

    public WheelSpinCountRequest() {
        super("members/me/games/fortune", makeParams(), Request.Method.GET, SpinCount.class);
    }

    @Override
    public String getTag() {
        // The same fixed tag is used for every spin count request.
        return "fortune_spins";
    }

	/*=========
     * Static methods
	 */

    static List<RestParam> makeParams() {
        List<RestParam> params = new ArrayList<>();
        // Each request sends the device id as its deviceId parameter.
        params.add(new RestParam("deviceId", DeviceId.DEVICE_ID));
        return params;
    }
}
