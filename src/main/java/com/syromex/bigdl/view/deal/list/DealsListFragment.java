/*
 * Shows a paged, pull-to-refresh list of deals, together with floating buttons and a sliding
 * coupon panel. loadPage builds a DealsData request from the filter, location, member and
 * home-store state and stores the returned id. onDealsListResult arrives through the event bus,
 * drops any result whose id differs, and fills the adapter. loadInProgress and refresh are shared
 * by onResume, the endless-scroll callback and pull-to-refresh so that a new page is requested
 * only when no load is pending. Swiping an item away removes it from the adapter, and the server
 * call is made only if the user does not undo. Coupon availability results slide the bottom panel
 * in or out and shift the floating buttons with it.
 */
package com.syromex.bigdl.view.deal.list;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.app.ConnectionStateReceiver;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.core.model.Profile;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.utils.BitmapHelper;
import com.syromex.bigdl.core.utils.EndlessScrollListener;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.utils.rendering_adapter.RenderingAdapter;
import com.syromex.bigdl.core.utils.rendering_adapter.SingleItemRenderingView;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.core.view.CroutonManager;
import com.syromex.bigdl.core.view.views.OvalButton;
import com.syromex.bigdl.core.view.views.RoundedButton;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.deal.DealsData;
import com.syromex.bigdl.data.epoints.EpointsData;
import com.syromex.bigdl.data.filter.FilterData;
import com.syromex.bigdl.data.location.LocationData;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.data.wheel.WheelData;
import com.syromex.bigdl.old.activities.CategoriesActivity_;
import com.syromex.bigdl.view.preferences.AppsFlyerPrefs_;
import com.syromex.bigdl.view.preferences.DealsPrefs_;
import com.syromex.bigdl.view.preferences.LoginPrefs_;
import com.syromex.bigdl.view.settings.HomeChainActivity_;
import com.pgssoft.gimbus.Subscribe;

import de.timroes.android.listview.EnhancedListView;

import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.FromHtml;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import timber.log.Timber;

