/*
 * Queued background job that appends one JSON event to a shared Logger. When the logger says an
 * upload is due, or the caller forces one or asks for a logout, it posts all pending events to the
 * statistics endpoint and blocks until the server answers. A success clears the logger, may
 * refresh wheel spin data and, for a logout, deletes the push token and then logs out. A 401 leads
 * to one token refresh and one retry, using the token snapshot captured while the request headers
 * were built. Failures that need a rerun are signalled by throwing UploadFailedException, the only
 * throwable the queue reruns the job for.
 */
package com.syromex.bigdl.core.jobs;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.RequestFuture;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.Logger;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.gcm.GcmPrefs_;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;
import com.syromex.bigdl.core.net.GsonRequest;
import com.syromex.bigdl.core.net.auth.TokenHelper;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.data.wheel.WheelData;
import com.syromex.bigdl.old.requests.DeviceTokenRequest;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Logger job adds a pending log to the logger and starts a request for logs send
 * depending if upload is needed.
 */
public class LoggerJob extends Job {


    private static final boolean LOG = false;
    @Nullable
    private final JSONObject json;
    private final boolean forceUpload;
    private final boolean logoutAfter;
    private final Logger logger;
    /**
     * Reassigned in getHeaders on every upload attempt, so it holds the tokens that request
     * actually sent; the 401 refresh is given this snapshot.
     */
    private TokenHelper.TokensSnapshot tokensSnapshot;


    public LoggerJob(JSONObject json, Logger logger, boolean forceUpload, boolean logoutAfter) {
        // The job has low priority and runs only with network. It shares a group with every other
        // LoggerJob, so the queue runs them one after another rather than at the same time.
        super(new Params(JobPriority.LOW).requireNetwork().groupBy(LoggerJob.class.getSimpleName()));
        this.logger = logger;
        this.json = json;
        this.forceUpload = forceUpload;
        this.logoutAfter = logoutAfter;
    }

    @Override
    public void onAdded() {
        // empty
    }

    /**
     * Main job logic here. On a 401 response the tokens are refreshed and the upload is retried once.
     */
    @Override
    public void onRun() throws Throwable {
        if (json != null) {
            getLogger().addLog(json);
        } else {
            Timber.e("log element = null");
        }

        // When none of the three conditions holds, nothing is sent and the event simply stays
        // queued in the logger.
        if (getLogger().isUploadNeeded() || forceUpload || logoutAfter) {
            try {
                waitForRequest();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Timber.e(e, "Log upload failed!");
                // An interrupt ends onRun normally without rethrowing, so the queue treats the job
                // as done and the logs stay for a later upload.
                return;
            } catch (ExecutionException e) {
                Timber.e(e, "Execution error");
                // Volley errors reach this point wrapped in the future's ExecutionException, and
                // only an auth failure that carries a response is inspected further.
                if (e.getCause() != null && (e.getCause() instanceof AuthFailureError)) {
                    NetworkResponse networkResponse = ((AuthFailureError) e.getCause()).networkResponse;
                    // Only a 401 starts a token refresh; any other failure keeps the logs, and the
                    // job is rerun only when a logout is pending.
                    if (networkResponse != null && networkResponse.statusCode == BaseAuthenticatedRequest.HTTP_UNAUTHORIZED) {
                        Timber.d("Refreshing token in logger");
                        // Blocks until the refresh finishes; its boolean result chooses between
                        // the retry and the rerun path.
                        boolean b = new TokenHelper().refreshTheRefreshToken().withTokensSnapshot(this.tokensSnapshot).startAndWait();
                        if (b) {
                            try {
                                waitForRequest();
                            } catch (Exception e1) {
                                // uploadFailed always throws, so a failed retry leaves the logs in
                                // place and makes the queue rerun the job.
                                uploadFailed();
                            }
                            // The retried upload was accepted: the logs are cleared and a pending
                            // logout goes ahead, as after an upload accepted the first time.
                            if (logoutAfter) {
                                deviceDelete();
                            }
                            uploadSuccess();
                            return;
                        } else {
                            uploadFailed();
                        }
                    }
                }
                if (logoutAfter) {
                    uploadFailed();
                }
                return;
            }

            // The push token is deleted before uploadSuccess logs out of deals, so the logout
            // always follows the deletion.
            if (logoutAfter) {
                deviceDelete();
            }

            uploadSuccess();
        }
    }

