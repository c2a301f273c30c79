/*
 * Shows the details of one deal and acts as the view for a DealDetailPresenter. The presenter is
 * built in afterViews from the deal, the closest store and the user position. It then drives the
 * top card, the horizontal more-deals list and a progress dialog through the public methods here.
 * Lifecycle callbacks are forwarded to the presenter, and after a location change the screen
 * either waits for a LocationChangedEvent or asks for the closest store at once. Coupon redemption
 * needs the microphone permission, so the coupon data is parked until it is granted, and coupon
 * states arriving while isCouponStateLocked is true are held in lastCouponState.
 */
package com.syromex.bigdl.view.deal.detail;

import android.Manifest;
import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.core.model.DealLocation;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.utils.permissions.EasyPermissions;
import com.syromex.bigdl.core.utils.permissions.PermRequestCodes;
import com.syromex.bigdl.core.view.ToolbarActivity;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.analytics.GoogleAnalyticsScreen;
import com.syromex.bigdl.data.deal.DealsData;
import com.syromex.bigdl.data.location.LocationData;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.extra.events.EnableMapPositionEvent;
import com.syromex.bigdl.extra.utils.BDUtils;
import com.syromex.bigdl.view.deal.detail.redeeming.CouponRadActivity_;
import com.syromex.bigdl.view.login.LoginActivity_;
import com.syromex.bigdl.view.preferences.LocationPrefs_;
import com.pgssoft.gimbus.Subscribe;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * Activity to show the details of a single Deal
 */
@EActivity
@GoogleAnalyticsScreen(R.string.analytics_screen_deal_details)
public class DealDetailActivity extends ToolbarActivity implements DealDetailTopCard.CallbackInterface, EasyPermissions.PermissionCallbacks, CouponUnlockingModal.OnUnlockingMethodSelectedListener {
    /**
     * Serves as both the item id and the order of the share menu item; onOptionsItemSelected
     * switches on this id next to android.R.id.home, so the two values must stay distinct.
     */
    private static final int MENU_SHARE = 1;

    @App
    public BaseApp app;

    /**
     * Injected from the launching intent and handed to the presenter in afterViews; unlike the two
     * fields below it is not kept as instance state.
     */
    @Extra
    protected Deal deal;

    /**
     * May be null until a position is known; onResume uses null to choose between waiting for
     * updates and looking up the store, and updateLocationBasedViews uses it to choose between "no
     * store" and "location disabled".
     */
    @Extra
    @InstanceState
    protected LatLng userPosition;

    /**
     * Null means no closest store is known yet; onResume only retries the lookup after a return
     * from settings while this is still null.
     */
    @Extra
    @InstanceState
    protected DealLocation closestStore;

    @ViewById(R.id.top_card)
    protected DealDetailTopCard topCard;
    @ViewById(R.id.more_deals_card)
    protected View moreCard;
    @ViewById(R.id.more_deals_rv)
    protected RecyclerView moreDealsRv;
    @ViewById(R.id.policy_text)
    protected TextView policyText;

    @ViewById(R.id.main_container)
    protected View container;

    @Pref
    protected LocationPrefs_ locationPrefs;

    @Bean
    protected DealsData dealsData;
    @Bean
    protected AnalyticsData analyticsData;
    @Bean
    protected LocationData locationData;
    @Bean
    protected MemberData memberData;

    /**
     * Read in onResume together with closestStore to pick the path that retries the closest-store
     * lookup.
     */
    @InstanceState
    protected boolean isReturningFromSettings = false;
    /**
     * Set when onResume starts location updates without a position; the first LocationChangedEvent
     * clears it, so any later events are ignored.
     */
    @InstanceState
    protected boolean waitingForPosition = false;
    /**
     * While true, showCouponState records the state instead of drawing it; cleared in onResume
     * when the user is not logged in or has RECORD_AUDIO, and in onSettingsResult when
     * RECORD_AUDIO is held.
     */
    @InstanceState
    protected boolean isCouponStateLocked = false;

    /**
     * The most recent coupon state held back while locked; set to null each time a state is
     * actually drawn.
     */
    @InstanceState
    protected CouponState lastCouponState;

