/*
 * Runs one coupon redemption inside a single fragment container. It shows the scanner first; a
 * valid scan asks DealsData to redeem the deal's coupon, and the outcome leads to a success
 * fragment, a success fragment with related deals, or a failure fragment. Replies come back to the
 * methods marked @Subscribe. Each handler accepts only the reply whose tag or request id matches a
 * request this activity made, giving the chain validQrCodeScanned, unlockCoupon, onRedeemingEvent,
 * requestDeals, onDealsListResult, showFragment. currentFragment survives recreation and drives
 * back navigation and toolbar visibility, and the result code tells the caller whether the coupon
 * was redeemed.
 */
package com.syromex.bigdl.view.qr;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.Logger;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.core.model.LocationList;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.view.ToolbarActivity;
import com.syromex.bigdl.data.deal.DealsData;
import com.syromex.bigdl.data.deal.OfflineCouponDeal;
import com.syromex.bigdl.data.location.LocationData;
import com.syromex.bigdl.old.requests.BranchLocationsRequest;
import com.syromex.bigdl.view.deal.detail.DealDetailActivity_;
import com.syromex.bigdl.view.deal.detail.redeeming.FailureFragment;
import com.syromex.bigdl.view.deal.detail.redeeming.FailureFragment_;
import com.syromex.bigdl.view.deal.detail.redeeming.SuccessFragment;
import com.syromex.bigdl.view.deal.detail.redeeming.SuccessFragment_;
import com.syromex.bigdl.view.deal.detail.redeeming.SuccessWithDealsFragment;
import com.syromex.bigdl.view.deal.detail.redeeming.SuccessWithDealsFragment_;
import com.pgssoft.gimbus.Subscribe;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

