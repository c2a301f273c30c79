/*
 * Runs sign-in and sign-up in one activity as a state machine: setCurrentState either swaps a
 * fragment into the container or starts a network step, and the fragment callbacks choose the next
 * state. Email and Facebook login get an auth token through TokenHelper and then refresh the
 * member profile. The refresh result comes back as a bus event, matched by this activity's unique
 * tag and a "sender" key naming the step that asked for it. Email registration runs create user,
 * token, profile refresh, gender form, profile refresh, age and gender update, login again, then
 * likes and dislikes, and after that finishes. Email, password, referral code, birthday and gender
 * live in fields across these steps. Progress and error signals go out on the event bus.
 */
package com.syromex.bigdl.view.login;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.appsflyer.AppsFlyerLib;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.gcm.GcmRegistrationIntentService;
import com.syromex.bigdl.core.model.GenericServerError;
import com.syromex.bigdl.core.net.auth.TokenHelper;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.view.BaseActivity;
import com.syromex.bigdl.data.deal.CouponRedeemingService;
import com.syromex.bigdl.data.epoints.EpointsData;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.data.member.UpdateAgeGenderRequest;
import com.syromex.bigdl.data.member.UserCreateRequest;
import com.syromex.bigdl.view.preferences.LocationPrefs_;
import com.syromex.bigdl.view.preferences.LoginPrefs_;
import com.pgssoft.gimbus.Subscribe;

import java.util.Map;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

