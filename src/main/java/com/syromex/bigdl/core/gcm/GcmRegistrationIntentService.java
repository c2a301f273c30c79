/*
 * Keeps the device's push token registered with the app's server. Static start methods queue an
 * action, and the generated subclass routes each intent to registerToken, resetToken, deleteToken
 * or deleteOldToken on the service's single worker thread. Each action arms the shared doneSignal
 * latch, starts an asynchronous DeviceTokenRequest and blocks until a success or failure callback
 * counts it down, so the service does not finish mid-request. The token and app version stored in
 * GcmPrefs_ decide whether registration is needed, and a token is stored only after the server
 * accepts it.
 */
package com.syromex.bigdl.core.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.iid.InstanceID;
import com.syromex.bigdl.old.requests.DeviceTokenRequest;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.androidannotations.annotations.EIntentService;
import org.androidannotations.annotations.ServiceAction;
import org.androidannotations.annotations.sharedpreferences.Pref;

import timber.log.Timber;

@EIntentService
public class GcmRegistrationIntentService extends IntentService {

    /**
     * Queues registerToken, which sends a token only when none is stored or the stored one was
     * saved under a different app version.
     */
    public static void startRegisterToken(@NonNull Context context) {
        Timber.i("startRegisterToken(%s)", context);
        GcmRegistrationIntentService_.intent(context).registerToken().start();
    }

    /**
     * Queues resetToken: the stored token is unregistered and, if that succeeds, a new one is
     * fetched and sent.
     */
    public static void startResetToken(@NonNull Context context) {
        Timber.i("startResetToken(%s)", context);
        GcmRegistrationIntentService_.intent(context).resetToken().start();
    }

    @SuppressWarnings("unused")
    public static void startDeleteToken(@NonNull Context context) {
        Timber.i("startDeleteToken(%s)", context);
        GcmRegistrationIntentService_.intent(context).deleteToken().start();
    }

    @SuppressWarnings({"unused", "deprecation"})
    @Deprecated
    public static void startDeleteOldToken(@NonNull Context context, @NonNull String oldToken) {
        Timber.i("startDeleteToken(%s, %s)", context, oldToken);
        GcmRegistrationIntentService_.intent(context).deleteOldToken(oldToken).start();
    }

    private static final String TAG = "GcmRegistrationIS";

    /**
     * Filled in by the generated subclass in onCreate, before any action runs.
     */
    @Pref
    GcmPrefs_ gcmPrefs;

    /**
     * Set fresh by each action before its request starts; the callbacks count it down to let the
     * waiting worker thread return. Actions run one at a time, so a single field is enough.
     */
    private CountDownLatch doneSignal;

    public GcmRegistrationIntentService() {
        super(TAG);
        // If the process dies before an action returns, the intent is delivered again and the
        // unfinished work is retried.
        setIntentRedelivery(true);
    }

    @ServiceAction
    void registerToken() {
        Timber.i("registerToken()");
        doneSignal = new CountDownLatch(1);
        String token = gcmPrefs.token().get();
        if (!TextUtils.isEmpty(token)) {
            // A token stored under any appVersion other than 169 is unregistered and replaced. A
            // matching pair means nothing to do, so the latch is released at once.
            if (169 != gcmPrefs.appVersion().get()) {
                resetGcmToken(token);
            } else {
                Timber.i("Token already registered: %s", token);
                doneSignal.countDown();
            }
        } else {
            registerGcmToken();
        }
        // Blocks until a callback counts down; an interrupt is only logged, and the action ends
        // anyway.
        try {
            doneSignal.await();
        } catch (InterruptedException e) {
            Timber.e(e);
        }
        Timber.i("registerToken()$finished");
    }

    @ServiceAction
    void resetToken() {
        Timber.i("resetToken()");
        doneSignal = new CountDownLatch(1);
        resetGcmToken(gcmPrefs.token().get());
        try {
            doneSignal.await();
        } catch (InterruptedException e) {
            Timber.e(e);
        }
        Timber.i("resetToken()$finished");
    }