@EActivity
public class QrScannerActivity extends ToolbarActivity implements QrScannerFragment.OnQrScannedListener,
        FailureFragment.OnTryAgainFromFailureListener, SuccessWithDealsFragment.OnShowAnotherDetailsListener {

    /**
     * Result codes returned to the caller. Their values differ from RESULT_OK (-1) and
     * RESULT_CANCELED (0).
     */
    public static final int RESULT_COUPON_REDEEMED = 2;
    public static final int RESULT_COUPON_REDEEMING_ERROR = 3;

    /**
     * Ids stored in currentFragment. The field's default of 0 matches none of them, so the first
     * showFragment(SCAN_FRAGMENT) call is not skipped as a repeat.
     */
    private static final int SCAN_FRAGMENT = 1;
    private static final int SUCCESS_FRAGMENT = 2;
    private static final int FAILURE_FRAGMENT = 3;
    private static final int SUCCESS_FRAGMENT_DEALS = 4;

    private static final String LOG_SUCCESS = "success";
    private static final String LOG_FAILED = "failed";
    private static final String LOG_CANCELED = "canceled";

    @App
    protected BaseApp app;
    @Bean
    protected DealsData dealsData;
    @Bean
    protected LocationData locationData;

    @Extra
    protected String branchId;
    @Extra
    protected Deal deal;
    @Extra
    protected String expectedQr;
    @Extra
    protected LatLng lastUserPosition;
    /**
     * Saved and restored with the instance state, so after recreation the restored fragment and
     * this id still agree.
     */
    @InstanceState
    public int currentFragment;

    private List<Deal> deals;
    /**
     * Tag returned by redeemCoupon. onRedeemingEvent ignores events carrying any other tag, and
     * before any redemption the tag is 0.
     */
    private long redeemingTag;
    /**
     * Request id of the related-deals query. onDealsListResult acts only on results carrying this
     * id.
     */
    private long lastRelatedCouponsListRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The scanner is added only on first creation; on recreation the fragment manager restores
        // whichever fragment was showing.
        if (savedInstanceState == null) {
            showFragment(SCAN_FRAGMENT);
        }
    }

    @AfterViews
    protected void afterViews() {

        // Every later step reads deal, so without one the screen shows an error toast and closes.
        if (deal == null) {
            Toast.makeText(this, R.string.qr_fatal_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(deal.title);
        setSupportActionBar(toolbar);
        setToolbarVisibility();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Falls back to the last known location. The branch lookup and the success fragments use
        // this position.
        if (lastUserPosition == null) {
            lastUserPosition = locationData.getLastKnownLocation();
        }

        // The reply is handled in onCouponDetailsResult, which closes the screen if the coupon is
        // no longer available.
        dealsData.requestCouponDetails(getUniqueAndPersistentTag(), deal.id);

        // A branch id is fetched only when the caller did not pass one in.
        if (TextUtils.isEmpty(branchId)) {
            tryToDownloadBranchId();
        }
    }

    @Override
    public void onBackPressed() {
        // Back from the failure screen returns to scanning instead of leaving. Leaving from the
        // scanner is logged as a cancellation, and other screens finish with whatever result was
        // already set.
        if (currentFragment == FAILURE_FRAGMENT) {
            showFragment(SCAN_FRAGMENT);
        } else {
            if (currentFragment == SCAN_FRAGMENT)
                log(LOG_CANCELED, null);
            super.onBackPressed();
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_qr_scanner;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow follows the same path as the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void validQrCodeScanned(String scannedQr) {
        // Logs the scanned text and starts redemption. The screen changes only when the redemption
        // events arrive.
        log(LOG_SUCCESS, scannedQr);
        unlockCoupon();
    }

    @Override
    public void badQrCodeScanned() {
        // A bad scan is only logged, and the scanner fragment keeps decoding.
        log(LOG_FAILED, null);
    }

    @Override
    public void failureTryAgainClicked() {
        showFragment(SCAN_FRAGMENT);
    }

    @Override
    public void showDealDetails(Deal deal) {
        // Opened with request code 110, which onActivityResult checks for.
        DealDetailActivity_
                .intent(this)
                .deal(deal)
                .closestStore(deal.closestStore)
                .userPosition(lastUserPosition)
                .startForResult(110);
    }

    /**
     * Does nothing if the requested fragment is already showing or the activity is destroyed.
     * Otherwise each known id replaces the container's content and updates currentFragment, and
     * the three outcome screens also set the activity result. An unknown id still commits an empty
     * transaction and leaves currentFragment unchanged.
     */
    public void showFragment(int newFragment) {
        Timber.d("showFragment(%s)", newFragment);
        if (currentFragment == newFragment || isDestroyed())
            return;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        switch (newFragment) {
            case SCAN_FRAGMENT:
                QrScannerFragment scanFragment = QrScannerFragment_.builder()
                        .expectedQr(expectedQr)
                        .build();
                transaction.replace(R.id.qr_fragment_container, scanFragment);
                currentFragment = SCAN_FRAGMENT;
                break;
            case SUCCESS_FRAGMENT:
                SuccessFragment successFragment = SuccessFragment_.builder().position(lastUserPosition).coupon(deal.title).build();
                transaction.replace(R.id.qr_fragment_container, successFragment);
                currentFragment = SUCCESS_FRAGMENT;
                setResult(RESULT_COUPON_REDEEMED);
                break;
            case FAILURE_FRAGMENT:
                FailureFragment failureFragment = FailureFragment_.builder().build();
                transaction.replace(R.id.qr_fragment_container, failureFragment);
                currentFragment = FAILURE_FRAGMENT;
                setResult(RESULT_COUPON_REDEEMING_ERROR);
                break;
            case SUCCESS_FRAGMENT_DEALS:

                Fragment fragment = SuccessWithDealsFragment_.builder()
                        .deals(new SuccessWithDealsFragment.ParcelableDealsList(deals))
                        .chainName(deal.chainName)
                        .coupon(deal.title)
                        .build();

                transaction.replace(R.id.qr_fragment_container, fragment);
                currentFragment = SUCCESS_FRAGMENT_DEALS;
                setResult(RESULT_COUPON_REDEEMED);
                break;
            default:
                Timber.e("Unknown fragment!");
                break;
        }
        // commitAllowingStateLoss does not throw if state has already been saved, for example when
        // an event arrives while the activity is stopped. Such a change can be lost when the
        // activity is restored.
        transaction.commitAllowingStateLoss();
        setToolbarVisibility();
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SCAN_FRAGMENT, SUCCESS_FRAGMENT, FAILURE_FRAGMENT})
    private @interface SelectedFragment {
    }

    /**
     * A source-only lint hint that limits log's cause argument to the three LOG_ strings.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({LOG_SUCCESS, LOG_FAILED, LOG_CANCELED})
    private @interface LogCause {
    }

    /**
     * Does nothing while toolbar is null. Otherwise the toolbar is visible only on the scanner and
     * related-deals screens.
     */
    private void setToolbarVisibility() {
        if (toolbar != null) {
            if (currentFragment != SCAN_FRAGMENT && currentFragment != SUCCESS_FRAGMENT_DEALS)
                toolbar.setVisibility(View.GONE);
            else
                toolbar.setVisibility(View.VISIBLE);
        }
    }

    private void tryToDownloadBranchId() {
        Timber.i("tryToDownloadBranchId()");
        // Without a position no request is made, and branchId stays empty.
        if (lastUserPosition != null) {
            new BranchLocationsRequest(deal.id, lastUserPosition, 2000, 1) {
                @Override
                public void success(LocationList result) {
                    Timber.i("tryToDownloadBranchId()$success");
                    // Takes the first returned location's id. If the result is empty or the
                    // request fails, branchId keeps its old value, and later logs send that value.
                    if (result != null && result.results != null && result.results.size() > 0) {
                        branchId = result.results.get(0).id;
                    }
                }

                @Override
                public void failure() {
                    Timber.e("tryToDownloadBranchId()$failure");
                }
            }.start();
        }
    }

    private void unlockCoupon() {
        Timber.i("unlockCoupon()");
        // The tag lets onRedeemingEvent match this redemption's events.
        redeemingTag = dealsData.redeemCoupon(deal.id);
    }

    public void log(@LogCause String cause, @Nullable String scannedQr) {
        Timber.i("log(%s)", cause);
        // Nothing is logged without an app or a deal.
        if (app == null || deal == null)
            return;

        // Failed and cancelled events pass no scanned text, so they report the expected QR
        // instead.
        if (TextUtils.isEmpty(scannedQr))
            scannedQr = expectedQr;

        JSONObject params = new JSONObject();
        try {
            params.put("branch_id", branchId);
            params.put("barcode", deal.barcode);
            params.put("qr", scannedQr);
            params.put("offline", !Tools.isConnectedToInternet());
        } catch (JSONException e) {
            Timber.e(e);
        }

        // For example, deal id 42 with cause failed gives the path /deals/42/coupons/scan/failed,
        // sent as a PUT entry.
        app.logEventAction(Logger.getLogEntry(params, "/deals/" + deal.id + "/coupons/scan/" + cause, "PUT"), false);
    }

    /**
     * AndroidAnnotations runs this on a background thread after a 200 ms delay. Any exception,
     * including one from a null ringtone, is only logged.
     */
    @Background(delay = 200)
    protected void playRingtone() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    @Subscribe
    public void onCouponDetailsResult(DealsData.CouponDetailsResult event) {
        // Acts only on the reply to this activity's own request, matching both tag and deal id. An
        // unavailable coupon ends the screen with the error result.
        if (getUniqueAndPersistentTag().equals(event.tag)
                && TextUtils.equals(deal.id, event.dealId) && event.couponDetails != null) {
            if (!event.couponDetails.available) {
                setResult(RESULT_COUPON_REDEEMING_ERROR);
                finish();
            }
        }
    }

    @Subscribe
    public void onRedeemingEvent(@NonNull OfflineCouponDeal event) {
        Timber.i("onRedeemingEvent(%s)", event);
        if (TextUtils.equals(deal.id, event.dealId) && redeemingTag == event.tag) {
            switch (event.state) {
                // Offline and redeemed states are both treated as success. Success is shown only
                // after the related-coupons query for the deal's chain returns.
                case OfflineCouponDeal.STATE_OFFLINE:
                case OfflineCouponDeal.STATE_REDEEMED:
                    // Redeemed: look for related deals of the same chain
                    lastRelatedCouponsListRequest = dealsData.requestDeals(
                            DealsData.Config.builder()
                                    .setStreamType(DealsData.STREAM_RELATED_COUPONS_NEARBY)
                                    .setLocation(locationData.getLastKnownLocation())
                                    .setChainId(deal.chainId)
                                    .build());
                    break;
                // Logs the failure and shows the failure screen, which also sets
                // RESULT_COUPON_REDEEMING_ERROR.
                case OfflineCouponDeal.STATE_NO_MORE_COUPONS:
                    log(LOG_FAILED, null);
                    showFragment(FAILURE_FRAGMENT);
                    break;
                // Other states are ignored, so the screen keeps waiting.
                default:
                    break;
            }
        }
    }

    @Subscribe
    public void onDealsListResult(DealsData.DealsListResult result) {
        Timber.d("onDealsListResult(%s)", result);
        if (result.config.requestId == lastRelatedCouponsListRequest) {
            // The related-deals screen is shown unless the list is empty or its only entry is the
            // deal just redeemed. For example, [] and [this deal] give the plain success screen,
            // while [other] and [this deal, other] give the deals screen.
            if (result.deals.size() != 0 && (result.deals.size() != 1 || !result.deals.get(0).id.equals(deal.id))) {
                this.deals = result.deals;
                showFragment(SUCCESS_FRAGMENT_DEALS);
            } else {
                showFragment(SUCCESS_FRAGMENT);
            }
            // The ringtone plays for either success screen.
            playRingtone();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 110:
                // If the detail screen reports a redemption or an error, that code is passed to
                // this activity's caller and this screen closes. Any other result leaves it open.
                if (resultCode == QrScannerActivity.RESULT_COUPON_REDEEMED
                        || resultCode == QrScannerActivity.RESULT_COUPON_REDEEMING_ERROR) {
                    setResult(resultCode);
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
