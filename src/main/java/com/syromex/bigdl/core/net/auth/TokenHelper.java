/*
 * Obtains OAuth tokens for the app, either by logging in with e-mail and password or a Facebook
 * token, or by exchanging the stored refresh token, then saves the result to the profile
 * preferences. Each instance is configured once through the chained setters and then started with
 * start() or the blocking startAndWait(). Only one token request runs at a time across all
 * instances. Instances that start while one is active are queued in a static FIFO and get the
 * active request's outcome, even when their own mode differs. Error listeners may also wipe the
 * user's data and relaunch the app's launch activity.
 */
package com.syromex.bigdl.core.net.auth;

import android.content.Intent;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.ErrorResponse;
import com.syromex.bigdl.core.model.Token;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;
import com.syromex.bigdl.view.preferences.ProfilePrefs_;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ExecutionException;

public final class TokenHelper {

    /**
     * These messages are used both as the VolleyError message and as the msg passed to
     * OnTokenResultListener.onTokenFailure.
     */
    public static final String FAIL_TOKEN_NULL = "Refresh token is null.";
    public static final String FAIL_UNKNOWN = "Unknown server error.";
    public static final String FAIL_NULL_RESPONSE = "Null response.";
    public static final String FAIL_OTHER_INSTANCE = "Other instance refreshed token and failed.";

    /**
     * TokenRequest.getParams also switches on these values to choose the grant type sent to the
     * server.
     */
    protected static final int MODE_INIT = 0;
    protected static final int MODE_GET_AUTH_BY_EMAIL = 1;
    protected static final int MODE_GET_AUTH_BY_FACEBOOK = 2;
    protected static final int MODE_GET_REFRESH_TOKEN = 3;
    @Retention(RetentionPolicy.SOURCE)
    protected @interface Mode {
    }

    /**
     * Guards activeInstance and waitingInstances. It is static, so every TokenHelper in the
     * process shares it.
     */
    protected static final Object lock = new Object();
    /**
     * Non-null while a token request is in flight. It is reset to null only in allDeliverSuccess
     * or allDeliverFailure.
     */
    protected static TokenHelper activeInstance = null;
    protected static Queue<TokenHelper> waitingInstances = new ArrayDeque<>();

    /**
     * Exactly one mode setter may change this from MODE_INIT; a second setter throws.
     * withTokensSnapshot can be combined with any mode.
     */
    protected int mode = MODE_INIT;
    protected OnTokenResultListener onTokenResultListener;
    protected RequestFuture<Object> synchronousRequest;

    protected String login;
    protected String password;
    protected String facebook_token;
    protected String referralCode;
    /**
     * Optional. When it is null, startRequest skips the check for tokens already changed by
     * another instance.
     */
    protected TokensSnapshot originalTokensSnapshot;

    /**
     * Sets option to replace current authToken (and refreshToken) with new one made with Facebook token.
     * <p>
     * Note: to finish setting options and start, use {@link #start()} or {@link #startAndWait()}.
     */
    public TokenHelper withFacebookTokenAndReferralCode(@NonNull String fbToken, String referralCode) {
        if (mode != MODE_INIT) {
            throw new IllegalStateException("You can use only one of mode setting methods.");
        }
        mode = MODE_GET_AUTH_BY_FACEBOOK;
        this.facebook_token = fbToken;
        this.referralCode = referralCode;
        return this;
    }

    /**
     * Sets option to replace current refreshToken (and authToken) with new one made with
     * login e-mail and password.
     * <p>
     * Note: to finish setting options and start, use {@link #start()} or {@link #startAndWait()}.
     */
    public TokenHelper withEmailAndPassword(@NonNull String login, @NonNull String password) {
        if (mode != MODE_INIT) {
            throw new IllegalStateException("You can use only one of mode setting methods.");
        }
        mode = MODE_GET_AUTH_BY_EMAIL;
        this.login = login;
        this.password = password;
        return this;
    }

    /**
     * Sets option to replace current refreshToken (and authToken) with new one made with
     * login e-mail and password.
     * <p>
     * Note: to finish setting options and start, use {@link #start()} or {@link #startAndWait()}.
     */
    public TokenHelper withEmailAndPasswordAndPromoCode(@NonNull String login, @NonNull String password, @Nullable String referralCode) {
        if (mode != MODE_INIT) {
            throw new IllegalStateException("You can use only one of mode setting methods.");
        }
        mode = MODE_GET_AUTH_BY_EMAIL;
        this.login = login;
        this.password = password;
        this.referralCode = referralCode;
        return this;
    }

