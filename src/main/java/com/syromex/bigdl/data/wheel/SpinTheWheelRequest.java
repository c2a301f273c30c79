/*
 * Spins the fortune wheel with one POST to members/me/games/fortune/spin. The device id and
 * correlation id are passed to the base request as parameters and, when known, the location goes
 * in a JSON body. The reply maps to a WheelPrize. Subclasses handle success and failure.
 */
package com.syromex.bigdl.data.wheel;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.PostWithoutRetryRetryPolicy;
import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.core.model.RestParam;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;
import com.syromex.bigdl.core.utils.security.DeviceId;
import com.syromex.bigdl.view.wheel.WheelPrize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

abstract class SpinTheWheelRequest extends BaseAuthenticatedRequest<WheelPrize> {

    /**
     * Five seconds, that is 5000 ms, handed to the no-retry policy.
     */
    private static final int TCP_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(5);

    @Nullable
    private final LatLng location;
	private final String correlationId;

    /**
     * location may be null, which leaves the base body in place; correlationId is required and
     * sent as a parameter.
     */
    public SpinTheWheelRequest(@Nullable LatLng location, @NonNull String correlationId) {
        super("members/me/games/fortune/spin", makeParams(correlationId), Method.POST, WheelPrize.class);
        this.location = location;
		this.correlationId = correlationId;

        // prevent accidental retries of spin the wheel
        setRetryPolicy(new PostWithoutRetryRetryPolicy(TCP_TIMEOUT));
    }

    private static List<RestParam> makeParams(String correlationId) {
        List<RestParam> params = new ArrayList<>();
        params.add(new RestParam("deviceId", DeviceId.DEVICE_ID));
		params.add(new RestParam("correlationId", correlationId));
        return params;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // With no location the base body is sent; otherwise the body is {longitude, latitude}.
        if (location == null) {
            return super.getBody();
        }
        JSONObject postObj = new JSONObject();
        try {
            postObj.put("longitude", location.longitude);
            postObj.put("latitude", location.latitude);
            return postObj.toString().getBytes();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return super.getBody();
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = super.getHeaders();
        // The JSON Content-Type is set on every spin, including those sent without a location
        // body.
        headers.put("Content-Type", "application/json");
        return headers;
    }
}
