/*
 * Drives redeeming one coupon by beaming its barcode. It checks the barcode type, shows a scanning
 * fragment, then switches between scan, success, success-with-related-deals and failure fragments
 * as events arrive. A beam reported by ScanFragment asks DealsData to redeem the coupon and keeps
 * the returned tag. The matching OfflineCouponDeal event either requests nearby related coupons or
 * shows failure, and the matching deals list picks which success screen appears. Each step is
 * logged as a PUT entry under the deal id, and the result is set to 2 on success and 3 on failure
 * or unavailability.
 */
package com.syromex.bigdl.view.deal.detail.redeeming;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.core.model.LocationList;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.view.BaseActivity;
import com.syromex.bigdl.data.deal.DealsData;
import com.syromex.bigdl.data.deal.OfflineCouponDeal;
import com.syromex.bigdl.data.location.LocationData;
import com.syromex.bigdl.old.requests.BranchLocationsRequest;
import com.syromex.bigdl.view.deal.detail.DealDetailActivity_;
import com.pgssoft.gimbus.Subscribe;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

@EActivity
public class CouponRadActivity extends BaseActivity implements FailureFragment.OnTryAgainFromFailureListener, SuccessWithDealsFragment.OnShowAnotherDetailsListener {

    /**
     * These are the ids showFragment accepts; currentFragment holds one of them, or -1 before the
     * first fragment is shown.
     */
    public static final int SCAN_FRAGMENT = 1;
    public static final int SUCCESS_FRAGMENT = 2;
    public static final int FAILURE_FRAGMENT = 3;
    public static final int SUCCESS_FRAGMENT_DEALS = 4;
    /**
     * These are the barcode type names accepted from the barcodeType extra; onCreate rewrites UPC
     * to UPC-A.
     */
    private static final String UPC_A = "UPC-A";
    private static final String EAN_13 = "EAN-13";
    private static final String EAN_8 = "EAN-8";
    private static final String UPC = "UPC";

    private List<Deal> deals;

    @Bean protected DealsData dealsData;
    @Bean protected LocationData locationData;

    @App BaseApp app;

    @Extra public String barcodeType;
    @Extra public String barcode;
    @Extra public String chainId;
    @Extra public String chainName;
    @Extra public LatLng currentUserPosition;
    @Extra public String dealTitle;
    @Extra public String dealId;

    /**
     * Holds the request id of the latest related-coupons query, so onDealsListResult ignores deal
     * lists returned for other requests.
     */
    private long lastRelatedCouponsListRequest;

    public int currentFragment = -1;