    /**
     * Sets set of tokens that should refresh. Token refresh will not start if the original tokens
     * were changed.
     * <p>
     * Note: to finish setting options and start, use {@link #start()} or {@link #startAndWait()}.
     */
    public TokenHelper withTokensSnapshot(@NonNull TokensSnapshot tokensSnapshot) {
        originalTokensSnapshot = tokensSnapshot;
        return this;
    }

    /**
     * Sets option to replace current authToken with new one made with refreshToken.
     * <p>
     * Note: to finish setting options and start, use {@link #start()} or {@link #startAndWait()}.
     */
    public TokenHelper refreshTheRefreshToken() {
        if (mode != MODE_INIT) {
            throw new IllegalStateException("You can use only one of mode setting methods.");
        }
        mode = MODE_GET_REFRESH_TOKEN;
        return this;
    }

    /**
     * Sets listener for token operation results.
     */
    public TokenHelper setTokenResultListener(@Nullable OnTokenResultListener onTokenResultListener) {
        this.onTokenResultListener = onTokenResultListener;
        return this;
    }

    /**
     * Starts token refresh operation with current options.
     */
    public void start() {
        startRequest();
    }

    /**
     * Starts token refresh operation with current options as synchronous HTTP request.
     */
    public boolean startAndWait() {
        // get() below blocks the calling thread until a result is delivered, so calling this on
        // the UI thread is refused up front.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("startAndWait() can not be used un UI thread!");
        }
        synchronousRequest = RequestFuture.newFuture();
        startRequest();
        try {
            // Returns normally after deliverSuccess calls onResponse. A deliverFailure makes get()
            // throw ExecutionException, so the method returns false.
            synchronousRequest.get();
            return true;
        } catch (InterruptedException | ExecutionException e) {
            // Restores the interrupt flag that get() cleared, so callers up the stack can still
            // see the interruption.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        }
        return false;
    }

    protected void startRequest() {
        if (mode == MODE_INIT) {
            throw new IllegalStateException("Mode not set! Use either withFacebookToken(), withEmailAndPassword() or refreshTheRefreshToken() to select mode");
        }
        // The snapshot comparison, the activeInstance check and the queueing run as one step
        // against allDeliver*, which take the same lock.
        synchronized (lock) {
            // Reads the tokens currently stored in preferences. This snapshot is compared below
            // and then handed to the request.
            TokensSnapshot tokensSnapshot = new TokensSnapshot();

            if (originalTokensSnapshot != null) {
                boolean tokenAlreadyRefreshed;
                // A refresh is detected by comparing the token the mode would replace: the refresh
                // token in refresh mode, and the access token in both login modes.
                if (mode == MODE_GET_REFRESH_TOKEN) {
                    tokenAlreadyRefreshed = !TextUtils.equals(tokensSnapshot.refreshToken, originalTokensSnapshot.refreshToken);
                } else {
                    tokenAlreadyRefreshed = !TextUtils.equals(tokensSnapshot.accessToken, originalTokensSnapshot.accessToken);
                }

                if (tokenAlreadyRefreshed) {
                    ProfilePrefs_ prefs = BaseApp_.getInstance().profilePrefs;
                    // The result is delivered at once on the caller's thread without any request.
                    // Success is reported if the other instance left the user logged in, failure
                    // otherwise. activeInstance is left unchanged.
                    if (prefs.isLogged().get()) {
                        deliverSuccess();
                    } else {
                        deliverFailure(new VolleyError(FAIL_OTHER_INSTANCE), FAIL_OTHER_INSTANCE);
                    }
                    return;
                }
            }

            if (activeInstance != null) {
                // The queued instance sends no request of its own. It is completed when the active
                // instance calls allDeliverSuccess or allDeliverFailure.
                waitingInstances.add(this);
            } else {
                activeInstance = this;
                // MODE_INIT was rejected at the top of the method, so one of these three cases
                // always matches.
                switch (mode) {
                    case MODE_GET_AUTH_BY_FACEBOOK:
                        refreshAuthTokenByFacebook(tokensSnapshot);
                        break;
                    case MODE_GET_AUTH_BY_EMAIL:
                        refreshAuthTokenByEmailAndPassword(tokensSnapshot);
                        break;
                    case MODE_GET_REFRESH_TOKEN:
                        refreshRefreshToken(tokensSnapshot);
                        break;
                }
            }
        }
    }

