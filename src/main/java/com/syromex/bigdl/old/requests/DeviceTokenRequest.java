package com.syromex.bigdl.old.requests;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;
import com.syromex.bigdl.core.utils.Tools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers or unregisters this device's push token for the current member.
 */
public class DeviceTokenRequest extends BaseAuthenticatedRequest<String> {

    private String jsonString;
    private int method;
    private String deviceId;

    //for DELETE (unregister device) the device id goes into the url;
    //for any other method it is sent in the body as a json "tokens" array
    public DeviceTokenRequest(String deviceId, int method) {
        super("members/me/apps/android/device-tokens" + ( (method == Method.DELETE) ? ("/" + deviceId) : "" ), null, method, String.class);
        this.method = method;
        this.deviceId = deviceId;

        if (method != Method.DELETE)//the device id goes on body, except when unregistering device
        {
            JSONObject json = new JSONObject();
            JSONArray devArrJson = new JSONArray();
            devArrJson.put(deviceId); //create a json array containing the device id
            try {
                json.put("tokens", devArrJson);// put the json array into the object
                jsonString = json.toString();//keep the json string ready to go into the body of the call
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public byte[] getBody() throws AuthFailureError {

        if (method == Method.DELETE)//when unregistering the device the device id is in the url, not the body
            return super.getBody();

        return jsonString.getBytes();
    }

    @Override
    public void start() {
        // An empty or null deviceId skips the network call and reports success with "". The log
        // entry below is still recorded.
        if (TextUtils.isEmpty(deviceId)) {
            success("");
        } else {
            super.start();
        }
        String verb = "";
        // verb stays "" for any method other than PUT or DELETE, e.g. POST.
        if(method == Method.PUT) verb = "PUT";
        if(method == Method.DELETE) verb = "DELETE";

        BaseApp_.getInstance().logEventAction(Tools.getLogEntry("/members/me/apps/android/device-tokens", verb), false);
    }

    @Override
    protected void success(String result) {
    }

    @Override
    protected void failure() {
    }
}
