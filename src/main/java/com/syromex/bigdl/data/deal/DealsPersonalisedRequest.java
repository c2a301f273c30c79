/*
 * Authenticated GET for the member's personalised deals. updateParams adds the timezone, version
 * and device id to the caller's parameters before the base request is built. start() runs the base
 * request, then logs an analytics event built from the parameters kept in the field.
 */
package com.syromex.bigdl.data.deal;

import android.support.annotation.Nullable;

import com.syromex.bigdl.core.Constants;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.DealsList;
import com.syromex.bigdl.core.model.RestParam;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.utils.security.DeviceId;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public abstract class DealsPersonalisedRequest extends BaseAuthenticatedRequest<DealsList> {
    private ArrayList<RestParam> params;

    public DealsPersonalisedRequest(@Nullable ArrayList<RestParam> normalisedParams) {
        super("members/me/deals/personalised", updateParams(normalisedParams), com.android.volley.Request.Method.GET, DealsList.class);
        // The field keeps the caller's list, which updateParams has already extended; when the
        // argument was null, this stays null while the request used a fresh list.
        this.params = normalisedParams;
    }

    /**
     * Static because it is called inside the super() argument, before the instance exists.
     */
    static List<RestParam> updateParams(@Nullable ArrayList<RestParam> params) {
        if ( params == null ){
            params = new ArrayList<>();
        }

        // The current offset in milliseconds, daylight saving included; the division below
        // truncates, so a 5.5-hour offset gives 5.
        final int timezoneOffsetInMillis = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        // No "+" is added here: one hour gives "GMT1", minus five gives "GMT-5".
        final int timezoneOffsetInHour = timezoneOffsetInMillis / 1000 / 3600;

        params.add(new RestParam("tz", "GMT" + String.valueOf(timezoneOffsetInHour)));
        params.add(Constants.VERSION_2_PARAM);
        
        params.add(new RestParam("deviceId", DeviceId.DEVICE_ID));

        return params;
    }


    @Override
    public String getTag() {
        return "PersonalisedList";
    }

    @Override
    public void start() {
        super.start();

        BaseApp_.getInstance().logEventAction(Tools.getLogEntry(RestParam.getAsJson(params), "/members/me/personalised", "GET"), false);

    }
}