    protected void refreshAuthTokenByFacebook(@NonNull TokensSnapshot tokensSnapshot) {
        // Uses the eight-argument constructor, so referralCode is sent as a header. login and
        // password stay null.
        BDVolley.getRequestQueue().add(new TokenRequest(mode, tokensSnapshot, getTokenSuccessListener(), getAuthTokenErrorListener(), null, null, referralCode, facebook_token));
    }

    protected void refreshAuthTokenByEmailAndPassword(@NonNull TokensSnapshot tokensSnapshot) {
        BDVolley.getRequestQueue().add(new TokenRequest(mode, tokensSnapshot, getTokenSuccessListener(), getAuthTokenErrorListener(), login, password, referralCode, null));
    }

    protected void refreshRefreshToken(@NonNull TokensSnapshot tokensSnapshot) {
        BaseApp app = BaseApp_.getInstance();

        String refreshToken = app.profilePrefs.refreshToken().get();
        // A missing refresh token fails the active instance and every queued one. It also resets
        // activeInstance, so the next start() can run a new request.
        if (refreshToken == null) {
            app.clearUserData();
            allDeliverFailure(new VolleyError(FAIL_TOKEN_NULL), FAIL_TOKEN_NULL);
        } else {
            String currentRefreshToken = BaseApp_.getInstance().profilePrefs.refreshToken().get();
            // Uses the seven-argument constructor, which sends no referral code. TokenRequest
            // takes the refresh token from tokensSnapshot, not from this local.
            BDVolley.getRequestQueue().add(new TokenRequest(mode, tokensSnapshot, getTokenSuccessListener(), getRefreshTokenErrorListener(), null, null, null));
        }
    }

    //Listeners

    protected Response.Listener<Token> getTokenSuccessListener() {
        return new Response.Listener<Token>() {
            @Override
            public void onResponse(Token response) {
                BaseApp app = BaseApp_.getInstance();

                // Gson returns null for an empty body, which TokenRequest passes on as a
                // successful null Token.
                if (response == null) {
                    allDeliverFailure(new VolleyError(FAIL_TOKEN_NULL), FAIL_TOKEN_NULL);
                } else {
                    app.profilePrefs.token().put(response.access_token);
                    app.profilePrefs.refreshToken().put(response.refresh_token);
                    // Stores the expiry as epoch seconds. For example, currentTimeMillis 5,000,000
                    // gives 5,000 s, and with expires_in 3600 the stored value is 8,600.
                    app.profilePrefs.tokenExpires().put((System.currentTimeMillis() / 1000) + response.expires_in);
                    app.profilePrefs.isLogged().put(true);
                    allDeliverSuccess();
                }
            }
        };
    }

    protected Response.ErrorListener getAuthTokenErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                BaseApp app = BaseApp_.getInstance();

                final String errorText;
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    // Decodes the error body with the platform default charset.
                    String json = new String(networkResponse.data);
                    ErrorResponse errResponse = parseErrorResponse(json);
                    // errorText is the server's error_description, or FAIL_NULL_RESPONSE when the
                    // body is not valid JSON or is empty.
                    errorText = errResponse == null ? FAIL_NULL_RESPONSE : errResponse.error_description;