    /**
     * Created at the end of afterViews; showProgressDialog and hideProgressDialog both dereference
     * it.
     */
    protected ProgressDialog progressDialog;

    protected DealDetailPresenter presenter;
    /**
     * Holds the deal and position from useCoupon while the microphone permission is requested;
     * onPermissionsGranted consumes it and sets it back to null.
     */
    protected CouponUnlockTemporaryData couponUnlockTemporaryData;

    /**
     * The presenter picks one of these; showCouponState maps each to top card calls, and
     * NOT_LOGGED and AVAILABLE render identically.
     */
    enum CouponState {
        NOT_LOGGED,
        PENDING,
        AVAILABLE,
        NOT_AVAILABLE,
        NO_LOCATION,
        NO_LOCATION_UNLOCK
    }

    /**
     * PENDING disables the save button; SAVED and UNSAVED enable it with the listener for the
     * opposite action.
     */
    enum SaveState {
        SAVED,
        PENDING,
        UNSAVED
    }


    @Override
    protected void onResume() {
        // The presenter resumes first, so its state is current before the location checks below
        // use it.
        presenter.onResume();

        //Check if the user has returned from the activity that allows
        //location so if it has try to get the closest store right now
        if (isReturningFromSettings && closestStore == null) {
            presenter.fetchLocation();
            // No position yet: start updates and mark the wait, so onLocationChangeEvent performs
            // the closest-store lookup once the first fix arrives.
            if (userPosition == null) {
                locationData.startLocationUpdates();
                waitingForPosition = true;
                topCard.waitForLocation();
            }
            else {
                // A position is already known, so the closest store can be looked up immediately.
                presenter.getClosestStoreLocation();
            }
        }
        else {
            // Taken on every ordinary resume, including when a closest store is already known.
            presenter.checkLocationStatus();
        }

        // Unlocking here does not replay lastCouponState; the next showCouponState call simply
        // draws directly.
        if (!memberData.isUserLogged() ||
                EasyPermissions.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
            isCouponStateLocked = false;
        }

        // Called after the presenter and location work above rather than first.
        super.onResume();
    }

    @Override
    public void onPause() {
        presenter.onPause();
        // Dismissed on every pause so the dialog does not stay attached across the pause.
        hideProgressDialog();

        super.onPause();

        // Pending more-deals network requests are cancelled on every pause, after the superclass
        // pause.
        BDVolley.cancelMoreDeals();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops updates that onResume may have started and that no LocationChangedEvent has
        // stopped yet.
        locationData.stopLocationUpdates();
    }

