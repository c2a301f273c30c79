/*
 * Beams the coupon barcode through the RAD library while the screen is visible and reports the
 * outcome to CouponRadActivity. On resume it sets up RAD. If a proximity sensor exists, beaming
 * runs only while something is within the sensor's range; otherwise it starts at once. On pause,
 * beaming stops, the sensor listener is removed and RAD is released, so each resume starts again
 * from scratch. RAD's success and error callbacks go to the activity's onBarcodeScanSuccess and
 * onBarcodeScanError.
 */
package com.syromex.bigdl.view.deal.detail.redeeming;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.TextView;
import android.widget.Toast;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.data.analytics.GoogleAnalyticsScreen;
import com.brabera.rad.RadManager;
import com.brabera.rad.api.Rad;
import com.brabera.rad.api.RadListener;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

import timber.log.Timber;

@GoogleAnalyticsScreen(R.string.analytics_screen_coupon_scan)
@EFragment(R.layout.fragment_scan)
public class ScanFragment extends BaseFragment implements SensorEventListener, RadListener {

    /**
     * Set in onAttach; the cast means only CouponRadActivity can host this fragment.
     */
    CouponRadActivity couponRadActivity;

    @FragmentArg
    protected String barcode;

    @FragmentArg
    protected int barcodeEnumType = -1;

    @FragmentArg
    protected String infoText;

    @ViewById(R.id.barcode_scan_info)
    protected TextView scanInfo;

    @SystemService
    protected SensorManager sensorManager;
    protected Sensor sensor;

    @AfterInject
    protected void aAfterInject() {
        // Looked up once after injection; it is null on devices without a proximity sensor, and
        // onResume then beams without waiting.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        couponRadActivity = (CouponRadActivity) activity;
    }

    @AfterViews
    protected void afterViews() {
        scanInfo.setText(infoText);
    }

    /**
     * This is the reading treated as far; it is replaced by the sensor's maximum range when the
     * listener is registered.
     */
    private float mFar = 1f;

    protected Rad rad;

    @Override
    public void onResume() {
        super.onResume();

        rad = RadManager.getInstance();

        boolean radInitialized = false;

        try {
            radInitialized = rad.initialize(BaseApp_.getInstance(), this);
        } catch (Exception e) {
            Timber.e("Error: Unable to initialize RAD!");
        }

        if (radInitialized) {
            boolean hasProx = couponRadActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
            if (hasProx && sensor != null) {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);

                // Any reading below the maximum range counts as near: with a range of 5, a reading
                // of 0 starts beaming and 5 stops it.
                mFar = sensor.getMaximumRange();
            } else {
                startBeaming();
            }
        } else {
            // Without RAD the coupon cannot be beamed, so the whole activity closes.
            Toast.makeText(couponRadActivity, "Error: Unable to initialize RAD!", Toast.LENGTH_SHORT).show();
            couponRadActivity.finish();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        stopBeaming();
        sensorManager.unregisterListener(this);
        rad.release();
    }

    @Override
    public void onSuccess(String str) {
        couponRadActivity.onBarcodeScanSuccess(str);
    }

    @Override
    public void onError(int error) {
        couponRadActivity.onBarcodeScanError(error);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        if (sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            float current = sensorEvent.values[0];

            // Near starts beaming and far stops it; the isBeaming checks keep repeated readings
            // from starting or stopping a beam twice.
            if (current < mFar) {
                if (!rad.isBeaming()) {
                    Timber.d("Initiated beaming…");
                    startBeaming();
                }
            } else if (current >= mFar) {
                if (rad.isBeaming()) {
                    Timber.d("Stopping…");
                    stopBeaming();
                }
            }

        }
    }

    private void startBeaming() {
        rad.startBeaming(barcodeEnumType, barcode);
    }

    private void stopBeaming() {
        // A stop is sent only while RAD exists and a beam is running.
        if (rad != null && rad.isBeaming()) rad.stopBeaming();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        if (sensor.getType() != Sensor.TYPE_PROXIMITY) {
            Timber.e("Proximity: " + i);
        }

    }

}