                    // Forces a logout only for a logged-in user getting 401 with a message other
                    // than invalid credentials. A rejected login is therefore reported without
                    // clearing the session.
                    if (app.profilePrefs.isLogged().get() &&
                            networkResponse.statusCode == BaseAuthenticatedRequest.HTTP_UNAUTHORIZED &&
                            !errorText.equals("User credentials are invalid")) {
                        app.clearUserData();
                        app.stopBeacons();
                        app.profilePrefs.isLogged().put(false);

                        // Relaunches the app's launch activity with FLAG_ACTIVITY_CLEAR_TOP after
                        // the data is cleared.
                        Intent i = app.getBaseContext().getPackageManager().
                                getLaunchIntentForPackage(app.getBaseContext().getPackageName());
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        app.startActivity(i);
                    }
                } else {
                    // Reached when no HTTP response exists, for example a timeout, no connection,
                    // or a ParseError from TokenRequest.
                    errorText = FAIL_UNKNOWN;
                }

                allDeliverFailure(error, errorText);
                error.printStackTrace();
            }
        };
    }

    protected Response.ErrorListener getRefreshTokenErrorListener() {
        return new Response.ErrorListener() {
            final String initialRefreshToken = BaseApp_.getInstance().profilePrefs.refreshToken().get();

            @Override
            public void onErrorResponse(VolleyError error) {
                BaseApp app = BaseApp_.getInstance();

                // Unlike the auth listener, the message stays empty when no HTTP response arrived.
                String errorText = "";
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    String json = new String(networkResponse.data);
                    ErrorResponse errResponse = parseErrorResponse(json);
                    errorText = errResponse == null ? FAIL_NULL_RESPONSE : errResponse.error_description;

                    // Also treats 400 as a forced logout. Besides user data, it clears the job
                    // manager, the logs and the shared Volley queue before relaunching.
                    if (app.profilePrefs.isLogged().get() &&
                            (networkResponse.statusCode == BaseAuthenticatedRequest.HTTP_UNAUTHORIZED || networkResponse.statusCode == 400) &&
                            !errorText.equals("User credentials are invalid")) {
                        app.clearUserData();
                        app.stopBeacons();
                        app.getJobManager().clear();
                        app.clearLogs();
                        BDVolley.clearQueue();

                        Intent i = app.getBaseContext().getPackageManager().
                                getLaunchIntentForPackage(app.getBaseContext().getPackageName());
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        app.startActivity(i);
                    }
                }

                allDeliverFailure(error, errorText);
                error.printStackTrace();
            }
        };
    }

    @Nullable
    private static ErrorResponse parseErrorResponse(String json) {
        try {
            return new Gson().fromJson(json, ErrorResponse.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    //Callbacks

    protected void allDeliverSuccess() {
        // Notifies the active instance first, then the queued ones in FIFO order, and only then
        // frees the slot. Listeners run while holding the lock. If a listener on this thread calls
        // start() on a new helper, that helper is queued and drained by this same loop with this
        // result.
        synchronized (lock) {
            deliverSuccess();
            while (!waitingInstances.isEmpty()) {
                TokenHelper instance = waitingInstances.remove();
                instance.deliverSuccess();
            }
            activeInstance = null;
        }
    }

    protected void allDeliverFailure(@Nullable VolleyError error, @Nullable String msg) {
        synchronized (lock) {
            deliverFailure(error, msg);
            while (!waitingInstances.isEmpty()) {
                TokenHelper instance = waitingInstances.remove();
                instance.deliverFailure(error, msg);
            }
            activeInstance = null;
        }
    }

    protected void deliverSuccess() {
        if (onTokenResultListener != null) onTokenResultListener.onTokenSuccess();
        // Completes the future used by startAndWait. The value passed is ignored there.
        if (synchronousRequest != null) synchronousRequest.onResponse(this);
    }

    protected void deliverFailure(@Nullable VolleyError error, @Nullable String msg) {
        if (onTokenResultListener != null) {
            // Null when there is no error or no HTTP response; otherwise the HTTP status, for
            // example 401.
            Integer errorCode = error == null || error.networkResponse == null ? null : error.networkResponse.statusCode;
            onTokenResultListener.onTokenFailure(errorCode, msg);
        }
        if (synchronousRequest != null) synchronousRequest.onErrorResponse(error);
    }

    /**
     * Results come on the thread that delivers the Volley response, or on the caller's thread when
     * startRequest finds the tokens already changed.
     */
    public interface OnTokenResultListener {
        /**
         * @param errorCode status code of HTTP error (if any)
         * @param msg       failure reason
         */
        void onTokenFailure(@Nullable Integer errorCode, @Nullable String msg);

        /**
         * Called on success result.
         */
        void onTokenSuccess();
    }

    /**
     * Captures the access and refresh tokens from preferences when constructed. Later preference
     * writes do not change an existing snapshot.
     */
    public static final class TokensSnapshot {
        public final String accessToken;
        public final String refreshToken;

        {
            ProfilePrefs_ prefs = BaseApp_.getInstance().profilePrefs;
            accessToken = prefs.token().get();
            refreshToken = prefs.refreshToken().get();
        }
    }
}