    @AfterViews
    protected void afterViews() {
        // Asks at most once: permissionAsked is written before the dialog appears, so even a
        // cancelled dialog counts, and the screen never asks again on later opens.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)
                && !locationPrefs.permissionAsked().get()) {
            locationPrefs.permissionAsked().put(true);
            Tools.showYesNoDialogButton(DealDetailActivity.this, R.string.ok, R.string.cancel, R.string.deals_locations_perm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The rationale is null because the yes/no dialog has already explained the
                    // request.
                    EasyPermissions.requestPermissions(DealDetailActivity.this, null, PermRequestCodes.LOCATION_PERM,
                            Manifest.permission.ACCESS_FINE_LOCATION);
                }
            });
        }

        // The presenter must exist before onResume, onPause and the callbacks below, all of which
        // dereference it; it receives the restored position and store when the activity is
        // recreated.
        this.presenter = new DealDetailPresenter(this, deal, closestStore, userPosition);
        this.presenter.fetchLocation();

        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title comes from the presenter, so the presenter must be created before this line.
        this.toolbar.setTitle(presenter.getTitle());
        this.setSupportActionBar(toolbar);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Initialisation order: general views, then location-based views, then top card click
        // listeners, then the more-deals list.
        this.presenter.initAfterViews();
        this.presenter.initLocationBasedViews();
        this.presenter.enableTopCardClickListeners();
        this.presenter.initMoreDeals(this);

        this.progressDialog = new ProgressDialog(this, R.style.bigdl_dialog);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_deal_detail;
    }

    @Override
    protected boolean isToolbarMandatory() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is shown in the action bar when there is room, otherwise in the overflow
        // menu.
        menu.add(0, MENU_SHARE, MENU_SHARE, R.string.action_share).
                setIcon(R.drawable.ic_action_share).
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defaults to true for the two items handled here; only unknown ids defer to the
        // superclass result.
        boolean handled = true;
        switch (item.getItemId()) {
            case MENU_SHARE:
                shareAction();
                break;
            case android.R.id.home:
                navigateUp();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void shareAction() {
        // Sharing requires a logged-in member; otherwise the login screen opens and nothing is
        // shared or reported.
        if (memberData.isUserLogged()) {
            analyticsData.reportEvent(this, R.string.analytics_deals_details_share);
            presenter.shareDeal(this);
        }
        else {
            LoginActivity_.intent(this).start();
        }
    }

    private void navigateUp() {
        // NavUtils resolves the parent activity declared for this activity in the manifest.
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
            // This activity is NOT part of this app's task, so create a new task
            // when navigating up, with a synthesized back stack.
            TaskStackBuilder.create(this)
                    // Add all of this activity's parents to the back stack
                    .addNextIntentWithParentStack(upIntent)
                    // Navigate up to the closest parent
                    .startActivities();
        }
        else {
            // This activity is part of this app's task, so simply
            // navigate up to the logical parent activity.
            NavUtils.navigateUpTo(this, upIntent);
        }
    }

    @Override
    public void onDealImageClick() {
        // The top card's image view is passed along so the presenter can open the image from it.
        presenter.openDealImage(this, topCard.getDealImageView());
    }

    @Override
    public void onLoginByCoupon() {
        // Login from the coupon button and from the save button start the same flow.
        BDUtils.startLoginFlow(this);
    }

    @Override
    public void onLoginBySave() {
        BDUtils.startLoginFlow(this);
    }

    public void initTopCard(@NonNull Deal deal) {
        // Passes the current field values for store and position, either of which may be null.
        topCard.initialize(this, deal, closestStore, userPosition);
        topCard.setCallbackActions(this);
    }

    public void initRecyclerView(LinearLayoutManager linearLayoutManager, MoreDealsAdapter adapter, RecyclerView.OnScrollListener scrollListener) {
        // The orientation is forced to horizontal whatever the given layout manager was set to.
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        moreDealsRv.setLayoutManager(linearLayoutManager);
        moreDealsRv.setAdapter(adapter);
        moreDealsRv.addOnScrollListener(scrollListener);
    }

    /**
     * Example: with dealLocation null, isLocationEnabled true and userPosition null, the top card
     * shows location as disabled rather than "no store".
     */
    public void updateLocationBasedViews(DealLocation dealLocation, boolean isLocationEnabled,
                                         View.OnClickListener enableLocationListener,
                                         View.OnClickListener branchMapListener) {
        //Update the top card
        topCard.setDealLocation(dealLocation);
        topCard.setStoreGPSSettingsClickListener(enableLocationListener);
        topCard.setStoreButtonClickListener(branchMapListener);

        /* Without a store, show "no store" only when the location is enabled and
           the user position is known; otherwise show the location as disabled */
        if (dealLocation == null) {
            if (isLocationEnabled && userPosition != null)
                topCard.setNoStore();
            else
                topCard.locationEnabled(false);
        }
        else {
            // With a store, the go-to-store button is shown in every case, and only the enabled
            // flag follows isLocationEnabled.
            topCard.showGoToStore();
            if (!isLocationEnabled)
                topCard.locationEnabled(false);
            else
                topCard.locationEnabled(true);
        }
    }


    /**
     * Each of the three states is handled, and each sets the button's enabled state explicitly.
     */
    public void showSaveState(SaveState state, View.OnClickListener saveListener, View.OnClickListener unsaveListener) {
        switch (state) {
            case PENDING:
                topCard.setSavingPending();
                topCard.savingButtonEnabled(false);
                break;
            case SAVED:
                topCard.setAsSaved();
                topCard.savingButtonEnabled(true);
                topCard.setSaveButtonClickListener(unsaveListener);
                break;
            case UNSAVED:
                topCard.setAsNotSaved();
                topCard.savingButtonEnabled(true);
                topCard.setSaveButtonClickListener(saveListener);
                break;
        }
    }

    public void initSaveUI() {
        topCard.setSaveUser();
    }

    /**
     * Example: while locked, a PENDING state is only stored; when onSettingsResult later finds
     * RECORD_AUDIO, it unlocks and replays PENDING through this method.
     */
    public void showCouponState(@NonNull CouponState state, @Nullable String message) {
        // Save the last Coupon state in order to show it when the user
        // gives us the permission to use the Microphone
        if (!isCouponStateLocked) {
            switch (state) {
                case NOT_LOGGED:
                case AVAILABLE:
                    topCard.setCouponEnabled();
                    topCard.setCouponAvail();
                    break;
                case PENDING:
                    topCard.setCouponPending();
                    topCard.setCouponDisabled();
                    break;
                case NOT_AVAILABLE:
                    topCard.setCouponDisabled();
                    topCard.setCouponNotAvail(message);
                    break;
                // NO_LOCATION_UNLOCK and NO_LOCATION make the same two top card calls, in opposite
                // order.
                case NO_LOCATION_UNLOCK:
                    topCard.setCouponLocationDisabled();
                    topCard.setCouponEnabled();
                    break;
                case NO_LOCATION:
                    topCard.setCouponEnabled();
                    topCard.setCouponLocationDisabled();
                    break;
            }

            // Reset the last Coupon state since we have already show the state of the coupon
            lastCouponState = null;
        }
        else {
            lastCouponState = state;
        }

    }

    /**
     * Shown with a null tag, so nothing here looks the modal up again; the choice comes back
     * through onMethodSelected.
     */
    public void showCouponUnlockingModal() {
        CouponUnlockingModal couponUnlockingModal = CouponUnlockingModal.newInstance();
        //noinspection ConstantConditions
        couponUnlockingModal.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onMethodSelected(CouponUnlockingModal.UnlockMethod unlockMethod) {
        // RAD goes to the barcode scan; every other unlock method starts the QR scanner.
        if (unlockMethod == CouponUnlockingModal.UnlockMethod.RAD) {
            presenter.scanBarcode();
        }
        else {
            presenter.startQRScanner();
        }
    }

    public void hideMoreDealsView() {
        moreCard.setVisibility(View.GONE);
    }

    public void showMoreDealsView() {
        moreCard.setVisibility(View.VISIBLE);
    }

    public void showNoWebRetailers() {
        topCard.setNoWebRetailers();
    }

    public void setTopCardClickListeners(View.OnClickListener webClickListener,
                                         View.OnClickListener couponClickListener) {


        topCard.setWebButtonClickListener(webClickListener);
        topCard.setCouponButtonClickListener(couponClickListener);
    }

    public void setUploadReceiptClickListener(View.OnClickListener uploadReceiptClickListener) {
        topCard.setUploadReceiptButtonClickListener(uploadReceiptClickListener);
    }

    public void enableWebButton() {
        // Enables the top card's coupon button through setCouponEnabled.
        topCard.setCouponEnabled();
    }

    public void showOnlyPureplayButton() {
        topCard.showPureplay();
    }

    public void useCoupon(@NonNull Deal deal, @NonNull LatLng lastUserPosition) {
        // With the microphone permission, the redemption activity starts for result with request
        // code 101, which onActivityResult handles.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
            CouponRadActivity_.intent(DealDetailActivity.this)
                    .barcode(deal.barcode)
                    .barcodeType(deal.barcodeType)
                    .currentUserPosition(lastUserPosition)
                    .dealId(deal.id)
                    .chainId(deal.chainId)
                    .dealTitle(deal.title)
                    .chainName(deal.chainName)
                    .startForResult(101);
        }
        else {
            // Keep the coupon data so it can be used once the permission is granted
            couponUnlockTemporaryData = new CouponUnlockTemporaryData(deal, lastUserPosition);

            // The rationale string is shown with the request; the outcome arrives in
            // onPermissionsGranted or onPermissionsDenied under RECORD_AUDIO_PERM.
            EasyPermissions.requestPermissions(this, getString(R.string.deals_details_record_perm),
                    PermRequestCodes.RECORD_AUDIO_PERM, Manifest.permission.RECORD_AUDIO);
        }
    }

    public void showProgressDialog() {
        progressDialog.show();
        // The dialog's content is replaced by a bare, wrap-sized ProgressBar, so no message text
        // is shown.
        progressDialog.setContentView(new ProgressBar(this),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void hideProgressDialog() {
        progressDialog.dismiss();
    }

    /**
     * When a position arrives while waiting for one, stops the location updates
     * and looks up the closest store.
     *
     * @param event the event notify by {@link LocationData} when the location change.
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onLocationChangeEvent(LocationData.LocationChangedEvent event) {
        // Acts only while onResume is waiting for a first position; other location events are
        // ignored here.
        if (waitingForPosition) {
            waitingForPosition = false;
            locationData.stopLocationUpdates();
            presenter.fetchLocation();
            presenter.getClosestStoreLocation();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request codes 101 and 102, result codes 2 or 3 are passed on to this activity's
        // caller and the screen closes; any other result for these codes is ignored.
        switch (requestCode) {
            case 101:
            case 102:
                if (resultCode == 2 ||
                        resultCode == 3) {
                    setResult(resultCode);
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Both permissions are re-checked independently on return, because either may now be held.
     */
    @OnActivityResult(PermRequestCodes.DEFAULT_PERM_RC)
    void onSettingsResult() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Notify that the map position can be enabled now
            app.eventBus.post(new EnableMapPositionEvent());

            // Fetch the location and the closest store as soon as possible
            presenter.fetchLocation();
            presenter.getClosestStoreLocation();
        }

        // Unlocks the coupon state and, if a state was held back meanwhile, draws it now.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
            isCouponStateLocked = false;

            // If we have the LastCoupon state show it
            if (lastCouponState != null) {
                showCouponState(lastCouponState, null);
                // Top card listeners are re-enabled after the replayed state is drawn.
                presenter.enableTopCardClickListeners();
            }
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            case PermRequestCodes.LOCATION_PERM:
                // Notify that the map position can be enabled now
                app.eventBus.post(new EnableMapPositionEvent());

                // Fetch the location and the closest store as soon as possible
                presenter.fetchLocation();
                presenter.getClosestStoreLocation();
                break;
            case PermRequestCodes.RECORD_AUDIO_PERM:
                // Null when the grant did not follow a useCoupon request, in which case nothing is
                // launched.
                if (couponUnlockTemporaryData != null) {
                    CouponRadActivity_.intent(DealDetailActivity.this)
                            .barcode(couponUnlockTemporaryData.deal.barcode)
                            .barcodeType(couponUnlockTemporaryData.deal.barcodeType)
                            .currentUserPosition(couponUnlockTemporaryData.lastUserPosition)
                            .dealId(couponUnlockTemporaryData.deal.id)
                            .chainId(couponUnlockTemporaryData.deal.chainId)
                            .dealTitle(couponUnlockTemporaryData.deal.title)
                            .chainName(couponUnlockTemporaryData.deal.chainName)
                            .startForResult(101);

                    // was used, so it is not needed anymore
                    couponUnlockTemporaryData = null;
                }
                break;
            case PermRequestCodes.CAMERA_PERM:
                // A camera grant goes straight on to the QR scanner.
                presenter.startQRScanner();
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        switch (requestCode) {
            case PermRequestCodes.LOCATION_PERM:
                // Only a permanent denial shows the settings snackbar; an ordinary denial leaves
                // the screen as it is.
                if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                    Tools.showPrefsSnackbar(DealDetailActivity.this, container,
                            getString(R.string.deals_details_locations_perm));
                }
                break;
            case PermRequestCodes.RECORD_AUDIO_PERM:
                if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                    Tools.showPrefsSnackbar(DealDetailActivity.this, container,
                            getString(R.string.deals_details_microphone_perm));
                }
                break;
            case PermRequestCodes.CAMERA_PERM:
                if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                    Tools.showPrefsSnackbar(DealDetailActivity.this, container,
                            getString(R.string.deals_details_camera_perm));
                }
                break;
        }
    }
}