@EActivity
public class LoginActivity extends BaseActivity
        implements WelcomeFragment.OnWelcomeShownListener
        , LandingFragment.OnLandingFragmentDisplayed
        , LandingFragment.OnLoginMethodPickListener
        , JoinEmailFragment.OnRegisterSubmitted
        , JoinFragment.OnRegisterMethodSelected
        , LoginEmailFragment.OnLoginSubmitted
        , GenderFragment.OnDOBSubmitted
        , LikesDislikesFragment.LikesDislikesCallback {

    /**
     * Extra key put in the result intent when login finishes and the activity was opened with
     * signinFromEpoints.
     */
    public static final String SIGN_IN_FROM_EPOINTS = "login_from_epoints";
    public static final String SIGN_IN_FROM_SETTINGS = "login_from_settings";
    /**
     * Sender values put in the profile refresh tag, so onProfileUpdatedEvent knows which step to
     * continue after the refresh.
     */
    private static final String SEND_REGISTER_REQUEST = "sendRegisterRequest";
    private static final String SEND_GENDER_REQUEST = "sendGenderRequest";
    private static final String AUTH_TOKEN_RECEIVED = "onAuthTokenReceived";

    /**
     * Steps of the login and registration flow. setCurrentState acts on some of them; the others
     * do nothing there but are still compared when the flow decides how to continue.
     */
    public enum ActivityState {
        LANDING,
        LOGIN_METHOD_FORM,
        LOGIN_FORM,
        LOGIN_REQUEST,
        LOGIN_FACEBOOK,
        LOGGED,
        REGISTER_METHOD_FORM,
        REGISTER_FORM,
        REGISTER_REQUEST,
        REGISTER_GENDER_FORM,
        REGISTER_GENDER_REQUEST,
        REGISTER_LIKES_DISLIKES_FORM,
        REGISTER_LIKES_DISLIKES_REQEST,
        REGISTERED
    }

    /**
     * Which fragment is on screen. onBackPressed uses it to decide when a double press is needed
     * to leave.
     */
    public enum HandledFragment {
        LOGIN_FRAGMENT,
        REGISTER_FRAGMENT,
        REGISTER_GENDER_FRAGMENT,
        LANDING_FRAGMENT,
        REGISTER_METHOD_FRAGMENT,
        LOGIN_METHOD_FRAGMENT,
        LIKES_DISLIKES_FRAGMENT,
    }

    @ViewById(R.id.fragmentContainer)
    protected View fragmentContainer;

    @App
    protected BaseApp app;

    @Pref
    protected LoginPrefs_ loginPrefs;

    @Pref
    protected LocationPrefs_ locationPrefs;

    @Bean
    protected MemberData memberData;

    @Bean
    protected EpointsData epointsData;

    /**
     * Optional first state supplied by the caller. When it is absent, onCreate starts at LANDING.
     */
    @Extra
    protected ActivityState startState;

    /**
     * Role chosen on the gender form, stored by onDOBSubmitted and onPause.
     */
    protected int role;
    /**
     * Credentials and referral code kept between steps, because later requests such as the token
     * after registration and the login after the age and gender update read them from these
     * fields.
     */
    protected String email = null;
    protected String password = null;
    protected String referralCode = null;

    /**
     * State last passed to setCurrentState. Facebook login does not change it, so it still holds
     * the screen the user started from.
     */
    private ActivityState currentState;

    private HandledFragment currentFragment = HandledFragment.LANDING_FRAGMENT;

    /*Birthday and gender*/
    private DateTime birthday;
    private GenderFragment.Gender gender;

    /**
     * Set by the caller. Chooses which extra onLoginCompleted puts in the result; epoints wins if
     * both flags are set.
     */
    @Extra
    boolean signinFromEpoints = false;

    @Extra
    boolean signinFromSettings = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //hide the action bar
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        //go to landing once the welcome screen has been shown
        if (loginPrefs.welcomeShown().get()) {
            currentState = ActivityState.LANDING;
        }
        // A state passed in by the caller overrides the default start at the landing screen.
        if (startState != null) {
            setCurrentState(startState);
        } else {
            setCurrentState(ActivityState.LANDING);
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_login;
    }

    /**
     * Replaces the container content without a back stack entry, so Back from this fragment leaves
     * the activity instead of returning to an earlier screen.
     */
    public void showFragment(final Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.fragmentContainer, fragment)
                .commit();
    }

    /**
     * Back stack entries are named by the fragment class, so Back pops to the previous form in the
     * flow.
     */
    public void showFragmentWithBackStack(final Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.fragmentContainer, fragment)
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }

    /**
     * Records the new state first, so callbacks that fire during the switch see it. Form states
     * show a fragment and record it in currentFragment; request states start work without changing
     * the fragment.
     */
    protected void setCurrentState(final ActivityState newState) {
        currentState = newState;
        switch (currentState) {
            case LANDING:
                showFragment(LandingFragment_.builder().build());
                currentFragment = HandledFragment.LANDING_FRAGMENT;
                break;
            case LOGIN_FORM:
                showFragmentWithBackStack(LoginEmailFragment_.builder().build());
                currentFragment = HandledFragment.LOGIN_FRAGMENT;
                break;
            case LOGIN_REQUEST:
                // Shows progress, then asks for a token with the stored email and password. The
                // token success path then goes through onAuthTokenReceived.
                onStartProgress(true);
                getTokenAndLogin(email, password);
                break;
            case REGISTER_FORM:
                showFragmentWithBackStack(JoinEmailFragment_.builder().build());
                currentFragment = HandledFragment.REGISTER_FRAGMENT;
                break;
            case REGISTER_GENDER_FORM:
                showFragmentWithBackStack(GenderFragment_.builder().build());
                currentFragment = HandledFragment.REGISTER_GENDER_FRAGMENT;
                break;
            // Entered from onRegisterSubmitted. Offline, only a dialog is shown and the state
            // stays set with no request; the user must submit again.
            case REGISTER_GENDER_REQUEST:
                if (!Tools.isConnectedToInternet()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Internet connection is required to complete login.");
                    builder.setPositiveButton("OK", null);
                    builder.create().show();
                } else {
                    onStartProgress(true);
                    sendRegisterRequest(email, password, referralCode);
                }
                break;
            case REGISTER_LIKES_DISLIKES_FORM:
                showFragmentWithBackStack(LikesDislikesFragment_.builder().build());
                currentFragment = HandledFragment.LIKES_DISLIKES_FRAGMENT;
                break;
            case REGISTER_LIKES_DISLIKES_REQEST:
                if (!Tools.isConnectedToInternet()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Internet connection is required to complete login.");
                    builder.setPositiveButton("OK", null);
                    builder.create().show();
                }
                break;
            case REGISTER_REQUEST:
                if (!Tools.isConnectedToInternet()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Internet connection is required to complete login.");
                    builder.setPositiveButton("OK", null);
                    builder.create().show();
                } else {
                    onStartProgress(true);
                    sendRegisterRequest(email, password, referralCode);
                }
                break;
            case REGISTER_METHOD_FORM:
                showFragmentWithBackStack(JoinFragment_.builder().build());
                currentFragment = HandledFragment.REGISTER_METHOD_FRAGMENT;
                break;
            case LOGIN_METHOD_FORM:
                showFragmentWithBackStack(LoginFragment_.builder().build());
                currentFragment = HandledFragment.LOGIN_METHOD_FRAGMENT;
                break;
        }
    }

    /**
     * Each of these callbacks moves to the matching form state.
     */
    @Override
    public void onWelcomeShown() {
        setCurrentState(ActivityState.LANDING);
    }

    @Override
    public void onLoginSelected() {
        setCurrentState(ActivityState.LOGIN_METHOD_FORM);
    }

    @Override
    public void onRegisterMethodSelected() {
        setCurrentState(ActivityState.REGISTER_METHOD_FORM);
    }

    /**
     * Landing starts a fresh flow, so details entered in an earlier attempt are cleared and gender
     * goes back to UNSELECTED.
     */
    @Override
    public void onFragmentLandingShown() {
        birthday = null;
        email = null;
        password = null;
        gender = GenderFragment.Gender.UNSELECTED;
    }

    /**
     * Stores the credentials before switching state, because LOGIN_REQUEST reads them from the
     * fields.
     */
    @Override
    public void onLoginSubmitted(String email, String password) {
        this.email = email;
        this.password = password;
        setCurrentState(ActivityState.LOGIN_REQUEST);
    }

    @Override
    public void onFacebookLoggedIn(String token) {
    }

    /**
     * Submitting the email join form goes straight to creating the account; the gender form comes
     * only after the account and token exist.
     */
    @Override
    public void onRegisterSubmitted(final String email, final String password, final String referralCode) {
        this.email = email;
        this.password = password;
        this.referralCode = referralCode;
        setCurrentState(ActivityState.REGISTER_GENDER_REQUEST);
    }

    @Override
    public void onTermsClicked() {
        showFragmentWithBackStack(TermsFragment_.builder().build());
    }

    /**
     * Stores the choices and refreshes the profile first. The age and gender update runs only when
     * the refresh event tagged SEND_GENDER_REQUEST arrives, and it reads birthday and gender from
     * these fields.
     */
    @Override
    public void onDOBSubmitted(DateTime selected, GenderFragment.Gender gender, int role) {
        this.birthday = selected;
        this.gender = gender;
        this.role = role;
        final Bundle tag = new Bundle();
        tag.putString("tag", getUniqueAndPersistentTag());
        tag.putString("sender", SEND_GENDER_REQUEST);
        memberData.refreshProfile(tag);
    }

    @Override
    public void facebookRegisterSelected(String token, final String referralCode, final boolean isFromLogin) {
        facebookLogin(token, referralCode, isFromLogin);
    }

    /**
     * The same callback serves both method screens, so the current state decides the route. For
     * example, from REGISTER_METHOD_FORM it opens the join form; from LOGIN_METHOD_FORM it opens
     * the login form.
     */
    @Override
    public void emailSelected() {
        if (currentState == ActivityState.REGISTER_METHOD_FORM || currentState == ActivityState.REGISTER_GENDER_FORM || currentState == ActivityState.REGISTER_FORM) {
            setCurrentState(ActivityState.REGISTER_FORM);
        } else {
            setCurrentState(ActivityState.LOGIN_FORM);
        }
    }

    /**
     * Keeps the gender form's values when that fragment pauses, so they are still held if the user
     * comes back to it.
     */
    @Override
    public void onPause(DateTime dateTime, GenderFragment.Gender gender, final int role) {
        this.birthday = dateTime;
        this.gender = gender;
        this.role = role;
    }

    @Override
    public void onLikesDislikesUpdated() {
        onLoginCompleted();
    }

    /**
     * Saving likes and dislikes failing does not block login: the user sees an error and the flow
     * still finishes.
     */
    @Override
    public void onLikesDislikesUpdateFailed() {
        showCrouton("Error saving your preferred categories.", CROUTON_ERROR);
        onLoginCompleted();
    }

    /**
     * Posts the message, which may be null, to the event bus so that subscribed screens can react
     * to the failed attempt.
     */
    public void onLoginRequestError(final String msg) {
        BaseApp_.eventBus.post(new LoginRequestErrorEvent(msg));
    }

    /**
     * true when a request starts and false when it ends; the progress display is left to
     * subscribers of the event.
     */
    public void onStartProgress(final boolean state) {
        BaseApp_.eventBus.post(new LoginStartProgressEvent(state));
    }

    /**
     * Does not change currentState. After the token arrives, the profile handler therefore uses
     * the screen the user came from to decide between finishing and continuing registration.
     */
    public void facebookLogin(final String facebookToken, final String referralCode, final boolean isFromLogin) {
        onStartProgress(true);
        TokenHelper.OnTokenResultListener tokenResultListener = new TokenHelper.OnTokenResultListener() {
            @Override
            public void onTokenSuccess() {
                onAuthTokenReceived(true);
            }

            @Override
            public void onTokenFailure(final @Nullable Integer errorCode, final @Nullable String msg) {
                // A 403 gets a dialog instead of a crouton, with wording for sign-in or join
                // depending on isFromLogin. Every failure path then stops progress and posts the
                // error.
                if(errorCode != null && errorCode == 403) {
                    if(isFromLogin) {
                        // login
                        Tools.showDialogSingleButton(LoginActivity.this, R.string.ok, R.string.fb_no_email_sign_in);
                    } else {
                        // signup
                        Tools.showDialogSingleButton(LoginActivity.this, R.string.ok, R.string.fb_no_email_join);
                    }

                } else {
                    if (msg == null) {
                        showCrouton(R.string.fb_token_fail, CROUTON_ERROR);
                    } else {
                        showCrouton(msg, CROUTON_ERROR);
                    }
                }
                onStartProgress(false);
                onLoginRequestError(msg);
            }
        };
        TokenHelper tokenHelper = new TokenHelper();
        tokenHelper
                .withFacebookTokenAndReferralCode(facebookToken, referralCode)
                .setTokenResultListener(tokenResultListener)
                .start();
    }

    /**
     * On success, onAuthTokenReceived(false) marks this as an email login for tracking. On
     * failure, the server message is shown when there is one, otherwise a generic try-later
     * message.
     */
    private void getTokenAndLogin(final String email, final String password) {
        final TokenHelper.OnTokenResultListener listener = new TokenHelper.OnTokenResultListener() {
            @Override
            public void onTokenSuccess() {
                onAuthTokenReceived(false);
            }

            @Override
            public void onTokenFailure(final @Nullable Integer errorCode, final @Nullable String msg) {
                onStartProgress(false);
                if (msg == null) {
                    showCrouton(R.string.login_problem_try_later, CROUTON_ERROR);
                } else {
                    showCrouton(msg, CROUTON_ERROR);
                }
                onStartProgress(false);
                onLoginRequestError(msg);
            }
        };
        final TokenHelper helper = new TokenHelper();
        helper
                .withEmailAndPassword(email, password)
                .setTokenResultListener(listener)
                .start();
    }

    /**
     * Sends an AppsFlyer event whose only value is the email under the key "login".
     */
    private void logInAppFlyer(final String eventName, final String email){
        Map<String, Object> eventValue = new ArrayMap<String, Object>();
        eventValue.put("login", email);
        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), eventName, eventValue);
    }

    /**
     * Builds the user creation request with its success and failure handlers. Success leads to a
     * token and a profile refresh tagged SEND_REGISTER_REQUEST, which then opens the gender form.
     */
    private void sendRegisterRequest(final String login, final String pass, final String referralCode) {
        final UserCreateRequest registerRequest = new UserCreateRequest(this, login, pass, referralCode) {
            @Override
            public void success() {
                super.success();
                logInAppFlyer("confirm registration", login);
                getTokenAfterRegister();
                // Clears the location permission flag for the new account, as onAuthTokenReceived
                // does for logins.
                locationPrefs.permissionAsked().put(false);
            }

            // Gets the first token with the referral code included, reading credentials from the
            // activity fields instead of the request arguments.
            private void getTokenAfterRegister() {
                final TokenHelper.OnTokenResultListener listener = new TokenHelper.OnTokenResultListener() {
                    @Override
                    public void onTokenSuccess() {
                        final Bundle tag = new Bundle();
                        tag.putString("tag", getUniqueAndPersistentTag());
                        tag.putString("sender", SEND_REGISTER_REQUEST);
                        memberData.refreshProfile(tag);
                    }

                    @Override
                    public void onTokenFailure(final @Nullable Integer errorCode, final @Nullable String msg) {
                        onStartProgress(false);
                        if (msg == null) {
                            showCrouton(R.string.login_problem_try_later, CROUTON_ERROR);
                        } else {
                            showCrouton(msg, CROUTON_ERROR);
                        }
                        onLoginRequestError(msg);
                    }
                };
                final TokenHelper helper = new TokenHelper();
                helper
                        .withEmailAndPasswordAndPromoCode(LoginActivity.this.email, LoginActivity.this.password, LoginActivity.this.referralCode)
                        .setTokenResultListener(listener)
                        .start();
            }

            // With no HTTP response, for example when the request never reached the server, only a
            // generic error shows. Progress stops in both cases.
            @Override
            public void failure(VolleyError error) {
                final NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    handleRegisterServerError(networkResponse);
                } else {
                    showCrouton(R.string.unknown_error, CROUTON_ERROR);
                }
                onStartProgress(false);
            }

            // Decodes the body with the platform default charset and parses it as a generic server
            // error. A body that is not JSON leaves errorData null and nothing is shown. A 400
            // shows a specific message only for "Member already exists" or a message mentioning
            // "Referral code". A 404 appends the server message to the error_with text. Any other
            // status shows nothing here.
            private void handleRegisterServerError(final NetworkResponse response) {
                final String json = new String(response.data);
                Timber.e("User creation: " + json);
                final Gson gson = new Gson();
                GenericServerError errorData = null;
                try {
                    errorData = gson.fromJson(json, GenericServerError.class);
                } catch (JsonParseException e) {
                    Timber.w(e, "Error body is not JSON");
                }
                if (errorData != null) {
                    switch (errorData.status) {
                        case 400:
                            if (errorData.message.equals("Member already exists")) {
                                showCrouton(R.string.member_already_exists, CROUTON_ERROR);
                            } else if(errorData.message.contains("Referral code")){
                                showCrouton(R.string.referral_code_not_valid, CROUTON_ERROR);
                            }
                            break;
                        case 404:
                            showCrouton(getString(R.string.error_with) + errorData.message, CROUTON_ERROR);
                            break;
                    }
                }
            }
        };
    }

    /**
     * Maps MALE to "male" and FEMALE to "female"; any other value, such as UNSELECTED, sends a
     * null gender. On success it logs in again with the stored credentials, which continues
     * through onAuthTokenReceived.
     */
    private void updateProfileAgeAndGender(final DateTime birthDate, final GenderFragment.Gender gender, final String role) {
        String genderStr = null;
        if (gender == GenderFragment.Gender.MALE) {
            genderStr = "male";
        } else if (gender == GenderFragment.Gender.FEMALE) {
            genderStr = "female";
        }
        final UpdateAgeGenderRequest updateAgeGenderRequest = new UpdateAgeGenderRequest(birthDate, genderStr, role) {
            @Override
            public void failure() {
                showCrouton(R.string.login_message_failure_profile_data, CROUTON_ERROR);
                // Progress stops on failure and the user stays on the current screen.
                onStartProgress(false);
            }

            @Override
            public void success(String response) {
                super.success(response);
                showCrouton(R.string.login_message_success_profile_data, CROUTON_DEFAULT);
                getTokenAndLogin(LoginActivity.this.email, LoginActivity.this.password);
            }
        };
        updateAgeGenderRequest.start();
    }

    /**
     * Asks for a fresh profile tagged with this activity's tag and the AUTH_TOKEN_RECEIVED sender.
     * The login method rides in the tag so that tracking can read it when the refresh completes.
     */
    protected void onAuthTokenReceived(final boolean loggedByFacebook) {
        //Reset the flag telling whether the user was asked for location permission
        locationPrefs.permissionAsked().put(false);
        final Bundle tag = new Bundle();
        tag.putString("tag", getUniqueAndPersistentTag());
        tag.putString("sender", AUTH_TOKEN_RECEIVED);
        tag.putBoolean("loggedByFacebook", loggedByFacebook);
        Timber.d("LoginActivity:" + AUTH_TOKEN_RECEIVED + ": " + loggedByFacebook);
        memberData.refreshProfile(tag);

    }

    /**
     * Handles only refreshes that this activity started: the tag must be a Bundle with a matching
     * "tag" value and a non-empty sender. Profile updates from elsewhere are ignored.
     */
    @Subscribe
    protected void onProfileUpdatedEvent(final MemberData.ProfileUpdatedEvent event) {
        if (event.tag instanceof Bundle) {
            final Bundle tag = (Bundle) event.tag;
            final String sender = tag.getString("sender");
            if (getUniqueAndPersistentTag().equals(tag.getString("tag")) && !TextUtils.isEmpty(sender)) {
                switch (sender) {
                    case AUTH_TOKEN_RECEIVED:
                        if (event.error) {
                            showCrouton(R.string.login_problem_try_later, CROUTON_ERROR);
                            onStartProgress(false);
                        } else {
                            // The user counts as logged in only after the profile has loaded, not
                            // when the token arrives.
                            app.profilePrefs.isLogged().put(true);
                            trackUserIsLoggedIn(tag.getBoolean("loggedByFacebook", false));
                            // With no pending install referrer store, the state decides the
                            // outcome. For example, email login in LOGIN_REQUEST or Facebook from
                            // LOGIN_METHOD_FORM finishes, while Facebook from REGISTER_METHOD_FORM
                            // or the re-login from REGISTER_GENDER_FORM goes to likes and
                            // dislikes.
                            if (TextUtils.isEmpty(loginPrefs.installReferrerHomeStoreId().get())) {
                                if (currentState.equals(ActivityState.LOGIN_REQUEST) || currentState.equals(ActivityState.LOGIN_FORM) || currentState.equals(ActivityState.LOGIN_METHOD_FORM)) {
                                    // just a login so we finish activity here
                                    onLoginCompleted();
                                    onStartProgress(false);
                                } else {
                                    // sign up process so we show likes and dislikes
                                    setCurrentState(ActivityState.REGISTER_LIKES_DISLIKES_FORM);

                                }
                            } else {
                                // With a pending referrer store id, the decision waits for the
                                // conversion event.
                                memberData.convertInstallReferrerToUserHomeStore(getUniqueAndPersistentTag());
                            }
                        }
                        break;
                    case SEND_REGISTER_REQUEST:
                        // Registration and the first token are done, so the flow moves on to
                        // birthday and gender.
                        setCurrentState(ActivityState.REGISTER_GENDER_FORM);
                        break;
                    case SEND_GENDER_REQUEST:
                        updateProfileAgeAndGender(birthday, gender, null);
                        break;
                }

            }
        }
    }

    /**
     * Removes the stored referrer id once it is converted. Here only LOGIN_REQUEST counts as a
     * plain login; any other state, including LOGIN_METHOD_FORM, goes on to the likes and dislikes
     * form.
     */
    @Subscribe
    protected void onInstallReferrerToUserHomeStoreConvertedEvent(final MemberData.InstallReferrerToUserHomeStoreConvertedEvent event) {
        if (getUniqueAndPersistentTag().equals(event.tag)) {
            loginPrefs.installReferrerHomeStoreId().remove();
            if (currentState.equals(ActivityState.LOGIN_REQUEST)) {
                onLoginCompleted();
            } else {
                setCurrentState(ActivityState.REGISTER_LIKES_DISLIKES_FORM);
            }
        }
    }

    /**
     * Starts or stops services for the new session, then finishes with RESULT_OK. The extra in the
     * result tells the caller which entry point the login came from.
     */
    protected void onLoginCompleted() {
        resetServices();
        if (signinFromEpoints) {
            final Bundle b = new Bundle();
            b.putBoolean(SIGN_IN_FROM_EPOINTS, true);
            final Intent dataIntent = new Intent();
            dataIntent.putExtras(b);
            setResult(RESULT_OK, dataIntent);
            finish();
        } else if (signinFromSettings) {
            final Bundle b = new Bundle();
            b.putBoolean(SIGN_IN_FROM_SETTINGS, true);
            final Intent dataIntent = new Intent();
            dataIntent.putExtras(b);
            setResult(RESULT_OK, dataIntent);
            finish();
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * With a logged-in user, beacons run only when alarms are enabled and a Bluetooth adapter
     * exists and is on; otherwise they are stopped. It then clears the first start flag, redeems
     * offline deals and registers for push. Without a logged-in user, only the beacons are
     * stopped.
     */
    private void resetServices() {
        if (memberData.isUserLogged()) {
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!app.isAlarmEnabled() || bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                app.stopBeacons();
            } else {
                app.startBeacons();
            }
            if (app.isFirstStart()) {
                app.setFirstStart(false);
            }
            CouponRedeemingService.redeemPendingOfflineDeals();
            enablePushNotifications();
        } else {
            app.stopBeacons();
        }
    }

    private void enablePushNotifications() {
        // Check device for Play Services APK. If check succeeds, proceed with
        // GCM registration.
        if (Tools.CheckPlayServices(this)) {
            // Old tokens are deleted before a new GCM registration starts.
            Tools.deleteOldTokens(LoginActivity.this);
            GcmRegistrationIntentService.startRegisterToken(this);
        } else {
            Timber.d("No valid Google Play Services APK found.");
        }
    }

    /**
     * Stats request
     */
    protected void trackUserIsLoggedIn(final boolean loggedByFacebook) {
        // If adding user_id fails, the stack trace is printed and the event is still logged
        // without it.
        final JSONObject params = new JSONObject();
        try {
            params.put("user_id", memberData.getUserProfile().memberId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Path is "/login/facebook" or "/login/email", sent with method GET.
        app.logEventAction(Tools.getLogEntry(params, "/login/" + (loggedByFacebook ? "facebook" : "email"), "GET"), false);
    }

    /**
     * Set by the first Back press on the gender or likes and dislikes screen and cleared 2000 ms
     * later.
     */
    private boolean doubleBackToExitPressedOnce;

    /**
     * Other fragments use the default Back handling, which pops the back stack. On the gender and
     * likes and dislikes screens the account already exists, so a second press within 2 seconds
     * finishes with RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        boolean properFragment = false;
        if ((currentFragment == HandledFragment.REGISTER_GENDER_FRAGMENT || currentFragment == HandledFragment.LIKES_DISLIKES_FRAGMENT)) {
            properFragment = true;
        }
        if (!properFragment) {
            super.onBackPressed();
        } else {
            if (doubleBackToExitPressedOnce) {
                setResult(RESULT_OK);
                finish();
                return;
            }
            this.doubleBackToExitPressedOnce = true;
            showCrouton(R.string.back_to_exit, CROUTON_CONFIRMATION);
            uiThread().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * Event posted by onLoginRequestError. The message may be null when the token request gave
     * none.
     */
    public class LoginRequestErrorEvent {
        public final String errorMsg;

        public LoginRequestErrorEvent(final String err) {
            this.errorMsg = err;
        }
    }

    /**
     * Event posted by onStartProgress: state is true when a request begins and false when it ends.
     */
    public static class LoginStartProgressEvent {
        public final boolean state;

        public LoginStartProgressEvent(final boolean state) {
            this.state = state;
        }
    }
}
