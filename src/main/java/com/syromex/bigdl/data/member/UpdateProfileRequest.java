/*
 * Sends the member's home chain and branch ids as a JSON body to members/me/profile, and leaves a
 * 409 reply to subclasses through branchAlreadySet. The body is fixed at construction. start
 * builds a separate copy for the analytics log and adds the last known location and whether this
 * is a registration or an update.
 */
package com.syromex.bigdl.data.member;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.utils.map.MapUtils;
import com.syromex.bigdl.data.location.LocationData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Updates the home branch for the currently authenticated user.
 */
public abstract class UpdateProfileRequest extends BaseAuthenticatedRequest<String>
{
    private final String homeChainId;
    private final String homeBranchId;
    private final JSONObject json;
    private boolean registration = false;

    public UpdateProfileRequest(String chainId, String branchId, boolean registration)
    {
        super("members/me/profile", null, 2, String.class);

        homeChainId = chainId;
        homeBranchId = branchId;
        this.registration = registration;
        // Runs after both ids are assigned. If it ran earlier it would see nulls, and org.json
        // would leave both keys out of the body.
        this.json = buildJSON();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return json.toString().getBytes();
    }

    @Override
    public void start()
    {
        super.start();
        // A fresh object is used, so the location and method keys go only into the log entry and
        // never into the request body.
        JSONObject params = buildJSON();
        if(params == null)
            params = new JSONObject();
        try{
            LatLng latLng = LocationData.getInstance().getLastKnownLocation();
            if(latLng!=null) {
                params.put("location", MapUtils.locationToString(latLng));
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        try{
            if(homeBranchId!=null)
                params.put("method", registration ? "registration" : "update");
        }
        catch (Exception e){
            e.printStackTrace();
        }

        BaseApp_.getInstance().logEventAction(Tools.getLogEntry(params,"/members/me/profile", "PUT"), false);
    }

    private JSONObject buildJSON(){
        JSONObject params = new JSONObject();
        try {
            params.put("homeBranchId", homeBranchId );
            params.put("homeChainId", homeChainId );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    private static final int MEMBER_HOME_BRANCH_ALREADY_SET = 409;

    @Override
    protected boolean handleVolleyError(VolleyError error) {
        // The base class gets the first chance. Only errors it leaves unhandled are checked for
        // status 409, which calls branchAlreadySet and is reported as handled.
        if(super.handleVolleyError(error)) {
            return true;
        }
        if(error != null && error.networkResponse != null && error.networkResponse.statusCode == MEMBER_HOME_BRANCH_ALREADY_SET){
            branchAlreadySet();
            return true;
        }
        return false;
    }


    /**
     * Subclasses must implement this; it is the only reaction this class gives to a 409 reply.
     */
    protected abstract void branchAlreadySet();
}