    /**
     * The logger is cleared only here, after the server has accepted the events, so no failure
     * path drops them.
     */
    private void uploadSuccess() {
        getLogger().clear();

        WheelData wheelData = WheelData.getInstance();

        if (wheelData.haveCachedSpinCountData() && !wheelData.shared()) {
            wheelData.requestSpinData(null, true);
        }

        if (logoutAfter) {
            Tools.LogoutFromDeals();
        }
    }

    private void uploadFailed() throws UploadFailedException {
        Timber.e("Token upload failed!");
        // shouldReRunOnThrowable checks for this type, so every call to this method asks the queue
        // for a rerun.
        throw new UploadFailedException();
    }

    /**
     * The method blocks a job thread and waits for the upload request to finish.
     */
    private void waitForRequest() throws ExecutionException, InterruptedException {
        RequestFuture<String> future = RequestFuture.newFuture();
        JsonRequest req = statsUploadRequest(future);
        req.setTag("RequestTag");
        BDVolley.getRequestQueue().add(req);
        // get() waits with no timeout, a Volley error surfaces as ExecutionException, and the
        // result string is discarded.
        future.get();
    }

    @Override
    protected void onCancel() {
        // empty
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Any other throwable, such as the RuntimeException from building the request body, ends
        // the job without a rerun.
        return throwable instanceof UploadFailedException;
    }

    /**
     * GCM token delete
     */
    private void deviceDelete() throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        GcmPrefs_ gcmPrefs_ = new GcmPrefs_(BaseApp_.getInstance());
        final String regId = gcmPrefs_.token().get();
        // With no stored push token there is nothing to delete, so the latch is released at once
        // and await returns immediately.
        if (!TextUtils.isEmpty(regId)) {
            Timber.i("GCM token deleting");
            new DeviceTokenRequest(regId, 3) {
                @Override
                protected void success(String response) {
                    Timber.i("DeviceTokenRequest$success");
                    super.success(response);
                    latch.countDown();
                }

                @Override
                protected void failure() {
                    Timber.e("DeviceTokenRequest$failure");
                    super.failure();
                    latch.countDown();
                }
            }.start();
        } else {
            latch.countDown();
        }
        // Blocks the job thread until one of the two request callbacks has counted the latch down.
        latch.await();
    }

    /**
     * This call is sending logs to the server
     */
    private JsonRequest statsUploadRequest(RequestFuture<String> future) {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("events", getLogger().getLogs());
        } catch (JSONException e) {
            e.printStackTrace();
            // Rethrown unchecked, so it escapes onRun and the job is not rerun.
            throw new RuntimeException("Logger format exception! " + getLogger().getLogs().toString());
        }

        return new JsonRequest<String>(Request.Method.POST, BaseApp_.getInstance().getString(R.string.server) + "members/me/apps/mobile/statistics", jsonObject.toString(), future, future) {
            @Override
            public byte[] getBody() {
                return super.getBody();
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // The body is ignored: any response Volley treats as a success completes the
                // future with an empty string.
                return  Response.success("", HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> stringStringMap = GsonRequest.buildVersionHeader();
                // A fresh snapshot is taken each time headers are built and kept in the job field,
                // so a 401 refresh knows which token was rejected.
                tokensSnapshot = new TokenHelper.TokensSnapshot();
                String accessToken = tokensSnapshot.accessToken;
                stringStringMap.put("Authentication", "Bearer " + accessToken);
                stringStringMap.put("X-BDL-application-version", "3.1.18");
                return stringStringMap;
            }
        };
    }

    private Logger getLogger() {
        return logger;
    }


    /**
     * Marker exception with no fields; its only role is to be recognised by
     * shouldReRunOnThrowable.
     */
    private class UploadFailedException extends Exception {
    }

}
