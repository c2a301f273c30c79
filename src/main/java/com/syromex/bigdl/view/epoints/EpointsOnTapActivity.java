/*
 * Runs the tap-to-earn flow. On the scan step the Rad client beams; a successful read is resolved
 * with an AppdockRequest, and the reward type decides between claiming epoints directly and
 * showing a local-cause or match picker. The picker's donate and keepPoints callbacks then send an
 * EpointsRewardRequest and move to a success or failure step. showFragment switches steps, and
 * every step except scan stops beaming. With a proximity sensor, beaming follows near and far
 * readings; without one it starts whenever scanning is active. Rad is fetched and initialized in
 * onResume and released in onPause.
 */
package com.syromex.bigdl.view.epoints;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.AppdockResponse;
import com.syromex.bigdl.core.view.ToolbarActivity;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.epoints.EpointsData;
import com.syromex.bigdl.data.epoints.EpointsRewardRequest;
import com.syromex.bigdl.data.location.LocationData;
import com.syromex.bigdl.old.requests.AppdockRequest;
import com.brabera.rad.RadManager;
import com.brabera.rad.api.Rad;
import com.brabera.rad.api.RadListener;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import timber.log.Timber;

@EActivity
public class EpointsOnTapActivity extends ToolbarActivity implements SensorEventListener, RadListener,
        EotFailureFragment.EotFailureNavigationListener, EotSuccessFragment.SuccessNavigationListener,
        EotLocalFragment.DonationListener {

    /**
     * Step ids passed to showFragment and stored in currentFragment; this class only compares them
     * for equality.
     */
    public static final int SCAN_FRAGMENT = 1;
    public static final int SUCCESS_FRAGMENT = 2;
    public static final int FAILURE_FRAGMENT = 3;
    public static final int LOCAL_CAUSE_PICKER = 4;
    public static final int LOCAL_CAUSE_FAILURE_MALE = 5;
    public static final int LOCAL_CAUSE_FAILURE_FEMALE = 6;
    public static final int LOCAL_CAUSE_KEEP_SUCCESS = 7;
    public static final int DONATE_SUCCESS_MALE = 8;
    public static final int DONATE_SUCCESS_FEMALE = 9;
    public static final int MATCH_PICKER = 10;

    @ViewById(R.id.fragment_container)
    protected ViewGroup fragmentContainer;

    /**
     * Starts at -1 so the first showFragment call always switches. Asking for the step already
     * shown is ignored; for example, onRetryClick while scanning changes nothing.
     */
    public int currentFragment = -1;

    @Bean
    protected EpointsData epointsData;

    @Bean
    protected LocationData locationData;

    /**
     * Filled once from the last known location; a value already set is kept.
     */
    private LatLng position;

    /**
     * Null until the first onResume, which is why showFragment checks it. It is re-fetched on
     * every resume because onPause releases it.
     */
    private Rad rad;

    private SensorManager sensorManager;

    private Vibrator vibrator;

    private Sensor sensor;

    /**
     * Proximity threshold: a reading below it counts as near. It starts at 1 and is replaced by
     * the sensor's maximum range once the listener is registered in onResume.
     */
    private float mFar = 1f;

    @Bean
    AnalyticsData analyticsData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Get rewarded");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Null when the device has no proximity sensor; every use checks it together with the
        // proximity system feature.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        getLocation();

        // Runs before onResume, so rad is still null and no beaming starts here; onResume starts
        // it for the scan step.
        showFragment(SCAN_FRAGMENT, null, null, null);

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_epoints_tap;
    }

    @Override
    protected boolean isToolbarMandatory() {
        return false;
    }

    @Override
    public ViewGroup getViewForCroutonBind() {
        return fragmentContainer;
    }

    /**
     * Replaces the container's fragment with the one for newFragment and sets action bar
     * visibility. The success, donate-success, picker and keep-success steps read fields of
     * result, so they need a non-null result. An id with no case still updates currentFragment and
     * commits an empty transaction.
     */
    public void showFragment(int newFragment, AppdockResponse result, String appdockID, AppdockResponse.LocalCause localCause) {
        if (currentFragment != newFragment) {

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // Set before the switch so onSensorChanged already sees the new step when deciding
            // whether to beam.
            currentFragment = newFragment;

            switch (newFragment) {

                case SCAN_FRAGMENT:

                    transaction.replace(R.id.fragment_container, EotScanFragment_.builder().build());

                    setActionBarVisibility(true);

                    // Without a proximity sensor nothing else starts beaming on the scan step.
                    if (rad != null && !rad.isBeaming()
                            && !(getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY) && sensor != null)) {
                        startBeaming();
                    }

                    break;

                case SUCCESS_FRAGMENT:

                    // result.epoints is a String; Integer.parseInt throws NumberFormatException if
                    // it is not a whole number.
                    transaction.replace(R.id.fragment_container, EotSuccessFragment_.builder()
                            .epointsCount(Integer.parseInt(result.epoints))
                            .build());

                    setActionBarVisibility(false);

                    if (rad != null && rad.isBeaming()) {
                        rad.stopBeaming();
                    }
                    break;

                case DONATE_SUCCESS_MALE:

                    // The donate-success builder takes the epoints string as is, unlike the
                    // success steps, which parse it to an int.
                    transaction.replace(R.id.fragment_container, EotDonateSuccessFragment_.builder()
                            .male(true)
                            .epointsCount(result.epoints)
                            .localCause(localCause)
                            .build());

                    setActionBarVisibility(false);

                    if (rad != null && rad.isBeaming()) {
                        rad.stopBeaming();
                    }
                    break;

                case DONATE_SUCCESS_FEMALE:

                    transaction.replace(R.id.fragment_container, EotDonateSuccessFragment_.builder()
                            .male(false)
                            .epointsCount(result.epoints)
                            .localCause(localCause)
                            .build());

                    setActionBarVisibility(false);

                    if (rad != null && rad.isBeaming()) {
                        rad.stopBeaming();
                    }
                    break;

                case FAILURE_FRAGMENT:

                    transaction.replace(R.id.fragment_container, EotFailureFragment_.builder().build());

                    setActionBarVisibility(false);

                    if (rad != null && rad.isBeaming()) {
                        rad.stopBeaming();
                    }


                    break;

                case LOCAL_CAUSE_PICKER:

                    Fragment fragment;

                    // LOCAL_CAUSE responses get the local-only picker; a USER_ONLY response that
                    // carries local causes gets EotLocalFragment without the match flag.
                    if (result.getRewardType() == AppdockResponse.RewardType.LOCAL_CAUSE) {

                        fragment = EotLocalOnlyFragment_.builder()
                                .appdockResponse(result)
                                .appdockID(appdockID)
                                .build();

                    } else {

                        fragment = EotLocalFragment_.builder()
                                .appdockResponse(result)
                                .appdockID(appdockID)
                                .build();
                    }

                    transaction.replace(R.id.fragment_container, fragment);

                    setActionBarVisibility(false);

                    if (rad != null && rad.isBeaming()) {
                        rad.stopBeaming();
                    }


                    break;

                case MATCH_PICKER:

                    // Same picker as for USER_ONLY with causes, but built with matchFound set.
                    Fragment localFragment = EotLocalFragment_.builder()
                            .matchFound(true)
                            .appdockResponse(result)
                            .appdockID(appdockID)
                            .build();

                    transaction.replace(R.id.fragment_container, localFragment);

                    setActionBarVisibility(false);

                    if (rad != null && rad.isBeaming()) {
                        rad.stopBeaming();
                    }

                    break;

                case LOCAL_CAUSE_FAILURE_MALE:

                    transaction.replace(R.id.fragment_container, EotDonateFailureFragment_.builder()
                            .male(true)
                            .build());

                    setActionBarVisibility(false);

                    if (rad != null && rad.isBeaming()) {
                        rad.stopBeaming();
                    }


                    break;

                case LOCAL_CAUSE_FAILURE_FEMALE:

                    transaction.replace(R.id.fragment_container, EotDonateFailureFragment_.builder().build());

                    setActionBarVisibility(false);

                    if (rad != null && rad.isBeaming()) {
                        rad.stopBeaming();
                    }

                    break;

                case LOCAL_CAUSE_KEEP_SUCCESS:

                    transaction.replace(R.id.fragment_container, EotSuccessFragment_.builder()
                            .localCause(true)
                            .epointsCount(Integer.parseInt(result.epoints))
                            .build());

                    setActionBarVisibility(false);

                    if (rad != null && rad.isBeaming()) {
                        rad.stopBeaming();
                    }

                    break;
            }

            // commitAllowingStateLoss lets a request callback switch steps even after the activity
            // state has been saved, where commit would throw; such a change can be lost if the
            // activity is recreated.
            transaction.commitAllowingStateLoss();

        }
    }

    private void getLocation() {

        if (position == null) {
            position = locationData.getLastKnownLocation();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Beaming is stopped before release so the client is idle when released.
        if (rad.isBeaming()) {
            rad.stopBeaming();
        }

        // Stops proximity events while paused; onResume registers the listener again.
        sensorManager.unregisterListener(this);

        rad.release();

    }

    @Override
    protected void onResume() {
        super.onResume();

        rad = RadManager.getInstance();

        boolean radInit = false;

        try {
            // Any exception thrown by initialize is logged and leaves radInit false, which leads
            // to the toast and finish below.
            radInit = rad.initialize(BaseApp_.getInstance(), this);
        } catch (Exception e) {
            Timber.e("Error: Unable to initialize RAD!");
        }

        if (radInit) {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY) && sensor != null) {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
                // With the maximum range as threshold, any reading below full range counts as
                // near, e.g. range 5: reading 0 is near, reading 5 is far.
                mFar = sensor.getMaximumRange();
            } else if (currentFragment == SCAN_FRAGMENT) {
                // Fallback scenario, when no Proximity Sensor
                startBeaming();
            }
        } else {
            Toast.makeText(this, "Error: Unable to initialize RAD!", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Posts to the UI thread, so request callbacks can change action bar visibility from any
     * thread.
     */
    protected void setActionBarVisibility(final boolean visible) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getSupportActionBar() != null) {
                    if (visible) {
                        getSupportActionBar().show();
                    } else {
                        getSupportActionBar().hide();
                    }
                }
            }
        });

    }

    private void startBeaming() {
        rad.startBeaming(Rad.EPOINTS_ON_TAP, null);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            float distance = event.values[0];

            // Starts beaming only when something is near, nothing is beaming yet and the scan step
            // is shown. Stopping on a far reading ignores the step, since every other step already
            // stopped beaming.
            if (distance < mFar && !rad.isBeaming() && currentFragment == SCAN_FRAGMENT) {
                Timber.d("Initiated beaming...");

                startBeaming();

            } else if (distance >= mFar && rad.isBeaming()) {
                Timber.d("Stopping...");
                rad.stopBeaming();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Only accuracy changes from sensors other than proximity are logged.
        if (sensor.getType() != Sensor.TYPE_PROXIMITY) {
            Timber.e("Proximity: " + accuracy);
        }
    }

    /**
     * Rad callback with the read string, which is used as the appdock id. The vibration pattern
     * starts at once: 200 ms on, 100 ms off, 500 ms on, and -1 means no repeat. It fires before
     * the request result is known.
     */
    @Override
    public void onSuccess(final String s) {

        new AppdockRequest(s) {

            @Override
            protected void success(AppdockResponse result) {
                // The ringtone plays only after a successful lookup; a failed lookup switches to
                // the failure step silently.
                handleResult(result, s);
                playRingtone();
            }

            @Override
            protected void failure() {

                showFragment(FAILURE_FRAGMENT, null, null, null);

            }

        }.start();

        vibrator.vibrate(new long[]{0, 200, 100, 500}, -1);

    }

    /**
     * AndroidAnnotations runs this on a background thread 400 ms after the call. Any exception,
     * such as no default notification sound, is only printed.
     */
    @Background(delay = 400)
    protected void playRingtone() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleResult(AppdockResponse response, String appdockID) {
        // Any other reward type shows no new step and leaves the current one in place.
        switch (response.getRewardType()) {
            case USER_ONLY:
                // Reads localCauses.size(), so the list must be non-null. An empty list claims the
                // points directly; otherwise the user picks a cause.
                if (response.localCauses.size() == 0) {
                    claimEpointsUserOnly(response, appdockID);
                } else {
                    showFragment(LOCAL_CAUSE_PICKER, response, appdockID, null);
                }
                break;
            case LOCAL_CAUSE:
                showFragment(LOCAL_CAUSE_PICKER, response, appdockID, null);
                break;
            case MATCH_FUND:
                showFragment(MATCH_PICKER, response, appdockID, null);
                break;
        }
    }

    private void claimEpointsUserOnly(final AppdockResponse response, final String appdockID) {

        new EpointsRewardRequest(appdockID, null, null) {

            @Override
            protected void success(String result) {
                super.success(result);
                // The balance refresh is requested before the success step is shown.
                epointsData.requestUpdateEpointsBalance();
                showFragment(SUCCESS_FRAGMENT, response, appdockID, null);
            }

            @Override
            protected void failure() {
                super.failure();
                // Unlike the other failures, this one passes the appdock id along, though the
                // failure step does not use it.
                showFragment(FAILURE_FRAGMENT, null, appdockID, null);
            }

        }.start();

    }

    @Override
    public void onError(int errorCode) {
        showFragment(FAILURE_FRAGMENT, null, null, null);
    }

    @Override
    public void onCancelClick() {
        finish();
    }

    @Override
    public void onRetryClick() {
        showFragment(SCAN_FRAGMENT, null, null, null);
    }

    @Override
    public void onOkClick() {
        finish();
    }

    @Override
    public void donate(final AppdockResponse.LocalCause localCause, final String appdockID, final AppdockResponse response) {

        final ProgressDialog dialog = new ProgressDialog(this, R.style.bigdl_dialog);
        dialog.show();

        ProgressBar spinner = new ProgressBar(this);

        dialog.setContentView(spinner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Sends the response's reward type with the chosen cause's id; keepPoints sends the same
        // request with a null cause id.
        new EpointsRewardRequest(appdockID, response.rewardType, localCause.id) {

            @Override
            protected void success(String result) {

                // USER_ONLY responses end on DONATE_SUCCESS_MALE, while LOCAL_CAUSE and MATCH_FUND
                // end on DONATE_SUCCESS_FEMALE. The failure branch below maps them the same way.
                int fragment = DONATE_SUCCESS_MALE;

                if (response.getRewardType() == AppdockResponse.RewardType.LOCAL_CAUSE ||
                        response.getRewardType() == AppdockResponse.RewardType.MATCH_FUND) {
                    fragment = DONATE_SUCCESS_FEMALE;
                }

                super.success(result);
                showFragment(fragment, response, appdockID, localCause);
                // The progress dialog is dismissed only after the step has switched, on both
                // success and failure.
                dialog.dismiss();
            }

            @Override
            protected void failure() {
                int fragment = LOCAL_CAUSE_FAILURE_MALE;
                if (response.getRewardType() == AppdockResponse.RewardType.LOCAL_CAUSE ||
                        response.getRewardType() == AppdockResponse.RewardType.MATCH_FUND) {
                    fragment = LOCAL_CAUSE_FAILURE_FEMALE;
                }

                super.failure();
                showFragment(fragment, null, appdockID, null);
                dialog.dismiss();
            }

        }.start();

    }

    @Override
    public void keepPoints(final AppdockResponse response, final String appdockID) {

        final ProgressDialog dialog = new ProgressDialog(this, R.style.bigdl_dialog);
        dialog.show();
        ProgressBar spinner = new ProgressBar(this);

        dialog.setContentView(spinner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        new EpointsRewardRequest(appdockID, response.rewardType, null) {

            @Override
            protected void success(String result) {
                super.success(result);
                // Keeping the points refreshes the balance; the donate path does not.
                epointsData.requestUpdateEpointsBalance();
                showFragment(LOCAL_CAUSE_KEEP_SUCCESS, response, appdockID, null);
                dialog.dismiss();
            }

            @Override
            protected void failure() {
                super.failure();
                // Failure always shows LOCAL_CAUSE_FAILURE_MALE, whatever the reward type.
                showFragment(LOCAL_CAUSE_FAILURE_MALE, null, appdockID, null);
                dialog.dismiss();
            }

        }.start();

    }
}