    /**
     * Holds the nearest branch id found in afterViews; it stays null until that request succeeds
     * and is sent with every log entry.
     */
    private String branchId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a barcode there is nothing to beam, so the activity closes at once.
        if (barcode == null) {
            finish();
        } else {
            // The type is normalized before it is checked, so "UPC" becomes "UPC-A" and maps to 0;
            // a missing or unknown type such as "QR" gives -1 and closes the screen with a toast.
            barcodeType = translateBarcodeType(barcodeType);
            if (barcodeType == null || getBarcodeEnumType(barcodeType) == -1) {
                Toast.makeText(this, R.string.coupon_is_unavailable, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            showFragment(SCAN_FRAGMENT);

            // The unique tag lets onCouponDetailsResult tell its own reply from replies requested
            // by other screens.
            dealsData.requestCouponDetails(getUniqueAndPersistentTag(), dealId);
        }
    }

    @Subscribe
    public void onCouponDetailsResult(DealsData.CouponDetailsResult details) {
        if (!getUniqueAndPersistentTag().equals(details.tag)) {
            return;
        }

        if (!TextUtils.equals(dealId, details.dealId)) {
            return;
        }

        // A deal reported as no longer available ends the flow with result 3, the same code the
        // failure screen sets; missing details leave the flow running.
        if (details.couponDetails != null && !details.couponDetails.available) {
            setResult(3);
            finish();
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_rad;
    }

    /**
     * Holds the tag returned by redeemCoupon; an event with a different tag belongs to another
     * redeem request and is ignored.
     */
    private long redeemingTag;

    @Subscribe
    private void onRedeemingEvent(@NonNull OfflineCouponDeal event) {
        Timber.d("onRedeemingEvent [dealId: " + dealId  + " ]: " + event);
        if (!TextUtils.equals(dealId, event.dealId)) {
            return;
        }

        if (redeemingTag != event.tag) {
            return;
        }

        switch (event.state) {
            // Offline and redeemed both count as success: related coupons from the same chain near
            // the last known location are requested, and the success screen is chosen when that
            // list arrives.
            case OfflineCouponDeal.STATE_OFFLINE:
            case OfflineCouponDeal.STATE_REDEEMED:
                lastRelatedCouponsListRequest = dealsData.requestDeals(DealsData.Config.builder()
                        .setStreamType(DealsData.STREAM_RELATED_COUPONS_NEARBY)
                        .setLocation(locationData.getLastKnownLocation())
                        .setChainId(chainId)
                        .build()
                );
                break;
            // Running out of coupons goes through the scan-error path, which logs error -1 and
            // shows the failure fragment.
            case OfflineCouponDeal.STATE_NO_MORE_COUPONS:
                onBarcodeScanError(-1);
                break;
            default:
                break;
        }
    }

    @Subscribe
    private void onDealsListResult(DealsData.DealsListResult deals) {
        Timber.d("DealListFragment.onDealsListResult()");
        if (deals.config.requestId != lastRelatedCouponsListRequest) {
            return;
        }

        // A related list that is empty or holds only this deal adds nothing, so the plain success
        // screen is shown; for example, one result whose id equals dealId counts as empty. Any
        // other list is kept for SuccessWithDealsFragment.
        if (deals.deals.size() == 0 || (deals.deals.size() == 1 && deals.deals.get(0).id.equals(dealId))) {
            showFragment(SUCCESS_FRAGMENT);
        } else {
            this.deals = deals.deals;

            showFragment(SUCCESS_FRAGMENT_DEALS);
        }

        // The tone plays for both success screens, after the fragment switch is queued.
        playRingtone();
    }

    /**
     * Maps a type name to the number ScanFragment passes to the beaming library: UPC-A and UPC
     * give 0, EAN-8 gives 1, EAN-13 gives 2, and anything else, including null, gives -1.
     */
    private int getBarcodeEnumType(@Nullable String barcodeType) {
        if (barcodeType != null) {
            switch (barcodeType) {
                case UPC_A:
                case UPC:
                    return 0;
                case EAN_8:
                    return 1;
                case EAN_13:
                    return 2;
            }
        }

        return -1;
    }

    @Nullable
    private String translateBarcodeType(@Nullable String barcodeType) {
        if (barcodeType != null) {
            switch (barcodeType) {
                case UPC:
                    return UPC_A;
            }
        }

        return barcodeType;
    }

    @AfterViews
    protected void afterViews() {

        // Falls back to the last known location when the caller passed no position; if both are
        // missing, no branch lookup is made.
        if (currentUserPosition == null) {
            currentUserPosition = locationData.getLastKnownLocation();
        }

        if (currentUserPosition != null) {
            new BranchLocationsRequest(dealId, currentUserPosition, 2000, 1) {
                @Override
                public void success(LocationList locations) {

                    Timber.i("BranchLocationsRequest$success");

                    if (locations != null && locations.results != null && locations.results.size() > 0) {
                        // Only the first result is used, as the branch id sent in later log
                        // entries.
                        branchId = locations.results.get(0).id;
                    }
                }

                @Override
                public void failure() {
                    Timber.e("BranchLocationsRequest$failure");
                }
            }.start();
        }
    }

    /**
     * Show fragment with id from parameter
     */
    public void showFragment(int whichFragment) {

        // A request for the fragment already shown, or one that arrives after the activity is
        // destroyed, is dropped, so repeated events don't rebuild the same screen.
        if (currentFragment != whichFragment && !isDestroyed()) {

            android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            switch (whichFragment) {
                case SCAN_FRAGMENT:
                    transaction.replace(R.id.fragment_container, ScanFragment_.builder()
                            .barcode(barcode)
                            .barcodeEnumType(getBarcodeEnumType(barcodeType))
                            .infoText(dealTitle)
                            .build());
                    currentFragment = SCAN_FRAGMENT;
                    enableActionBar(true);
                    break;
                case SUCCESS_FRAGMENT:
                    transaction.replace(R.id.fragment_container, SuccessFragment_.builder()
                            .position(currentUserPosition)
                            .coupon(dealTitle)
                            .build());
                    currentFragment = SUCCESS_FRAGMENT;
                    enableActionBar(false);
                    // The result is set when each outcome screen appears, so leaving by Back or by
                    // a button still reports it.
                    setResult(2);
                    break;
                case FAILURE_FRAGMENT:
                    transaction.replace(R.id.fragment_container, FailureFragment_.builder().build());
                    currentFragment = FAILURE_FRAGMENT;
                    enableActionBar(false);
                    setResult(3);
                    break;
                case SUCCESS_FRAGMENT_DEALS:
                    transaction.replace(R.id.fragment_container, SuccessWithDealsFragment_.builder()
                            .deals(new SuccessWithDealsFragment.ParcelableDealsList(deals))
                            .chainName(chainName)
                            .coupon(dealTitle)
                            .build());
                    currentFragment = SUCCESS_FRAGMENT_DEALS;
                    enableActionBar(true);
                    setResult(2);
                    break;
                default:
                    Timber.e("Unknown fragment error!");
                    break;
            }

            // commitAllowingStateLoss lets the switch go through even when an event triggers it
            // after the activity state has been saved, instead of throwing. The change may then be
            // lost on restore.
            transaction.commitAllowingStateLoss();
            Timber.d("RAD: showing fragment " + whichFragment);
        }

    }

    public void enableActionBar(final boolean shouldEnable) {
        // Posted through runOnUiThread so callers on any thread can show or hide the action bar.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActionBar actionbar = getSupportActionBar();
                if (actionbar != null) {
                    if (shouldEnable) {
                        actionbar.show();
                    } else {
                        actionbar.hide();
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {

        // Back on the failure screen returns to scanning instead of leaving, and leaving from the
        // scan screen is logged as canceled.
        if (currentFragment == FAILURE_FRAGMENT) showFragment(SCAN_FRAGMENT);
        else {
            if (currentFragment == SCAN_FRAGMENT) {
                log("canceled", null);
            }
            super.onBackPressed();
        }
    }

    public void onBarcodeScanSuccess(String data) {
        log("success", null);
        // The returned tag is matched in onRedeemingEvent, where the outcome of the redeem
        // arrives.
        redeemingTag = dealsData.redeemCoupon(dealId);
        // The pattern starts at once, vibrates 200 ms, pauses 100 ms, then vibrates 500 ms; -1
        // means it does not repeat.
        vibrator.vibrate(new long[]{0, 200, 100, 500}, -1);
    }

    @SystemService
    protected Vibrator vibrator;

    /**
     * Custom default notification with delay
     */
    @Background(delay = 200)
    protected void playRingtone() {
        // Through @Background this runs off the main thread after a 200 ms delay; any failure to
        // load or play the tone is only printed, and the flow carries on.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onBarcodeScanError(int error) {
        log("failed", String.valueOf(error));
        showFragment(FAILURE_FRAGMENT);
    }

    public void log(@NonNull String status, @Nullable String message) {

        // Without the app or a deal id no entry can be built, so the event is dropped with an
        // error log.
        if (app == null) {
            Timber.e("Somehow app was null in RAD");
            return;
        }

        if (dealId == null) {
            Timber.e("Tried to beam null deal");
            return;
        }

        JSONObject data = new JSONObject();
        try {
            // If branchId is still null, org.json's put removes the key, so the entry is sent
            // without branch_id.
            data.put("branch_id", branchId);
            data.put("barcode", barcode);
            data.put("offline", !Tools.isConnectedToInternet());

            // An error message is attached only to failed scans; running out of coupons, for
            // example, sends errorMessage "-1".
            if (status.equals("failed") && message != null) {
                data.put("errorMessage", message);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // The status becomes the last path segment: for deal 42 and status "success", the entry
        // targets /deals/42/coupons/scan/success with method PUT.
        app.logEventAction(Tools.getLogEntry(data, "/deals/"
                + dealId + "/coupons/scan/" + status, "PUT"), false);
    }

    /**
     * This is the request code for deal details that showDealDetails opens from the related-deals
     * list.
     */
    private static final int DEALS_REQUEST = 110;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case DEALS_REQUEST:
                // When the opened deal ends with result 2 or 3, this flow ends too and passes that
                // code up; any other result leaves this screen open.
                if (resultCode == 2 || resultCode == 3) {
                    setResult(resultCode);
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void failureTryAgainClicked() {
        showFragment(SCAN_FRAGMENT);
    }

    @Override
    public void showDealDetails(Deal deal) {
        DealDetailActivity_.intent(this)
                .deal(deal)
                .closestStore(deal.closestStore)
                .userPosition(currentUserPosition)
                .startForResult(DEALS_REQUEST);
    }
}
