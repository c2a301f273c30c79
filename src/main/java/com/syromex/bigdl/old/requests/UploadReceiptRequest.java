/*
 * Uploads one or more receipt files, plus a chain identifier, as a multipart request after first
 * refreshing the auth token. Construction starts the whole flow. It asks TokenHelper for a fresh
 * token; when that succeeds it reads the stored token and queues the request, whose bearer header
 * uses that token. A usage event is logged as soon as the refresh has been started. Results reach
 * the overridable success and failure hooks, and a reply that cannot be parsed still counts as
 * success, with a null receipt.
 */
package com.syromex.bigdl.old.requests;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.Receipt;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.net.MultipartEntityRequest;
import com.syromex.bigdl.core.net.auth.TokenHelper;
import com.syromex.bigdl.core.utils.Tools;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadReceiptRequest {

    private final RequestQueue queue;
    private final String[] uriArray;
    /**
     * Set just before the request is built and read by getHeaders when Volley sends the request.
     */
    private String token;
    private final Map<String, String> params;
    /**
     * Stops the token listener from queueing a second upload if it reports success more than once,
     * so each instance uploads at most once.
     */
    private boolean calledOnce = false;

    public UploadReceiptRequest(@NonNull String[] uriPaths, @NonNull String chainID) {
        uriArray = uriPaths;
        queue = BDVolley.getRequestQueue();
        params = new HashMap<>();
        // Sent as a form field alongside the files listed in uriArray.
        params.put("chainId", chainID);

        // Starts the token refresh asynchronously; the upload happens later in its callback, so
        // the constructor returns before anything is sent.
        getTokenAndUploadMultipart();

        JSONObject jPut = new JSONObject();
        try {
            jPut.put("chainId", chainID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Records only chainId under the receipts path with PUT, and is logged whether or not the
        // upload later succeeds.
        BaseApp_.getInstance().logEventAction(Tools.getLogEntry(jPut, "/members/me/receipts", "PUT"), false);
    }

    private void getTokenAndUploadMultipart() {
        new TokenHelper().refreshTheRefreshToken().setTokenResultListener(new TokenHelper.OnTokenResultListener() {
            @Override
            public void onTokenSuccess() {
                // Because we got a token,
                // this will execute the webservice call
                if (!calledOnce) {
                    calledOnce = true;
                    uploadMultipart();
                }
            }

            @Override
            public void onTokenFailure(@Nullable Integer errorCode, @Nullable String message) {
                failure();
            }
        }).start();
    }

    private void uploadMultipart() {
        // Reads the token that the refresh has just stored in the profile preferences.
        token = BaseApp_.getInstance().profilePrefs.token().get();

        // A stored value of "empty" means there is no usable token, so the upload is skipped and
        // failure is reported.
        if (token.equals("empty")) {
            failure();
        } else {

            MultipartEntityRequest req = new MultipartEntityRequest(
                    BaseApp_.getInstance().getString(R.string.server) + "/members/me/receipts",
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            failure();
                        }
                    },
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // A reply that Gson cannot parse still goes to success, with null,
                            // because the upload itself went through.
                            try {
                                Gson gson = new Gson();
                                Receipt r = gson.fromJson(response, Receipt.class);
                                success(r);
                            } catch (JsonSyntaxException e) {
                                // Parsing error
                                success(null);
                            }
                        }
                    }, uriArray, params) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = super.getHeaders();
                    // Added on top of the headers the base request already supplies, so those
                    // headers are kept.
                    headers.put("Authentication", "Bearer " + token);
                    return headers;
                }
            };

            // Set long timeout, no retries
            req.setRetryPolicy(new DefaultRetryPolicy(
                    120000,
                    0,
                    0.0f));
            req.setTag("multipart_request_tag");

            // With a 120000 ms (two minute) timeout and zero retries, a slow upload fails once
            // after two minutes and is not sent again.
            queue.add(req);
        }
    }

    /**
     * Both hooks do nothing by default; subclasses override them, and success may receive null.
     */
    public void success(@Nullable Receipt reciept) {}
    public void failure() {}
}