@EFragment(R.layout.fragment_deals_list)
public class DealsListFragment extends BaseFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request codes for startActivityForResult. onActivityResult branches on them, so the two
     * values must stay distinct.
     */
    public static final int CHANGE_PREFERENCES = 6999;
    public static final int CHANGE_HOMECHAIN = 2145;

    /**
     * Fixed search radius for home-store requests, sent in place of the user's distance filter.
     */
    private static final Integer HOME_CHAIN_DISTANCE = 999;
    /**
     * Keywords shorter than this are not sent. For example, "ab" (length 2) is dropped and "abc"
     * (length 3) is sent.
     */
    private static final int MIN_KEYWORD_LEN = 3;

    @App protected BaseApp app;

    @Bean protected DealsData dealsData;
    @Bean protected FilterData filterData;
    @Bean protected MemberData memberData;
    @Bean protected LocationData locationData;
    @Bean protected EpointsData epointsData;
    @Bean AnalyticsData analyticsData;

    @ViewById(R.id.empty) protected TextView empty;
    @ViewById(R.id.deals_listview) protected EnhancedListView listDeals;
    @ViewById(R.id.no_deals_overlay) protected View noDealsOverlay;
    @ViewById(R.id.swipe_container) protected SwipeRefreshLayout swipeLayout;
    @ViewById(R.id.megadeal_view) protected SingleItemRenderingView megaDealView;
    @ViewById(R.id.megadeal_view_shadow) protected View megaDealViewShadow;
    @ViewById(R.id.coupon_button_container) protected View couponPanel;

    @Pref LoginPrefs_ loginPrefs;
    @Pref DealsPrefs_ dealsPrefs;
    @Pref AppsFlyerPrefs_ appsFlyerPrefs;

    /**
     * When true, loadPage filters by the home branch or chain, onResume skips the coupon check,
     * and the home button is hidden if a home chain is already set.
     */
    @FragmentArg
    protected
    boolean homeStore;

    @ViewById(R.id.prefsButton) protected OvalButton prefsButton;
    @ViewById(R.id.prefsButtonContainer) protected View prefsButtonContainer;
    @ViewById(R.id.prefsBackground) protected View prefsBackground;
    @ViewById(R.id.homeButton) protected OvalButton homeButton;

    @FromHtml(R.string.no_deals_text)
    @ViewById(R.id.no_deals_text)
    protected TextView noDealsText;

    protected
    @InstanceState
    Bundle instanceState;

    /**
     * Gates automatic loading. onResume, onLoadMore and onRefresh only request deals while this is
     * true.
     */
    protected boolean refresh = true;
    /**
     * Set in loadPage and cleared by a matching result or by onResume. It stops scroll and
     * pull-to-refresh from starting a second request while one is pending.
     */
    protected boolean loadInProgress = false;
    /**
     * Id returned by requestDeals for the newest request. Results carrying another id are ignored,
     * so a slower earlier response cannot overwrite the list.
     */
    protected long lastDealsListRequest;
    protected LatLng lastRequestLocation;
    protected DealsActivity activity;
    protected ValueAnimator couponPanelAnim;

    protected EndlessScrollListener endlessScrollListener;
    protected RenderingAdapter<Deal> adapter;

    /**
     * X position of the latest ACTION_DOWN on the list. It stays -1 until the first touch.
     */
    protected float start_x = -1;

    public ActionMode mActionMode;
    /**
     * Horizontal travel, in MotionEvent pixels, beyond which pull-to-refresh is switched off for
     * the current gesture.
     */
    static final int MIN_DISTANCE = 5;
    /**
     * Enabled state of the swipe layout at touch-down. ACTION_UP re-enables it only if it was
     * enabled before the gesture.
     */
    protected boolean wasRefreshEnabled;
    /**
     * Set once a branch-filtered home-store request returns no deals. From then on loadPage
     * filters by chain and sorts by distance.
     */
    protected boolean homeChainFallback = false;

    /**
     * Target state of the coupon panel, set as soon as an animation starts rather than when it
     * ends. Repeated show or hide events for the same state therefore do nothing.
     */
    protected int couponPanelState = View.GONE; // 8 = not visible; 0 = visible
    /**
     * Single shared listener instance, re-attached to the coupon button after every slide-in.
     */
    final View.OnClickListener couponButtonOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openCouponDealStream();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Runs before loadInProgress is cleared below. It therefore updates the empty text and
        // overlay only if no request was still pending when the fragment paused.
        if (refresh)
            validateDealStream();

        swipeLayout.setRefreshing(false);
        // Treats any request pending from before the pause as finished, so the load below can run.
        // That earlier response is then discarded, because loadPage replaces lastDealsListRequest.
        // Nothing between here and the check below sets the flag again, so that check depends only
        // on refresh.
        loadInProgress = false;

        if (memberData.isUserLogged()) {
            epointsData.requestUpdateEpointsBalance();

            LatLng location = locationData.getLastKnownLocation();
            if (location != null && !homeStore) {
                // Takes the panel's real visibility so the next availability result is compared
                // with what is on screen. For example, if the panel is GONE and coupons are
                // available, it slides in.
                couponPanelState = couponPanel.getVisibility();
                checkCoupons(location);
            }
        }

        if (!loadInProgress && refresh) {
            loadPage(false);
        }

        if (memberData.isUserLogged() && listDeals != null) {
            // Builds a new scroll listener and resets the touch, swipe and dismiss callbacks on
            // every resume. Swipe-to-dismiss is turned on only when online and no filter is
            // active.
            listAddOnScrollListener();
            if (activity != null && Tools.isConnectedToInternet()
                    && !filterData.isFiltered()) {
                listDeals.enableSwipeToDismiss();
            }
        }

        // fab menu items
        if (memberData.isUserLogged() && Tools.isConnectedToInternet()) {

            // Three layouts: a likes button when categories are missing, otherwise a home button
            // when the user has no home chain or is outside the home-store list, otherwise no
            // button.
            Profile profile = memberData.getUserProfile();

            if (profile != null && !profile.categoriesProvided) {
                Bitmap img = BitmapFactory.decodeResource(this.getResources(), R.drawable.like);
                img = BitmapHelper.CutRoundImage(img);

                prefsButtonContainer.setVisibility(View.VISIBLE);
                prefsBackground.setVisibility(View.VISIBLE);
                prefsButton.setForegroundImage(new BitmapDrawable(getResources(), img));
                prefsBackground.setBackgroundResource(R.drawable.circle_blue_transparent);
                prefsButton.setVisibility(View.VISIBLE);
                homeButton.setVisibility(View.GONE);
            } else {
                prefsBackground.setVisibility(View.VISIBLE);
                prefsButtonContainer.setVisibility(View.GONE);
                prefsButton.setVisibility(View.GONE);

                // With no home chain, a tap on the home button opens HomeChainActivity for a
                // result (see setFABActions).
                if (profile != null && profile.homeChainId == null) {
                    Bitmap img = BitmapFactory.decodeResource(this.getResources(), R.drawable.home_button);
                    img = BitmapHelper.CutRoundImage(img);
                    prefsButtonContainer.setVisibility(View.VISIBLE);
                    prefsButton.setVisibility(View.GONE);
                    homeButton.setVisibility(View.VISIBLE);
                    homeButton.setBackgroundResource(R.drawable.circle_purple_transparent);
                    homeButton.setForegroundImage(new BitmapDrawable(getResources(), img));
                } else if (profile != null && profile.homeChainId != null && !homeStore) {
                    prefsButtonContainer.setVisibility(View.VISIBLE);
                    prefsButton.setVisibility(View.GONE);
                    Bitmap img = BitmapFactory.decodeResource(this.getResources(), R.drawable.home_button);
                    img = BitmapHelper.CutRoundImage(img);
                    homeButton.setVisibility(View.VISIBLE);
                    homeButton.setForegroundImage(new BitmapDrawable(getResources(), img));
                    homeButton.setBackgroundImage(null);
                    prefsBackground.setBackgroundResource(R.drawable.fab_shadow);
                    updateHomeLogo();
                } else {
                    prefsButtonContainer.setVisibility(View.GONE);
                    homeButton.setVisibility(View.GONE);
                }
            }

            // The first resume without a home chain only records the flag and the app object's
            // hashCode. On a later resume, the home-chain screen opens if that hash differs or the
            // logout trigger is set for this same member. homeStoreSplashShown is stored before
            // the launch, so it opens at most once while that preference stays true.
            if (profile != null && profile.homeChainId == null && activity != null) {
                if (!dealsPrefs.homeStoreReturn().get()) {
                    dealsPrefs.homeStoreReturn().put(true);
                    dealsPrefs.appHash().put(app.hashCode());
                } else if (dealsPrefs.appHash().get() != app.hashCode()
                        || (dealsPrefs.homeStoreLogoutTrigger().get()
                        && dealsPrefs.homeStoreLogoutUserId().get().equals(profile.memberId))) {
                    if (!dealsPrefs.homeStoreSplashShown().get()) {
                        dealsPrefs.homeStoreSplashShown().put(true);
                        HomeChainActivity_.intent(this.getActivity()).startForResult(CHANGE_HOMECHAIN);
                    }
                }
            }

            // Requested on every resume while the user is logged in and online.
            WheelData.getInstance().requestSpinData(null, true);
        }
    }

    @AfterViews
    protected void afterViews() {
        // Casts the host to DealsActivity, so hosting this fragment in any other activity throws
        // ClassCastException.
        activity = (DealsActivity) getActivity();
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.bigdl_blue,
                R.color.bigdl_purple, R.color.bigdl_mustard,
                android.R.color.holo_green_dark);

        if (homeStore) {
            // On the home-store list the empty-state text names the home chain's logo name.
            noDealsText.setText(Html.fromHtml(getString(R.string.no_deals_text_home, memberData.getHomeChainLogoName())));
        }

        setFABActions();

        // The adapter exists only from here on. loadPage returns early while listDeals is null,
        // which keeps it from reaching adapter before the views are bound.
        adapter = new RenderingAdapter<>(new DealItemRendererProvider());
        listDeals.setAdapter(adapter);
        listDeals.setOnItemClickListener(this);
        listDeals.setEmptyView(empty);
        megaDealView.setVisibility(View.GONE);
        megaDealViewShadow.setVisibility(View.GONE);
        // Also creates endlessScrollListener, which loadPage(true) resets.
        listAddOnScrollListener();

        // Starting value only. onResume overwrites it with the panel's real visibility before it
        // asks for coupons.
        couponPanelState = View.GONE;
    }

    private void setFABActions() {
        prefsButton.setOnTouchAction(new RoundedButton.TouchAction() {
            @Override
            public void action() {
                modifyFavoriteCategories();
            }
        });
        homeButton.setOnTouchAction(new RoundedButton.TouchAction() {
            @Override
            public void action() {
                // With a home chain set, the home button shows fragment 17 in the activity.
                // Otherwise it asks the user to choose a home chain, and the result returns under
                // CHANGE_HOMECHAIN.
                if (memberData.getHomeChainId() != null) {
                    activity.showFragment(17);
                } else {
                    Intent intent = HomeChainActivity_.intent(getActivity()).get();
                    startActivityForResult(intent, CHANGE_HOMECHAIN);
                }
            }
        });
    }

    /**
     * Opens the categories screen in single "likes" mode. onActivityResult shows a confirmation on
     * RESULT_OK; on cancel, the "up_cancel_preferences" extra triggers activity.upButton().
     */
    public void modifyFavoriteCategories() {
        Intent i = new Intent(activity, CategoriesActivity_.class);
        i.putExtra("preferences", "true");
        i.putExtra("preferences_mode", "likes");
        i.putExtra("single", true);
        startActivityForResult(i, CHANGE_PREFERENCES);
    }

    private void showDealDetail(Deal deal) {
        // Re-enables the list before handing the chosen deal to the activity.
        listDeals.setEnabled(true);
        activity.showDealDetailActivity(deal);
    }

    private void updateHomeLogo() {

        // Does nothing when no logo URL is known, so the generic home icon remains.
        final String chainImageUrl = memberData.getHomeChainLogoUrl();
        final ImageLoader imageLoader = BDVolley.getImageLoader();

        if (chainImageUrl != null) {
            imageLoader.get(chainImageUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean imgLoadedFromCache) {

                    // Volley's ImageLoader can call onResponse first with a null bitmap before the
                    // network load finishes. The BDVolley cache lookup with a 0x0 key is tried
                    // next. If both are empty the callback returns and waits for a later call.
                    Bitmap bitmap = response.getBitmap();
                    if (bitmap == null) {
                        String cacheKey = BDVolley.getCacheKey(response.getRequestUrl(), 0, 0);
                        bitmap = BDVolley.getBitmapFromCache(cacheKey);
                        if (bitmap == null)
                            return;
                    }
                    // Checked after the bitmap is found, because getResources on a detached
                    // fragment throws IllegalStateException.
                    if (!isAdded())
                        return;

                    homeButton.setForegroundImage(new BitmapDrawable(getResources(), BitmapHelper.CutRoundImage(bitmap)));
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        }
    }

    @Subscribe
    protected void onConnectionStateChangedEvent(ConnectionStateReceiver.ConnectionStateChangedEvent event) {
        // After reconnecting, only an empty list is reloaded from offset 0. A list that already
        // shows deals is left as it is.
        if (event.isConnected && adapter.getCount() == 0) {
            loadPage(true);
        }
    }

    public void loadPage(boolean refreshAll) {

        if (listDeals == null)
            return;

        listDeals.setRequireTouchBeforeDismiss(false);

        // The empty view reads as a loading message until validateDealStream swaps in the no-deals
        // text.
        empty.setText(R.string.loading_dialog_text);
        empty.setTextSize(20f);

        noDealsOverlay.setVisibility(View.GONE);

        // Appends by default, starting after the items already shown. For example, 20 items shown
        // means offset 20 with LIMIT_NEXT_PAGE, while offset 0 uses LIMIT_FIRST_PAGE.
        Integer offset = adapter.getCount();
        loadInProgress = true;
        listDeals.disableSwipeToDismiss();
        // A full reload restarts at offset 0 and resets the endless-scroll state, so scrolling can
        // page again from the top.
        if (refreshAll) {
            offset = 0;
            endlessScrollListener.reset();
        }

        // Sorts by distance ascending only when the user chose nearest and a device location is
        // known. Otherwise it sorts by publication date, newest first.
        final boolean byDistance = filterData.isSortingByNearest() && locationData.getLastKnownLocation() != null ? true : false;

        DealsData.ConfigBuilder configBuilder = DealsData.Config.builder()
                .setOffset(offset)
                .setDeals(refreshAll ? null : adapter.getAllItems())
                .setSort(byDistance ? DealsData.SORT_DISTANCE : DealsData.SORT_PUBLICATION_DATE)
                .setOrder(byDistance ? DealsData.ORDER_ASC : DealsData.ORDER_DESC)
                .setLimit(offset == 0 ? DealsData.LIMIT_FIRST_PAGE : DealsData.LIMIT_NEXT_PAGE);

        final String homeChainId = memberData.getHomeChainId();
        final String homeBranchId = memberData.getHomeBranchId();
        final String filter;

        // Home-store requests replace the sort chosen above. A branch filter uses newest first,
        // while the chain fallback, or a missing branch, uses distance ascending. Both use the
        // device location and the fixed home-chain radius.
        if (homeStore) {

            if (homeChainFallback || homeBranchId == null) {
                filter = "s_chainId:" + (homeChainId == null ? "" : homeChainId);
                configBuilder.setOrder(DealsData.ORDER_ASC);
                configBuilder.setSort(DealsData.SORT_DISTANCE);
            } else {
                filter = "s_branchId_multiVal:" + homeBranchId;
                configBuilder.setOrder(DealsData.ORDER_DESC);
                configBuilder.setSort(DealsData.SORT_PUBLICATION_DATE);
            }

            configBuilder
                    .setLocation(locationData.getLastKnownLocation())
                    .setDistance(HOME_CHAIN_DISTANCE);
        } else {
            // A chosen address takes priority over the device location for the search centre.
            filter = filterData.getFilterRestParam();
            LatLng location = filterData.getSelectedAddressLocation();
            if (location == null) {
                location = locationData.getLastKnownLocation();
            }
            configBuilder
                    .setLocation(location)
                    .setLocationName(filterData.getSelectedAddressLocationByName())
                    .setDistance(filterData.getFilterDistance());
        }

        // Every home-store path sets a non-null filter, so home-store requests always use the
        // general stream. A logged-in user gets the personalised stream only with no filter, no
        // chosen address, an empty keyword, distance 25 and most-recent sorting. Changing any one
        // of these switches to the general stream.
        boolean isPersonalized = memberData.isUserLogged() && filter == null
                && filterData.getSelectedAddress() == null
                && TextUtils.isEmpty(filterData.getFilterKeyword())
                && filterData.getFilterDistance() == 25
                && filterData.isSortingByMostRecent();

        if (isPersonalized) {
            configBuilder.setStreamType(DealsData.STREAM_PERSONALISED);
        } else {
            configBuilder.setStreamType(DealsData.STREAM_GENERAL);
            configBuilder.setFilter(filter);
            // The keyword is never sent on the home-store list.
            if (!homeStore && filterData.getFilterKeyword().length() >= MIN_KEYWORD_LEN)
                configBuilder.setKeyword(filterData.getFilterKeyword());
        }

        // The spinner stays on until a result with this request id arrives or onResume clears it.
        swipeLayout.setRefreshing(true);
        lastDealsListRequest = dealsData.requestDeals(configBuilder.build());
    }

    private void listAddOnScrollListener() {

        // Recreated on each call, so the old instance's paging state is dropped when onResume
        // reinstalls it.
        endlessScrollListener = new EndlessScrollListener() {

            @Override
            public void onLoadMore() {
                // load more data
                if (!loadInProgress && refresh) {
                    loadPage(false);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Swipe-to-dismiss is off while the list scrolls. At idle it is turned back on
                // only for a logged-in user with no active filter.
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

                    listDeals.disableSwipeToDismiss();

                } else if (memberData.isUserLogged()
                        && !filterData.isFiltered()) {

                    listDeals.enableSwipeToDismiss();
                }
                super.onScrollStateChanged(view, scrollState);
            }

        };
        listDeals.setOnScrollListener(endlessScrollListener);

        // A sideways drag of more than MIN_DISTANCE disables pull-to-refresh for the rest of the
        // gesture, and ACTION_UP restores it. For example, down at x=100 and a move to x=107 gives
        // 7 > 5, so it is disabled. Returning false leaves the event for the list's own handling.
        listDeals.setOnTouchListener(new View.OnTouchListener() {

            float x;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        start_x = motionEvent.getX();
                        wasRefreshEnabled = swipeLayout.isEnabled();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (wasRefreshEnabled)
                            swipeLayout.setEnabled(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        x = motionEvent.getX();
                        if (Math.abs(start_x - x) > MIN_DISTANCE) {
                            if (wasRefreshEnabled) swipeLayout.setEnabled(false);
                        }
                        break;
                }

                return false;
            }
        });

        listDeals.setShouldSwipeCallback(new EnhancedListView.OnShouldSwipeCallback() {

            @Override
            public boolean onShouldSwipe(EnhancedListView listView, int position) {
                // Items cannot be swiped while the refresh spinner shows.
                return !swipeLayout.isRefreshing();
            }
        });

        listDeals.setSwipeDirection(EnhancedListView.SwipeDirection.BOTH);
        listDeals.setDismissCallback(new EnhancedListView.OnDismissCallback() {

            @Override
            public EnhancedListView.Undoable onDismiss(EnhancedListView listView, final int position) {

                final Deal item;
                try {
                    item = adapter.remove(position);
                } catch (IndexOutOfBoundsException ex) {
                    return null;
                }

                // Return an Undoable implementing every method
                return new EnhancedListView.Undoable() {

                    // Reinserts the deal at its original position, restoring the adapter order.
                    @Override
                    public void undo() {
                        // Reinsert item to list
                        if (item != null)
                            adapter.add(position, item);
                    }

                    @Override
                    public void discard() {
                        // Perform removal action here
                        // Only used when undo() is NOT called
                        if (item != null)
                            dealsData.requestRemoveDealFromPersonalizedList(getUniqueAndPersistentTag(), item.id);
                    }
                };
            }
        });
    }

    @Subscribe
    void onRemoveDealFromPersonalizedListResult(DealsData.RemoveDealFromPersonalizedListResult event) {
        // Results tagged by other instances are ignored.
        if (getUniqueAndPersistentTag().equals(event.tag)) {
            if (event.succeed) {
                showCrouton(R.string.deal_removed, CROUTON_CONFIRMATION);
            } else {
                showCrouton(R.string.deal_couldnt_be_removed, CROUTON_ERROR);
            }
        }
    }

    private void validateDealStream() {
        // Skipped while detached or while a load is pending. It replaces the loading message with
        // HTML text whose links are made clickable.
        if (isAdded() && !loadInProgress) {

            empty.setText(Html.fromHtml(getResources().getString(R.string.no_deals_onlist)));
            empty.setMovementMethod(LinkMovementMethod.getInstance());
            empty.setTextSize(15f);

            // Shows the no-deals overlay whenever the list is empty, except for a logged-out user
            // who is offline.
            if (!memberData.isUserLogged() && adapter.getCount() == 0 && !Tools.isConnectedToInternet()) {
                noDealsOverlay.setVisibility(View.GONE);
            } else {
                noDealsOverlay.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void checkCoupons(LatLng userCurrentPosition) {
        // Null positions send no request. The answer arrives in onNearbyCouponsAvailabilityResult.
        if (userCurrentPosition != null)
            dealsData.requestNearbyCouponsAvailability(null, userCurrentPosition, memberData.isUserLogged());
    }

    @Subscribe
    private void onNearbyCouponsAvailabilityResult(DealsData.NearbyCouponsAvailabilityResult event) {
        // Repeated results for the same state do nothing, because both methods check
        // couponPanelState first.
        if (event.available) {
            showCouponButton();
        } else {
            hideCouponButton();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The flag is cleared before the event is sent, so the first deal view is tracked at most
        // once while that preference stays false.
        if (appsFlyerPrefs.isFirstDealViewed().get()) {
            appsFlyerPrefs.isFirstDealViewed().put(false);
            Map<String, Object> dealEventValue = new ArrayMap<>();
            dealEventValue.put("view deal", "first time");
            AppsFlyerLib.getInstance().trackEvent(getActivity().getApplicationContext(), "view first deal", dealEventValue);
        }
        showDealDetail(adapter.getItem(position));
    }

    public void clearDealStream() {
        // Empties only the adapter. The endless-scroll state and the pending request id are left
        // as they are.
        adapter.clear();
    }

    @Override
    public void onRefresh() {
        if (refresh) {
            // Any open action mode is finished before a full reload starts. If a load is already
            // pending, the pull only hides the spinner and the earlier request keeps running.
            swipeLayout.setRefreshing(false);
            if (mActionMode != null)
                mActionMode.finish();
            if (!loadInProgress) {
                loadPage(true);
            }
        } else {
            swipeLayout.setRefreshing(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CHANGE_PREFERENCES) {
            if (resultCode == Activity.RESULT_OK) {
                delayedCrouton("You've now created your personalised deal feed!", CROUTON_DEFAULT);
            } else {
                if (data != null && data.getBooleanExtra("up_cancel_preferences", false)) {
                    activity.upButton();
                }
            }
        }
        // Showing fragment 17 follows a successful home-chain choice. A cancel shows fragment 1.
        if (requestCode == CHANGE_HOMECHAIN) {
            if (resultCode == Activity.RESULT_OK) {
                activity.showFragment(17);
                delayedCrouton("You've set your Home Store!", CROUTON_DEFAULT);
            } else {
                activity.showFragment(1);
            }
        }
    }

    /**
     * AndroidAnnotations runs this on the UI thread about 1000 ms after the call.
     */
    @UiThread(delay = 1000)
    public void delayedCrouton(String msg, CroutonManager.Style style) {
        showCrouton(msg, style);
    }

    public void scrollTop() {
        // Does nothing before the views are bound.
        if (listDeals != null)
            listDeals.smoothScrollToPosition(0);
    }

    private void openCouponDealStream() {
        activity.showFragment(27);
    }

    private void hideCouponButton() {
        // A running animation is ended first, which jumps it to its final value and runs its end
        // listener before the new one starts.
        if (couponPanelState != View.GONE) {
            if (couponPanelAnim != null)
                couponPanelAnim.end();

            couponPanelState = View.GONE;
            final int panelHeight = couponPanel.getMeasuredHeight();
            // 10 dp converted to pixels. For example, at density 2 this gives 20 px.
            final int prefsButtonBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            // The click listener is removed at once, and the list regains its full height before
            // the slide-out starts.
            couponPanel.findViewById(R.id.coupon_button).setOnClickListener(null);
            ((FrameLayout.LayoutParams) swipeLayout.getLayoutParams()).bottomMargin = 0;
            swipeLayout.requestLayout();
            ((FrameLayout.LayoutParams) prefsButtonContainer.getLayoutParams()).bottomMargin = prefsButtonBottomMargin + panelHeight;
            couponPanelAnim = ValueAnimator.ofInt(0, panelHeight);
            couponPanelAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int y = (Integer) animation.getAnimatedValue();
                    couponPanel.setTranslationY(y);
                    prefsButtonContainer.setTranslationY(y);
                }
            });
            couponPanelAnim.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    couponPanelAnim = null;
                    couponPanel.setVisibility(View.GONE);
                    couponPanel.setTranslationY(0f);
                    ((FrameLayout.LayoutParams) prefsButtonContainer.getLayoutParams()).bottomMargin = prefsButtonBottomMargin;
                    prefsButtonContainer.setTranslationY(0f);
                    prefsButtonContainer.requestLayout();
                }
            });
            couponPanelAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            couponPanelAnim.setDuration(700);
            couponPanelAnim.start();
        }
    }

    private void showCouponButton() {
        if (couponPanelState != View.VISIBLE) {
            if (couponPanelAnim != null)
                couponPanelAnim.end();

            couponPanelState = View.VISIBLE;
            // A panel that was never laid out measures 0. Measuring it with UNSPECIFIED specs
            // gives its natural height before it is shown.
            if (couponPanel.getMeasuredHeight() == 0)
                couponPanel.measure(View.MeasureSpec.makeMeasureSpec(99999, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(99999, View.MeasureSpec.UNSPECIFIED));
            final int panelHeight = couponPanel.getMeasuredHeight();
            final int prefsButtonBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            // The panel and button container both start shifted down by the panel height and then
            // rise to 0 together. Because the container's margin already includes that height, it
            // appears not to move at the start.
            couponPanel.setTranslationY(panelHeight);
            couponPanel.setVisibility(View.VISIBLE);
            ((FrameLayout.LayoutParams) prefsButtonContainer.getLayoutParams()).bottomMargin = prefsButtonBottomMargin + panelHeight;
            prefsButtonContainer.setTranslationY(panelHeight);
            ValueAnimator anim = ValueAnimator.ofFloat(panelHeight, 0f);
            couponPanelAnim = anim;
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float y = (Float) animation.getAnimatedValue();

                    couponPanel.setTranslationY(y);
                    prefsButtonContainer.setTranslationY(y);
                }
            });
            anim.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    couponPanelAnim = null;
                    // The coupon button only becomes clickable after the slide-in finishes.
                    // hideCouponButton removes the button's listener at the start of the slide-out.
                    couponPanel.findViewById(R.id.coupon_button).setOnClickListener(couponButtonOnClick);

                    ((FrameLayout.LayoutParams) swipeLayout.getLayoutParams()).bottomMargin = panelHeight;
                    swipeLayout.requestLayout();
                }
            });
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setDuration(700);
            anim.start();
        }
    }

    @Subscribe
    private void onDealsListResult(final DealsData.DealsListResult event) {
        Timber.d("DealListFragment.onDealsListResult()");

        // Only the response to the newest request is used.
        if (event.config.requestId == lastDealsListRequest) {
            // An empty first result for a branch-filtered home-store list triggers one reload
            // filtered by chain. loadInProgress stays true during that retry, and the flag is set
            // first so the retry cannot repeat.
            if (homeStore && !homeChainFallback && event.deals.size() == 0 && adapter.getCount() == 0) {
                homeChainFallback = true;
                loadPage(true);
            } else {
                // Replaces the adapter contents with the deals in this result.
                adapter.setData(event.deals);
                swipeLayout.setRefreshing(false);
                loadInProgress = false;
                validateDealStream();

                listDeals.enableSwipeToDismiss();

                // swipe to delete
                if (event.config.streamType == 2 &&
                        Tools.isConnectedToInternet()) {
                    listDeals.enableSwipeToDismiss();
                } else {
                    listDeals.disableSwipeToDismiss();
                }
            }
        }
    }
}
