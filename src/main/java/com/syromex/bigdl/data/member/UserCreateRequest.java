/*
 * Registers a new member: constructing a UserCreateRequest immediately queues a JSON POST to the
 * server's members endpoint on the shared Volley queue. The inner UserStrRequest builds the body,
 * either bare credentials or credentials plus a preferences block. It adds version, user-agent and
 * optional referral headers, and logs an analytics entry as it is built. Volley's callbacks go to
 * success, which does nothing here, or to failure, which parses the error body and shows a message
 * on the LoginActivity.
 */
package com.syromex.bigdl.data.member;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.GenericServerError;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.net.GsonRequest;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.utils.map.MapUtils;
import com.syromex.bigdl.core.view.BaseActivity;
import com.syromex.bigdl.data.location.LocationData;
import com.syromex.bigdl.view.login.LoginActivity;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class UserCreateRequest
{
    /**
     * Supplies the server base URL string and is where error messages appear; it is held for the
     * life of this object.
     */
    private final LoginActivity loginActivity;

    public UserCreateRequest(LoginActivity loginActivity, final String login, final String password)
    {
        this(loginActivity, login,password,null);
    }

    public UserCreateRequest(final LoginActivity loginActivity, final String login, final String password, final String promoCode)
    {
        // The shorter constructors pass null for every preference argument, which selects the
        // credentials-only body.
        this(loginActivity,  login, password, promoCode, null, null, null, null);
    }

    public UserCreateRequest(final LoginActivity loginActivity, final String login, final String password, final String promoCode, String homeChainId, String homeBranchId, ArrayList<String> likes, ArrayList<String> dislikes)
    {
        this.loginActivity = loginActivity;
        final RequestQueue queue = BDVolley.getRequestQueue();
        UserStrRequest req = new UserStrRequest(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                success();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
               failure(error);
            }
        },login,password,promoCode,homeChainId,homeBranchId,likes,dislikes);
        // The tag lets callers drop every pending request that shares it through the queue's
        // cancelAll.
        req.setTag("RequestTag");
        // Adding the request to the queue sends it, so there is no separate start call; the
        // callbacks can fire after the constructor has returned.
        queue.add(req);
    }

    /**
     * Does nothing; overriding it is the only way to act on a successful response through this
     * class.
     */
    public void success(){

    }

    public void failure(VolleyError error){
        // Errors with no network response, such as timeouts or no connectivity, are only logged.
        NetworkResponse response = error.networkResponse;
        if (response == null) {
            Timber.d(error, "User creation failed without a network response");
            return;
        }
        String rsp = new String(response.data);
        Timber.d("User creation: " + rsp);

        Gson gson = new Gson();
        GenericServerError err = null;
        try {
            // A body that cannot be parsed, or that parses to null, ends handling with nothing
            // shown to the user.
            err = gson.fromJson(rsp, GenericServerError.class);
        } catch (JsonParseException e) {
            Timber.w(e, "Error body is not JSON");
        }
        if (err == null) {
            return;
        }

        // Only error bodies whose status field is 400 or 404 produce a crouton; others, for
        // example 500, are logged above and otherwise ignored.
        switch (err.status){

            case 400:
                loginActivity
                        .showCrouton(
                                "Unable to create user! (" + err.message + ")",
                                BaseActivity.CROUTON_ERROR);
                break;

            case 404:
                loginActivity
                        .showCrouton(
                                "Error: " + err.message,
                                BaseActivity.CROUTON_ERROR);
                break;
        }
    }

    private class UserStrRequest extends StringRequest
    {
        private JSONObject json;
        private String referralCode;

        public UserStrRequest(Response.Listener<String> responseListener, Response.ErrorListener errorListener, String login, String password, String referralCode, String homeChainId, String homeBranchId, ArrayList<String> likes, ArrayList<String> dislikes)
        {
            // The URL is the server string resource with members appended directly; no separator
            // is added.
            super(Method.POST, loginActivity.getString(R.string.server) + "members", responseListener, errorListener);
            this.referralCode = referralCode;
            // The preferences block is sent if at least one of the four preference arguments is
            // non-null. For example, passing only a likes list still sends preferences with an
            // empty dislikes array.
            if(homeChainId==null && homeBranchId==null && likes==null && dislikes==null)
                makeJSON(login, password);
            else
                makeJSON(login,password,homeChainId,homeBranchId,likes,dislikes);

            // The log entry gets only the login and, when known, the location; the password is
            // kept out of it.
            JSONObject params = new JSONObject();
            try {
                LatLng latLng = LocationData.getInstance().getLastKnownLocation();
                if(latLng!=null){
                    params.put("location", MapUtils.locationToString(latLng));
                }
                params.put("login", login);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // This logs at construction, before the queue has sent anything, so it records an
            // attempt rather than an outcome.
            BaseApp_.getInstance().logEventAction(Tools.getLogEntry(params,"/members","POST"), false);
        }

        private void makeJSON(String login, String password){
            json = new JSONObject();
            try {
                json.put("email", login);
                json.put("password", password);
                addClientIfNeeded(json);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void addClientIfNeeded(JSONObject json)
            throws JSONException
        {
        }

        private void makeJSON(String login, String password, String homeChainId, String homeBranchId, ArrayList<String> likes, ArrayList<String> dislikes)
        {
            json = new JSONObject();
            try {
                json.put("email", login);
                json.put("password", password);
                JSONObject preferences = new JSONObject();
                // org.json drops null ids, so the preferences object may hold only likes and
                // dislikes.
                preferences.put("homeBranchId", homeBranchId );
                preferences.put("homeChainId", homeChainId );
                JSONArray jlikes = new JSONArray();
                JSONArray jdislikes = new JSONArray();
                if(likes!=null) {
                    for(String l : likes){
                        jlikes.put(l);
                    }
                }
                if(dislikes!=null) {
                    for(String l : dislikes){
                        jdislikes.put(l);
                    }
                }
                // Both arrays are always present and empty when their list was null. For example,
                // likes ["a","b"] with null dislikes gives likes ["a","b"] and dislikes [].
                preferences.put("likes", jlikes);
                preferences.put("dislikes", jdislikes);
                json.put("preferences", preferences);
                addClientIfNeeded(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public String getBodyContentType() {
            return "application/json";
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            return json.toString().getBytes();
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // Starts from the shared version headers and adds the user-agent entries.
            // X-Referral-Code is added only when the code is neither null nor empty.
            Map<String, String> headers = GsonRequest.buildVersionHeader();
            headers.putAll(GsonRequest.buildUserAgent());

            if(!TextUtils.isEmpty(referralCode))
            {
                headers.put("X-Referral-Code", referralCode);
            }

            return headers;
        }
    }
}
