/*
 * Authenticated GET of the member's profile, parsed into Profile and passed to the caller's
 * listeners. start also logs the action.
 */
package com.syromex.bigdl.data.member;

import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.Profile;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.utils.map.MapUtils;
import com.syromex.bigdl.data.location.LocationData;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadProfileRequest extends BaseAuthenticatedRequest<Profile> {

    public LoadProfileRequest(@NonNull Response.Listener<Profile> onResponse, @NonNull Response.ErrorListener onError) {
        super("members/me/profile", null, Request.Method.GET, Profile.class, onResponse, onError);
    }

    @Override
    public void start() {
        // The request is sent before the location lookup and the logging, so neither delays it.
        super.start();
        JSONObject params = new JSONObject();
        try {
            // Reading the last known location can also refresh the location stored in preferences.
            // When no location is known, nothing is put into the JSON object.
            LatLng location = LocationData.getInstance().getLastKnownLocation();
            if (location != null) {
                params.put("location", MapUtils.locationToString(location));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //report the action
        BaseApp_.getInstance().logEventAction(Tools.getLogEntry("/members/me/profile", "GET"), false);
    }

}