    @SuppressWarnings("unused")
    @ServiceAction
    void deleteToken() {
        Timber.i("deleteToken()");
        doneSignal = new CountDownLatch(1);
        String token = gcmPrefs.token().get();
        // With no stored token there is nothing to remove, so no request is sent and no wait
        // happens.
        if (!TextUtils.isEmpty(token)) {
            deleteGcmToken(token);
            try {
                doneSignal.await();
            } catch (InterruptedException e) {
                Timber.e(e);
            }
        }
        Timber.i("deleteToken()$finished");
    }

    @SuppressWarnings("unused")
    @ServiceAction
    void deleteOldToken(String oldToken) {
        Timber.i("deleteOldToken(%s)", oldToken);
        doneSignal = new CountDownLatch(1);
        deleteGcmToken(oldToken);
        try {
            doneSignal.await();
        } catch (InterruptedException e) {
            Timber.e(e);
        }
        Timber.i("deleteOldToken()$finished");
    }

    /**
     * Only logs; the generated subclass calls this first and then runs the action named by the
     * intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Timber.i("onHandleIntent(%s)", intent);
    }

    private void registerGcmToken() {
        Timber.i("registerGcmToken()");
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // This call can throw IOException, which releases the latch without storing anything.
            String token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM");
            sendGcmToken(token);
        } catch (IOException e) {
            Timber.e(e);
            doneSignal.countDown();
        }
    }

    private void sendGcmToken(@NonNull final String token) {
        Timber.i("sendGcmToken(%s)", token);
        new DeviceTokenRequest(token, 2) {

            @Override
            public void success(String sessionId) {
                Timber.i("sendGcmToken$success(%s)", sessionId);
                // The token and the version are saved in one apply, so the next registerToken sees
                // a matching pair and skips sending.
                gcmPrefs.edit()
                        .appVersion().put(169)
                        .token().put(token)
                        .apply();
                doneSignal.countDown();
            }

            @Override
            public void failure() {
                Timber.e("sendGcmToken$failure()");
                // Nothing is stored on failure, so the stored token stays empty and the next
                // registerToken fetches and sends again.
                super.failure();
                doneSignal.countDown();
            }
        }.start();


    }

    /**
     * Unregisters the old token with the server and, on success,
     * requests and registers a new one.
     *
     * @param oldToken The old device token
     */
    private void resetGcmToken(@NonNull final String oldToken) {
        Timber.i("resetGcmToken(%s)", oldToken);
        // Cleared before the request, so that if the reset fails or the process dies, the next
        // registerToken finds no token and registers from scratch.
        gcmPrefs.token().put("");
        new DeviceTokenRequest(oldToken, 3) {
            @Override
            protected void success(String sessionId) {
                Timber.i("resetGcmToken$success(%s)", sessionId);
                super.success(sessionId);
                // The latch stays closed here; the request started by registerGcmToken releases
                // it. The answer comes on the main thread, where InstanceID refuses to hand out
                // tokens, so the new one is fetched on a thread of its own.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        registerGcmToken();
                    }
                }).start();
            }

            @Override
            protected void failure() {
                Timber.e("resetGcmToken$failure()");
                super.failure();
                // No new token is fetched on failure; the action ends with the stored token
                // already cleared.
                doneSignal.countDown();
            }
        }.start();
    }

    private void deleteGcmToken(@NonNull final String token) {
        Timber.i("deleteGcmToken(%s)", token);
        // Cleared first, so the local copy is gone even if the server never confirms the removal.
        gcmPrefs.token().put("");
        new DeviceTokenRequest(token, 3) {
            @Override
            protected void success(String sessionId) {
                Timber.i("deleteGcmToken(%s)$success", sessionId);
                super.success(sessionId);
                doneSignal.countDown();
            }

            @Override
            protected void failure() {
                Timber.e("deleteGcmToken()$failure");
                super.failure();
                doneSignal.countDown();
            }
        }.start();
    }
}
