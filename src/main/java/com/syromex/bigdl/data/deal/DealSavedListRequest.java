/*
 * Authenticated GET for the member's saved deals in one bucket, sending the version parameter and
 * the device id. start() runs the base request, then logs an analytics event for the same path.
 */
package com.syromex.bigdl.data.deal;

import com.syromex.bigdl.core.Constants;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.DealsList;
import com.syromex.bigdl.core.model.RestParam;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.utils.security.DeviceId;

import java.util.ArrayList;
import java.util.List;

public abstract class DealSavedListRequest extends BaseAuthenticatedRequest<DealsList>  {

    private final String bucket;

    public DealSavedListRequest(String bucket) {
        // 0 is Volley's value for GET, the same argument DealsPersonalisedRequest passes as
        // Request.Method.GET.
        super("members/me/deals/saved/bucket/" + bucket, DealSavedListRequest.makeParams(), 0, DealsList.class);
        this.bucket = bucket;
    }

    /**
     * Static because it runs inside the super() call, before the instance exists.
     */
    static List<RestParam> makeParams() {
        List<RestParam> result = new ArrayList<>();
        result.add(Constants.VERSION_2_PARAM);
        result.add(new RestParam("deviceId", DeviceId.DEVICE_ID));
        return result;
    }

    @Override
    public void start() {
        super.start();
        BaseApp_.getInstance().logEventAction(Tools.getLogEntry("/members/me/deals/saved/bucket/" + bucket, "GET") , false);
    }
}
