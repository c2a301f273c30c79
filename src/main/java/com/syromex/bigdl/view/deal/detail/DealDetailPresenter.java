/*
 * Runs a deal detail screen: it holds the deal, the closest branch and the last user position, and
 * tells the activity which save, coupon, web, location and "more deals" states to show. The
 * constructor builds the click listeners, starts a closest-store lookup and registers on the app
 * event bus. A lookup result sets the branch QR and branch id, refreshes the location views and
 * coupon status, then loads the first page of other deals for that branch. Coupon-detail and
 * save-state answers come back as bus events, matched by tag and deal id. The activity must call
 * initMoreDeals before any lookup result carries a branch id, because loadMoreDeals reads the
 * adapter, and it must pair onResume with onPause for bus registration.
 */
package com.syromex.bigdl.view.deal.detail;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.app.ConnectionStateReceiver;
import com.syromex.bigdl.core.model.Chain;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.core.model.DealLocation;
import com.syromex.bigdl.core.model.LocationList;
import com.syromex.bigdl.core.model.RestParam;
import com.syromex.bigdl.core.model.RichRewardEntryPoint;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.utils.EndlessRecyclerOnScrollListener;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.utils.permissions.EasyPermissions;
import com.syromex.bigdl.core.utils.permissions.PermRequestCodes;
import com.syromex.bigdl.core.view.BaseActivity;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.deal.DealListRequest;
import com.syromex.bigdl.data.deal.DealsData;
import com.syromex.bigdl.data.deal.ShareHelper;
import com.syromex.bigdl.data.location.LocationData;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.extra.events.NavPosition;
import com.syromex.bigdl.extra.events.SelectBottomNavPositionEvent;
import com.syromex.bigdl.old.activities.ReceiptUploadActivity_;
import com.syromex.bigdl.old.requests.BranchLocationsRequest;
import com.syromex.bigdl.view.epoints.EpointsJoinActivity_;
import com.syromex.bigdl.view.epoints.EpointsSplash;
import com.syromex.bigdl.view.qr.QrScannerActivity_;
import com.syromex.bigdl.view.richrewards.RichRewardDetailsActivity_;
import com.pgssoft.gimbus.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class DealDetailPresenter {

  private final View.OnClickListener couponClickListener;
  private final View.OnClickListener enableLocationClickListener;
  private final View.OnClickListener mapClickListener;
  private final View.OnClickListener saveClickListener;
  private final View.OnClickListener unsaveClickListener;
  private final View.OnClickListener uploadReceiptClickListener;
  private final View.OnClickListener webClickListener;
  private final MoreDealsAdapter.DealClickedListener otherDealClickListener;
  private DealDetailActivity dealDetailActivity;
  private Deal deal;
  private DealLocation closestDealLocation;
  /**
   * Has three states read by the coupon click and the reconnect handler: null means no
   * closest-store answer yet or the lookup failed; "" means an answer with no store or no QR; any
   * other value is the QR the scanner must match.
   */
  private String qrFromClosestLocation;
  /**
   * "" when the lookup found no store, null when it failed or has not run; it is passed to the QR
   * scanner with the expected code.
   */
  private String branchIdForQrUnlocking;
  private LatLng lastUserPosition;
  private MoreDealsAdapter moreDealsAdapter;
  /**
   * Stops the endless-scroll listener from starting a page request while one is running; both
   * request callbacks clear it.
   */
  private boolean loadingMore = false;
  /**
   * Records that this deal was dropped from a fetched page, so the server offset must count one
   * more item than the adapter holds.
   */
  private boolean removeThisDealFromMore = false;
  /**
   * When true, the next checkLocationStatus call takes the refresh branch (fetch position, redraw
   * location views) and then clears it.
   */
  private boolean enablingLocation = false;
  /**
   * Glide target used only by shareDeal; it turns the deal image into a temporary JPEG before the
   * share sheet opens.
   */
  private SimpleTarget<Bitmap> sharedImageTarget = new SimpleTarget<Bitmap>() {

    @Override
    public void onLoadStarted(Drawable placeholder) {
      super.onLoadStarted(placeholder);
      dealDetailActivity.showProgressDialog();
      // Removes any image left by an earlier share, so a failed load cannot attach a stale
      // picture.
      deleteOldSharedImageFromCache();
    }

    @Override
    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
      // Writes the bitmap at JPEG quality 100 to the file ShareHelper shares.
      File file = ShareHelper.getTempImageFile(dealDetailActivity);
      try {
        FileOutputStream out = new FileOutputStream(file);
        resource.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.flush();
        out.close();
      } catch (IOException ignored) {
        // A partly written file is removed so the share goes out without an image rather than a
        // broken one.
        if (file.exists()) {
          file.delete();
        }
      } finally {
        // Runs in finally so the dialog always closes and the deal is shared whether or not the
        // file was written.
        dealDetailActivity.hideProgressDialog();
        ShareHelper.share(dealDetailActivity, deal);
      }
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
      // On a failed image load the deal is still shared, only without the picture.
      super.onLoadFailed(e, errorDrawable);
      dealDetailActivity.hideProgressDialog();
      ShareHelper.share(dealDetailActivity, deal);
    }
  };

  /**
   * Instantiate presenter with data from external sources
   *
   * @param activity External activity
   * @param deal Current deal data
   * @param dealLocation data of the pre-selected closest location for the deal
   * @param lastUserPosition last know user position (if any location at all)
   */
  public DealDetailPresenter(@NonNull final DealDetailActivity activity, @NonNull final Deal deal,
      @Nullable final DealLocation dealLocation, @Nullable final LatLng lastUserPosition) {
    // Fields are set before the listeners and getClosestStoreLocation, which reads deal and
    // lastUserPosition.
    dealDetailActivity = activity;
    this.deal = deal;
    closestDealLocation = dealLocation;
    this.lastUserPosition = lastUserPosition;

    couponClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // null sends the user to the unlocking modal; "" means the branch has no QR, so the coupon
        // is used directly; otherwise the scanner checks the user's QR against the branch one.
        if (qrFromClosestLocation == null) {
          activity.showCouponUnlockingModal();
        } else if (qrFromClosestLocation.equals("")) {
          scanBarcode();
        } else {
          startQRScanner();
        }
      }
    };
    enableLocationClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Set first so the next checkLocationStatus call redraws the location views after the
        // permission answer or the return from settings.
        enablingLocation = true;
        // Without the fine-location permission it asks for it; with it, it opens the system
        // location settings and marks the activity as returning from there.
        if (!EasyPermissions.hasPermissions(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
          EasyPermissions.requestPermissions(activity, null, PermRequestCodes.LOCATION_PERM,
              Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
          activity.isReturningFromSettings = true;
          Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
          view.getContext().startActivity(intent);
        }
      }
    };
    mapClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showBranchMap(view.getContext());
      }
    };
    saveClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        saveCurrentDeal();
      }
    };
    unsaveClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        unsaveCurrentDeal();
      }
    };
    uploadReceiptClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startUploadReceiptFlow();
      }
    };
    webClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        handleWebLink(view.getContext());
      }
    };
    otherDealClickListener = new MoreDealsAdapter.DealClickedListener() {
      @Override
      public void dealClicked(View clickedView, Deal clickedDeal, int clickedPosition) {
        // Rich rewards open their own details screen, and every other type opens another deal
        // detail screen.
        if ("rich_reward".equals(clickedDeal.type)) {
          showRichRewardDetails(clickedDeal);
        } else {
          showOtherDeal(clickedView.getContext(), clickedDeal);
        }
      }
    };
    // The receipt listener is handed over here, while the top-card listeners wait for
    // enableTopCardClickListeners.
    activity.setUploadReceiptClickListener(uploadReceiptClickListener);
    // The lookup does nothing when no position was passed in; fetchLocation may supply one later.
    getClosestStoreLocation();
    BaseApp_.eventBus.register(this);
  }

  /**
   * Activity is executing Activity.onResume, prepare presenter state accordingly
   */
  public void onResume() {
    // Re-registers after onPause unregistered, so bus results reach the presenter while the screen
    // is visible.
    BaseApp_.eventBus.register(this);
  }

  /**
   * Activity pausing, perform necessary clean up work
   */
  public void onPause() {
    // Cancels a pending share image load so its callbacks do not run after the pause.
    Glide.clear(sharedImageTarget);
    BaseApp_.eventBus.unregister(this);
  }

  /**
   * Activity has inflated all views and is available for interaction. Drive UI initialization.
   */
  public void initAfterViews() {
    dealDetailActivity.initTopCard(deal);
    dealDetailActivity.initSaveUI();
    // The starting save state comes from the member's saved-deal list, not from the server.
    boolean dealInBucket = dealDetailActivity.memberData.isDealASavedDeal(deal.id);
    dealDetailActivity.showSaveState(
        dealInBucket ? DealDetailActivity.SaveState.SAVED : DealDetailActivity.SaveState.UNSAVED,
        saveClickListener, unsaveClickListener);
    // Coupons without a known position show the no-location unlock state; with one they stay
    // pending until the closest store and coupon details arrive.
    if ("coupon".equals(deal.type)) {
      if (lastUserPosition == null) {
        dealDetailActivity.showCouponState(DealDetailActivity.CouponState.NO_LOCATION_UNLOCK, null);
      } else {
        dealDetailActivity.showCouponState(DealDetailActivity.CouponState.PENDING, null);
      }
    } else {
      // Non-coupon deals get a web button only when a click-out URL exists; pureplay deals then
      // show only that button.
      if (!TextUtils.isEmpty(deal.clickoutUrl)) {
        Timber.d("have click url");
        dealDetailActivity.enableWebButton();
      } else {
        Timber.d("hiding btn");
        dealDetailActivity.showNoWebRetailers();
      }

      if (deal.pureplay) {
        dealDetailActivity.showOnlyPureplayButton();
      }
    }
  }

  /**
   * Ask server for closest store location data based on the deal ID and the lastUserPosition
   *
   * {@link BranchLocationsRequest} for details
   */
  public void getClosestStoreLocation() {
    Timber.i("getClosestStore()");
    // Without a position no request is made, so qrFromClosestLocation stays null and the coupon
    // click opens the unlocking modal.
    if (lastUserPosition != null) {
      // Cancels an earlier lookup so only the newest answer updates the screen.
      BDVolley.cancelClosestStore();
      new BranchLocationsRequest(deal.id, lastUserPosition, 2000, 1) {
        @Override
        public void success(LocationList branchLocationList) {
          Timber.i("getClosestStore()$success");
          DealLocation closestStore = null;
          if (branchLocationList != null && branchLocationList.results != null
              && branchLocationList.results.size() > 0) {
            // The first result is taken as the closest branch; an empty or null list leaves
            // closestStore null.
            closestStore = branchLocationList.results.get(0);
          }
          // Also stores the result on the deal, so handleClosestStoreLocation reads it from there
          // and other screens get the distance.
          deal.closestStore = closestStore;
          if (deal.closestStore != null) {
            deal.distanceInMiles = deal.closestStore.distance;
          }
          // Empty strings mark "answered, nothing found" and are kept apart from the nulls passed
          // on failure, which let a later reconnect retry.
          String extractedQr = "";
          String extractedBranchId = "";
          if (closestStore != null && closestStore.qr != null) {
            extractedQr = closestStore.qr;
          }
          if (closestStore != null) {
            extractedBranchId = closestStore.id;
          }
          handleClosestStoreLocation(deal, extractedQr, extractedBranchId);
        }

        @Override
        public void failure() {
          Timber.i("getClosestStore()$failure");
          // Failure leaves deal.closestStore as it was, and the null QR keeps the reconnect retry
          // armed.
          handleClosestStoreLocation(deal, null, null);
        }
      }.start();
    }
  }

  /**
   * Place the local variables in sync with the new data, move to the next step, aka loading the more deals
   *
   * @param deal deal to calculate next step from
   * @param closestStoreQr qr code for closest store (if available)
   * @param branchId branch id for {@param closestStoreQr} (if available)
   *
   * @see #getClosestStoreLocation
   */
  private void handleClosestStoreLocation(@NonNull final Deal deal, @Nullable final String closestStoreQr,
      @Nullable final String branchId) {
    // Replaces the constructor-supplied location with the lookup result, which can be null; the
    // activity copy only changes when a store was found.
    this.closestDealLocation = deal.closestStore;
    this.qrFromClosestLocation = closestStoreQr;
    this.branchIdForQrUnlocking = branchId;
    if (this.closestDealLocation != null) {
      dealDetailActivity.closestStore = this.closestDealLocation;
    }
    // Forces the refresh branch of checkLocationStatus so location views and coupon state reflect
    // the new branch.
    enablingLocation = true;
    checkLocationStatus();
    // Drops any in-flight page request and reloads from page 0, because the branch used as the
    // filter may have changed.
    BDVolley.cancelMoreDeals();
    removeThisDealFromMore = false;
    loadMoreDeals(0);
  }

  /**
   *
   * Detect when the network connection changes & react accordingly. Mostly, this is needed to
   * request closest stores once we have connection and the closest store data have not been received yet
   *
   * @param event
   */
  @SuppressWarnings("UnusedDeclaration")
  @Subscribe
  protected void onConnectionStateChangedEvent(ConnectionStateReceiver.ConnectionStateChangedEvent event) {
    // Retries only while no closest-store answer has arrived; an answer of "" counts as received.
    if (event.isConnected && qrFromClosestLocation == null) {
      getClosestStoreLocation();
    }
  }

  /**
   * Fetch user last known location
   */
  public void fetchLocation() {
    // The last known location is read once; after that the stored position is kept even if the
    // device moves.
    if (lastUserPosition == null) {
      lastUserPosition = LocationData.getInstance().getLastKnownLocation();
      if (lastUserPosition != null) {
        dealDetailActivity.userPosition = lastUserPosition;
      }
    }
    // A view is reported on every call, whether or not the position changed.
    reportDealViewStats();
  }

  /**
   * Reset location-dependent UI blocks based on current location data & status
   */
  public void checkLocationStatus() {
    // Normal path once a position is known: coupons go pending, then ask the server if the member
    // is logged in, else show the not-logged state.
    if (!enablingLocation && lastUserPosition != null) {
      if ("coupon".equals(deal.type)) {
        dealDetailActivity.showCouponState(DealDetailActivity.CouponState.PENDING, null);

        if (BaseApp_.getInstance().profilePrefs.isLogged().get()) {
          checkCouponStatus();
        } else {
          dealDetailActivity.showCouponState(DealDetailActivity.CouponState.NOT_LOGGED, null);
        }
      }
    } else {
      // Refresh path: location views are redrawn (not for pureplay deals) with "enabled" meaning
      // both permission and location provider are on.
      fetchLocation();
      if (!deal.pureplay) {
        dealDetailActivity.updateLocationBasedViews(closestDealLocation,
            EasyPermissions.hasPermissions(dealDetailActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                && LocationData.getInstance().isLocationEnabled(),
            enableLocationClickListener, mapClickListener);
      }
      if (BaseApp_.getInstance().profilePrefs.isLogged().get()) {
        checkCouponStatus();
      }
      enablingLocation = false;
    }
  }

  /**
   *
   * Check if the {@link #deal} is a coupon and, in that case, ask the server to give your more information about it
   */
  private void checkCouponStatus() {
    if ("coupon".equals(deal.type)) {
      // Tags the request with the activity's persistent tag so onCouponDetailsResult can tell its
      // own answer apart.
      dealDetailActivity.dealsData.requestCouponDetails(dealDetailActivity.getUniqueAndPersistentTag(), deal.id);
    }
  }

  /**
   *
   * Method to receive information about the state of a a coupon
   *
   * @param event event wrapper associated with the request ID and coupon state response
   */
  @SuppressWarnings("unused")
  @Subscribe
  public void onCouponDetailsResult(DealsData.CouponDetailsResult event) {
    // Answers for another screen or another deal are ignored.
    if (dealDetailActivity.getUniqueAndPersistentTag().equals(event.tag) && TextUtils.equals(deal.id, event.dealId)) {
      if (event.couponDetails != null) {
        // An unavailable coupon shows the server's message.
        if (!event.couponDetails.available) {
          dealDetailActivity.showCouponState(DealDetailActivity.CouponState.NOT_AVAILABLE, event.couponDetails.message);
        } else {
          boolean enabledLocation = LocationData.getInstance().isLocationEnabled();
          boolean hasLocationPermission =
              EasyPermissions.hasPermissions(dealDetailActivity, Manifest.permission.ACCESS_FINE_LOCATION);

          // An available coupon can be unlocked only with location on, permission granted and a
          // known position; otherwise it shows the no-location state.
          if (enabledLocation && hasLocationPermission && lastUserPosition != null) {
            dealDetailActivity.showCouponState(DealDetailActivity.CouponState.AVAILABLE, null);
          } else {
            dealDetailActivity.showCouponState(DealDetailActivity.CouponState.NO_LOCATION, null);
          }
        }
      } else {
        if (!Tools.isConnectedToInternet()) {
          // Offline. Let user try to unlock the coupon
          dealDetailActivity.showCouponState(DealDetailActivity.CouponState.AVAILABLE, null);
        } else {
          // Online but without details, the coupon is treated as unavailable.
          dealDetailActivity.showCouponState(DealDetailActivity.CouponState.NOT_AVAILABLE, null);
        }
      }
    }
  }

  /**
   * Set the corresponding views based on deal & closest store
   * Update the location views for non-pureplays and hide the more deals view
   */
  public void initLocationBasedViews() {
    if (!deal.pureplay) {
      dealDetailActivity.updateLocationBasedViews(closestDealLocation,
          EasyPermissions.hasPermissions(dealDetailActivity, Manifest.permission.ACCESS_FINE_LOCATION)
              && LocationData.getInstance().isLocationEnabled(),
          enableLocationClickListener, mapClickListener);
    }
    // The more-deals section stays hidden until loadMoreDeals has a non-empty first page.
    dealDetailActivity.hideMoreDealsView();
  }

  /**
   * Create and initialize recycler view adapter displaying the "More deals"
   *
   * @param context View context of {@link #dealDetailActivity}
   */
  public void initMoreDeals(Context context) {
    // recycler view scroll listener implementation
    LinearLayoutManager layoutManager = new LinearLayoutManager(context);
    moreDealsAdapter = new MoreDealsAdapter(context, otherDealClickListener);
    // Later pages come from the scroll listener and are skipped while a request is running.
    dealDetailActivity.initRecyclerView(layoutManager, moreDealsAdapter,
        new EndlessRecyclerOnScrollListener(layoutManager, 1) {
          @Override
          public void onLoadMore(int currentPage) {
            // we'll be here for requests after the first
            if (!loadingMore) {
              loadMoreDeals(currentPage);
            }
          }
        });

    // Only an empty adapter triggers a first load, so a recreated screen with items keeps them.
    if (moreDealsAdapter.getItemCount() == 0) {
      BDVolley.cancelMoreDeals();
      removeThisDealFromMore = false;
      loadMoreDeals(0);
    }
  }

  private void loadMoreDeals(final int page) {
    // Without a branch id there is nothing to filter by, so the section is hidden and no request
    // is sent.
    if (closestDealLocation == null || closestDealLocation.id == null) {
      dealDetailActivity.hideMoreDealsView();
    } else {
      loadingMore = true;
      ArrayList<RestParam> params = new ArrayList<>();
      // Example: the first page returned 10 deals including this one, so the adapter holds 9 and
      // the flag adds 1, giving offset 10.
      String offset = String.valueOf(moreDealsAdapter.getItemCount() + (removeThisDealFromMore ? 1 : 0));
      params.add(new RestParam("offset", offset));
      // Limits the list to deals at the closest branch, ordered by validFrom.
      String filters = "s_branchId_multiVal:" + closestDealLocation.id;
      params.add(new RestParam("filters", filters));
      params.add(new RestParam("sort", "validFrom"));

      new DealListRequest(params) {
        @Override
        protected String getTag() {
          // The tag BDVolley.cancelMoreDeals cancels.
          return "FilteredList";
        }

        @Override
        public void success(List<Deal> dealsList) {
          super.success(dealsList);

          // Removes the current deal from the page; only the first match is removed.
          for (int i = 0; i < dealsList.size(); i++) {
            if (deal.id.equals(dealsList.get(i).id)) {
              dealsList.remove(i);
              removeThisDealFromMore = true;
              break;
            }
          }

          // Only the first page decides visibility: empty hides the section, non-empty shows it,
          // and later pages leave it alone.
          if (page == 0 && dealsList.size() == 0) {
            dealDetailActivity.hideMoreDealsView();
          } else if (page == 0) {
            // initial call, show it!
            dealDetailActivity.showMoreDealsView();
          }

          moreDealsAdapter.addDeals(dealsList);
          loadingMore = false;
        }

        @Override
        public void failure() {
          super.failure();
          // A failed page hides the section only if nothing was shown before.
          if (moreDealsAdapter.getItemCount() == 0) {
            dealDetailActivity.hideMoreDealsView();
          }
          loadingMore = false;
        }
      }.start();
    }
  }

  private void showRichRewardDetails(Deal clickedDeal) {
    RichRewardDetailsActivity_.intent(dealDetailActivity)
        .deal(clickedDeal)
        .richRewardEntryPoint(RichRewardEntryPoint.DEALS)
        .start();
  }

  private void showOtherDeal(Context context, Deal neighbourDeal) {
    // Passes the current closest store and position to the next detail screen.
    DealDetailActivity_.intent(context)
        .deal(neighbourDeal)
        .closestStore(closestDealLocation)
        .userPosition(lastUserPosition)
        .start();
  }

  private void showBranchMap(Context context) {
    // Without a closest branch the map click does nothing; the map's result returns to the
    // activity under request code 100.
    if (closestDealLocation != null) {
      BranchMapActivity_.intent(context)
          .branchId(closestDealLocation.id)
          .userLocation(lastUserPosition)
          .currentSelection(closestDealLocation)
          .currentDeal(deal)
          .startForResult(100);
    }
  }

  /**
   * Request {@link #dealDetailActivity} to use the coupon
   * {@link DealDetailActivity#useCoupon(Deal, LatLng)}
   */
  void scanBarcode() {
    // Used when the closest branch has no QR to match, so the coupon is used without scanning.
    dealDetailActivity.useCoupon(deal, lastUserPosition);
  }

  /**
   * Launch a new activity, {@link com.syromex.bigdl.view.qr.QrScannerActivity_},
   * to allow the user scan & match his current QR with the QR for his closest branch.
   * Requests the camera permission first if it is missing.
   */
  void startQRScanner() {
    // With the camera permission the scanner opens with the branch QR and branch id; without it
    // only the permission request is made.
    if (EasyPermissions.hasPermissions(dealDetailActivity, Manifest.permission.CAMERA)) {
      QrScannerActivity_.intent(dealDetailActivity)
          .deal(deal)
          .expectedQr(qrFromClosestLocation)
          .branchId(branchIdForQrUnlocking)
          .lastUserPosition(lastUserPosition)
          .startForResult(102);
    } else {
      EasyPermissions.requestPermissions(dealDetailActivity, null, PermRequestCodes.CAMERA_PERM,
          Manifest.permission.CAMERA);
    }
  }

  /**
   * Open web page for this deal
   * @param context View context of {@link #dealDetailActivity}
   */
  private void handleWebLink(Context context) {
    // A missing or invalid click-out URL makes the tap do nothing, and no analytics event is sent.
    if (deal != null && deal.clickoutUrl != null && URLUtil.isValidUrl(deal.clickoutUrl)) {
      AnalyticsData.getInstance().reportEvent(R.string.analytics_screen_deal_details, R.string.analytics_deals_details_website);

      String clickUrl = deal.clickoutUrl;
      String epointsTransition = context.getString(R.string.epoints_transition);

      // For a logged-in member and a URL containing the epoints transition string, the member's
      // email is appended to the link.
      if (MemberData.getInstance().isUserLogged() && clickUrl.contains(epointsTransition)) {
        Uri epointsUri = Uri.parse(clickUrl);
        Uri.Builder eurl = epointsUri.buildUpon().appendQueryParameter("email", dealDetailActivity.memberData.getUserEmail());
        // Epoints users go straight to the browser, with the token and skipLogin added only when a
        // token exists; others go to the join screen with the built link as redirect.
        if (dealDetailActivity.memberData.getUserUsesEpoints()) {
          String epointsToken = dealDetailActivity.memberData.getUserProfile().epointsToken;
          if (!TextUtils.isEmpty(epointsToken)) {
            eurl.appendQueryParameter("epointsToken", epointsToken).appendQueryParameter("skipLogin", "true");
          }
          Tools.openInternalWebBrowser(context, eurl.build(), false);
        } else {
          EpointsJoinActivity_.intent(dealDetailActivity).redirectLink(eurl.build()).startForResult(EpointsSplash.REGISTER_EPOINTS);
        }
      } else {
        Tools.openInternalWebBrowser(context, Uri.parse(clickUrl), false);
      }
    }
  }

  /**
   * Request saving {@link #deal} in user dashboard
   * Ask {@link #dealDetailActivity} to update UI accordingly
   */
  private void saveCurrentDeal() {
    // Offline taps are ignored and the save control stays as it was.
    if (Tools.isConnectedToInternet()) {
      AnalyticsData.getInstance().reportEvent(R.string.analytics_screen_deal_details, R.string.analytics_deals_details_save);
      // Save the deal to profile
      dealDetailActivity.showSaveState(DealDetailActivity.SaveState.PENDING, saveClickListener, unsaveClickListener);
      // The class name is the tag that onDealSaveStateChangedEvent matches.
      dealDetailActivity.memberData.saveDealInProfile(getClass().getName(), deal.id, closestDealLocation);
    }
  }

  /**
   * Request un-saving {@link #deal} in user dashboard
   * Ask {@link #dealDetailActivity} to update UI accordingly
   */
  private void unsaveCurrentDeal() {
    if (Tools.isConnectedToInternet()) {
      dealDetailActivity.showSaveState(DealDetailActivity.SaveState.PENDING, saveClickListener, unsaveClickListener);
      dealDetailActivity
          .memberData
          .removeDealFromSaved(getClass().getName(), deal.id, closestDealLocation);
    }
  }

  /**
   * Open the receipt upload flow for the #deal (if the user is logged in & eligible)
   */
  private void startUploadReceiptFlow() {
    // The chain is built from the deal's fields for the join and upload screens.
    Chain chain = new Chain();
    chain.id = deal.chainId;
    chain.name = deal.chainName;

    if (!dealDetailActivity.memberData.isUserLogged()) { // Prompt user to log in
      // A logged-out member is sent to the epoints tab through a sticky event, which is kept for a
      // later subscriber, and this screen closes.
      BaseApp.eventBus.sendSticky(new SelectBottomNavPositionEvent(NavPosition.EPOINTS));
      dealDetailActivity.finish();
    } else if (!dealDetailActivity.memberData.getUserUsesEpoints()) { // Prompt user to use epoints
      EpointsJoinActivity_.intent(dealDetailActivity).chain(chain).start();
    } else { // Go to the upload receipt activity
      ReceiptUploadActivity_.intent(dealDetailActivity).chain(chain).start();
    }
  }

  /**
   * Refresh corresponding UI based in the new save dealId's state
   * @param event save event wrapper
   */
  @Subscribe
  @SuppressWarnings("unused")
  protected void onDealSaveStateChangedEvent(MemberData.DealSaveStateChangedEvent event) {
    // Only answers tagged with this class name for this deal are handled.
    if (getClass().getName().equals(event.tag) && TextUtils.equals(deal.id, event.dealId)) {
      if (event.saved) {
        // A failed save goes back to UNSAVED and a failed delete goes back to SAVED, so the
        // control always shows the state the server kept.
        if (event.error) {
          dealDetailActivity.showSaveState(DealDetailActivity.SaveState.UNSAVED, saveClickListener,
              unsaveClickListener);
        } else {
          dealDetailActivity.showCrouton("Saved!", BaseActivity.CROUTON_DEFAULT);
          dealDetailActivity.showSaveState(DealDetailActivity.SaveState.SAVED, saveClickListener,
              unsaveClickListener);
        }
      } else {
        if (event.error) {
          dealDetailActivity.showSaveState(DealDetailActivity.SaveState.SAVED, saveClickListener,
              unsaveClickListener);
        } else {
          dealDetailActivity.showCrouton("Deleted!", BaseActivity.CROUTON_DEFAULT);
          dealDetailActivity.showSaveState(DealDetailActivity.SaveState.UNSAVED, saveClickListener,
              unsaveClickListener);
        }
      }
    }
  }

  public void openDealImage(Activity activity, View imageView) {
    Intent i = new Intent(activity, ImageDetailActivity.class);
    i.putExtra("image", deal.imageUrl);
    // The transition name "deal_image" has to match the shared view in the image screen for the
    // animation to link them.
    ActivityOptionsCompat transitionOptions = ActivityOptionsCompat
        .makeSceneTransitionAnimation(activity, imageView, "deal_image");
    activity.startActivity(i, transitionOptions.toBundle());
  }

  public void shareDeal(Context context) {
    // With an image URL, sharing waits for sharedImageTarget; otherwise the old temp image is
    // deleted and the deal is shared without one.
    if (!TextUtils.isEmpty(deal.imageUrl)) {
      Glide.with(context).load(deal.imageUrl).asBitmap().into(sharedImageTarget);
    } else {
      deleteOldSharedImageFromCache();

      ShareHelper.share(context, deal);
    }
  }

  /**
   * Log a view of this deal (branch, location and chain) as an event action
   */
  private void reportDealViewStats() {
    // branchId stays "" when no closest branch is known.
    String branchId = "";
    if (closestDealLocation != null) {
      if (closestDealLocation.id != null) {
        branchId = closestDealLocation.id;
      }
    }
    BaseApp app = BaseApp_.getInstance();
    if (deal != null) {

      JSONObject params = new JSONObject();
      try {

        params.put("branchId", branchId);
        // The logged location is read again from LocationData rather than taken from
        // lastUserPosition.
        params.put("location", LocationData.getInstance().getLastKnownLocation());
        params.put("chainId", deal.chainId);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      // Builds the log entry as a PUT to /deals/<id>/view.
      JSONObject statsCall =
          Tools.getLogEntry(params, "/deals/" + deal.id + "/view", "PUT");

      app.logEventAction(statsCall, false);
    }
  }

  public String getTitle() {
    // Falls back to "Deal" when the deal has no chain name.
    return deal.chainName != null ? deal.chainName : "Deal";
  }

  public void enableTopCardClickListeners() {
    // Top-card clicks only start working after this call.
    dealDetailActivity.setTopCardClickListeners(webClickListener, couponClickListener);
  }

  /**
   * Removes the temp share image so a later share cannot reuse it.
   */
  private void deleteOldSharedImageFromCache() {
    File file = ShareHelper.getTempImageFile(dealDetailActivity);
    if (file.exists()) {
      file.delete();
    }
  }
}
