/*
 * Map of the branches where a deal can be used, paired with a sliding-up list of them. It starts
 * with only the selected branch and asks the server how many branches lie within the filter
 * distance. If there are more, a show-all button loads them into both the list adapter and the map
 * fragment. setCurrentSelection keeps the list, the top item, the map marker and the toolbar
 * distance title in step, whichever one the user touched. Pressing back with a selection returns
 * it to the caller under RESULT_LOCATION.
 */
package com.syromex.bigdl.view.deal.detail;

import android.Manifest;
import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.core.model.DealLocation;
import com.syromex.bigdl.core.model.LocationList;
import com.syromex.bigdl.core.utils.ObjectsUtils;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.utils.map.MapUtils;
import com.syromex.bigdl.core.utils.permissions.EasyPermissions;
import com.syromex.bigdl.core.utils.permissions.PermRequestCodes;
import com.syromex.bigdl.core.utils.rendering_adapter.SingleItemRenderingView;
import com.syromex.bigdl.core.view.ToolbarActivity;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.analytics.GoogleAnalyticsScreen;
import com.syromex.bigdl.data.filter.FilterData;
import com.syromex.bigdl.data.location.LocationData;
import com.syromex.bigdl.extra.events.EnableMapPositionEvent;
import com.syromex.bigdl.old.requests.BranchLocationsRequest;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;

@GoogleAnalyticsScreen(R.string.analytics_screen_deal_map)
@EActivity
public class BranchMapActivity extends ToolbarActivity implements EasyPermissions.PermissionCallbacks {


    @Extra("branchId")
    protected String branchId;

    /**
     * afterViews finishes the activity at once when this is null, and its id scopes both branch
     * requests.
     */
    @Extra("currentDeal")
    protected Deal currentDeal;

    /**
     * Branch shown first and returned on back; every marker or list selection replaces it.
     */
    @Extra("currentSelection")
    protected DealLocation currentSelection;

    /**
     * Reference point for distances and the map's location circle. It is also the request centre
     * when the filter has no selected address.
     */
    @Extra("userLocation")
    protected LatLng userLocation;

    @Bean
    DealLocationAdapter adapter;

    @Bean
    protected LocationData locationData;

    @ViewById(R.id.sliding_layout)
    protected SlidingUpPanelLayout slidingLayout;

    @ViewById(R.id.branch_list)
    protected ListView branchList;

    @ViewById(R.id.show_all_btn)
    protected Button showAllButton;

    @ViewById(R.id.branch_list_top_item)
    protected SingleItemRenderingView branchListTopItem;

    @Bean
    protected FilterData filterData;

    @Bean
    protected AnalyticsData analyticsData;

    /**
     * Holds the fragment restored under BRANCH_MAP_TAG or a newly built one. It stays null until
     * afterViews reaches the lookup, which is why setCurrentSelection checks it.
     */
    protected BranchMapFragment branchMapFragment;

    /**
     * Total branch count from checkBranchesAmount, passed to the show-all request. It stays 0
     * unless more than one branch was reported.
     */
    private int branchesAmount = 0;

    /**
     * Tag under which the map fragment is added, so a recreated activity finds and reuses it
     * instead of adding a second one.
     */
    public static final String BRANCH_MAP_TAG = "BranchMapActivity.BRANCH_MAP_TAG";

    public static final String RESULT_LOCATION = "dealLocation";


    @Override
    protected int getLayoutResource() {
        return R.layout.activity_branch_map;
    }

    @Override
    protected boolean isToolbarMandatory() {
        return true;
    }

    @AfterViews
    protected void afterViews() {

        // Without a deal there is nothing to query, since both branch requests need its id.
        if (currentDeal == null) {
            this.finish();
            return;
        }

        // The request does not block; its outcome arrives in onPermissionsGranted or
        // onPermissionsDenied.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION))
            EasyPermissions.requestPermissions(this, getString(R.string.deals_details_locations_perm),
                    PermRequestCodes.LOCATION_PERM, Manifest.permission.ACCESS_FINE_LOCATION);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        branchList.setAdapter(adapter);

        // The list starts with just the selected branch; onShowAllClick later replaces it with the
        // full set.
        ArrayList<DealLocation> branches = new ArrayList<>();
        branches.add(currentSelection);


        // Falls back to the last known location before the adapter gets userLocation.
        if (userLocation == null)
            userLocation = locationData.getLastKnownLocation();

        //Go to Top List Display
        adapter.setDealLocations(branches, userLocation);

        // This runs before the map fragment is looked up, so only the adapter, the top item and
        // the title change now. The fragment receives the selection through its builder below.
        if (currentSelection != null) setCurrentSelection(currentSelection, true);

        slidingLayout.setPanelSlideListener(new PanelListener());
        // The list stays hidden until the panel starts sliding up; PanelListener shows and hides
        // it.
        branchList.setVisibility(View.GONE);


        FragmentManager fm = getSupportFragmentManager();
        branchMapFragment = (BranchMapFragment) fm.findFragmentByTag(BRANCH_MAP_TAG);

        // A fragment is built only when none was restored, so recreation keeps the existing map.
        if (branchMapFragment == null) {
            // The radius converts the filter distance from miles to metres, e.g. 5 / 0.00062137 ≈
            // 8047 m. The colours are ARGB values: a faint fill and a more opaque stroke.
            branchMapFragment = BranchMapFragment_.builder().initialZoom(5)
                    .initialPosition(new LatLng(53.948686, -4.525681))
                    .userLocation(userLocation)
                    .userLocationCircleOptions(new CircleOptions()
                            .radius(filterData.getFilterDistance() / 0.00062137) // (miles to meter)
                            .strokeWidth(2)
                            .fillColor(0x250022FF)
                            .strokeColor(0x990022FF))
                    .selectedDealStore(currentSelection)
                    .allDealStores(branches)
                    .build();
            fm.beginTransaction().replace(R.id.branches_map_container, branchMapFragment, BRANCH_MAP_TAG).commit();

        }

        // The listener is set outside the creation branch, so a restored fragment is also bound to
        // this activity instance.
        branchMapFragment.setBranchMapListener(new BranchMapFragment.BranchMapListener() {
            @Override
            public void onMapReady(@NonNull GoogleMap map) {

                // My-location is switched on only if permission is already held when the map
                // loads.
                if (EasyPermissions.hasPermissions(BranchMapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION))
                    map.setMyLocationEnabled(true);

                UiSettings settings = map.getUiSettings();
                settings.setMyLocationButtonEnabled(true);
                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED)
                            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }
                });
            }

            @Override
            public void onDealLocationMarkerClick(@NonNull DealLocation clickedLocation) {
                // Marker clicks re-sort the list and move the clicked branch to the top.
                setCurrentSelection(clickedLocation, true);
            }
        });

        // The button stays hidden until checkBranchesAmount reports more than one branch.
        showAllButton.setVisibility(View.GONE);
        checkBranchesAmount();

    }

    /**
     * Queries branches within the filter distance, centred on the filter's selected address or on
     * the user location when none is set. The last argument is 2000. If more than one branch
     * exists, it shows the show-all button with the total; on failure the button stays hidden.
     */
    protected void checkBranchesAmount() {

        LatLng branchPos = filterData.getSelectedAddressLocation();
        if (branchPos == null)
            branchPos = userLocation;

        new BranchLocationsRequest(currentDeal.id, branchPos, filterData.getFilterDistance(), 2000) {

            @Override
            public void success(LocationList results) {

                // A count of 1 is only the branch already shown, so no button is offered.
                if (results != null && results.allCount > 1) {
                    showAllButton.setVisibility(View.VISIBLE);
                    branchesAmount = results.allCount;
                    showAllButton.setText(getString(R.string.branch_map_show_all, branchesAmount));
                }
            }

            @Override
            public void failure() {
                //no-op
            }
        }.start();
    }

    /**
     * Loads every branch counted by checkBranchesAmount behind a modal spinner, passing
     * branchesAmount as the last argument. On success the list and the map markers are replaced
     * and the map zooms to fit them. On failure the button comes back for a retry.
     */
    @Click(R.id.show_all_btn)
    protected void onShowAllClick() {

        final ProgressDialog pd = new ProgressDialog(this,
                R.style.bigdl_dialog);
        pd.show();
        pd.setContentView(new ProgressBar(this),
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        // Hiding the button first stops a second tap, or PanelListener's automatic click, from
        // starting a parallel request.
        showAllButton.setVisibility(View.GONE);


        LatLng branchPos = filterData.getSelectedAddressLocation();
        if (branchPos == null)
            branchPos = userLocation;

        new BranchLocationsRequest(currentDeal.id, branchPos, filterData.getFilterDistance(), branchesAmount) {

            @Override
            public void success(LocationList results) {
                pd.dismiss();
                adapter.setDealLocations(results.results, userLocation);
                branchMapFragment.setDealStores(adapter.getAllItems());
                branchMapFragment.focusShowAllStores();
            }

            @Override
            public void failure() {
                pd.dismiss();
                showAllButton.setVisibility(View.VISIBLE);
            }
        }.start();
    }


    @ItemClick(R.id.branch_list)
    protected void onItemClick(int position) {

        // List taps keep the current order, since the user is already looking at the list.
        setCurrentSelection(adapter.getItem(position), false);

        analyticsData.reportEvent(this, R.string.analytics_deals_map_open_store);
    }

    /**
     * Keeps all selection views in step. With orderToTop, the adapter is re-sorted by distance and
     * the selection is moved to the front; this is used for marker clicks and for the initial
     * selection.
     */
    void setCurrentSelection(DealLocation newSelection, boolean orderToTop) {

        currentSelection = newSelection;
        if (orderToTop)
            adapter.sortByDistance();

        adapter.selectDealLocation(currentSelection, orderToTop);
        adapter.renderCurrentSelectionOn(branchListTopItem);

        if (branchMapFragment != null) {
            branchMapFragment.selectDealLocation(currentSelection);

            // Route focus needs the map itself, which exists only once the fragment has loaded it.
            if (branchMapFragment.map != null) {
                branchMapFragment.focusOnRoute();
            }
        }

        showDistanceForSelection();
    }

    private void showDistanceForSelection() {

        // With no selection the title is generic. With a selection but no user location, the
        // previous title is left unchanged.
        if (currentSelection == null)
            getToolbar().setTitle("Branches next to you");
        else if (userLocation != null) {

            // A null distance shows as 0. The value is in metres and is converted to miles before
            // formatting.
            double distance = ObjectsUtils.nonNull(currentSelection.distanceTo(userLocation), 0d);
            String distanceString = MapUtils.formatDistance(MapUtils.metersToMiles(distance)) + " from you";


            getToolbar().setTitle(distanceString);
        }
    }

    @Override
    public void onBackPressed() {

        // Back first collapses an open list, then returns the selection with RESULT_OK. Only when
        // there is no selection does it fall through to the default behaviour.
        if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED)
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        else if (currentSelection != null) {

            Intent resultIntent = new Intent();
            resultIntent.putExtra(RESULT_LOCATION, currentSelection);
            setResult(RESULT_OK, resultIntent);
            finish();
        } else
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;
        switch (item.getItemId()) {

            case android.R.id.home:

                Intent upIntent = NavUtils.getParentActivityIntent(this);

                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                            // Add all of this activity's parents to the back stack
                            .addNextIntentWithParentStack(upIntent)
                                    // Navigate up to the closest parent
                            .startActivities();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    NavUtils.navigateUpTo(this, upIntent);
                }

                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }


    /**
     * Cross-fades the top item and the full list as the panel moves; slideOffset runs from 0
     * (collapsed) to 1 (expanded). For example, at 0.3 the top item has alpha 0.7 and the list has
     * alpha 0.3.
     */
    class PanelListener extends SlidingUpPanelLayout.SimplePanelSlideListener {


        @Override
        public void onPanelSlide(View panel, float slideOffset) {

            branchListTopItem.setAlpha(1 - slideOffset);
            branchList.setAlpha(slideOffset);

            // The first upward movement shows the list and, if the full set is not loaded yet,
            // fires the show-all request so the list fills in while sliding.
            if (slideOffset > 0 && branchList.getVisibility() != View.VISIBLE) {

                if (showAllButton.getVisibility() == View.VISIBLE)
                    showAllButton.callOnClick();

                branchList.setVisibility(View.VISIBLE);
            }

            // Restores the top item once the panel leaves full expansion, after onPanelExpanded
            // hid it.
            if (slideOffset < 1 && branchListTopItem.getVisibility() != View.VISIBLE) {
                branchListTopItem.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPanelCollapsed(View panel) {
            // On collapse the list returns to distance order with the selection first and scrolls
            // to the start, so the next expansion begins at the selected branch.
            branchList.setVisibility(View.GONE);

            adapter.sortByDistance();
            adapter.selectDealLocation(currentSelection, true);
            branchList.smoothScrollToPosition(0);
        }

        @Override
        public void onPanelExpanded(View panel) {
            // At full expansion the list covers the top item, so the top item is removed from
            // layout.
            branchListTopItem.setVisibility(View.GONE);

            analyticsData.reportEvent(BranchMapActivity.this, R.string.analytics_deals_map_show_stores);
        }

    }


    /**
     * Permission stuff for location
     */

    @OnActivityResult(PermRequestCodes.DEFAULT_PERM_RC)
    void onSettingsResult() {

        // Runs when an activity started with DEFAULT_PERM_RC returns. The event is posted only if
        // the permission was granted in the meantime.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION))
            BaseApp.eventBus.post(new EnableMapPositionEvent());
    }


    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

        // The event is posted for any granted request, without checking requestCode.
        BaseApp.eventBus.post(new EnableMapPositionEvent());
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        // A plain denial is silent. Only a permanent one shows a snackbar, anchored on the list,
        // with the same rationale text used for the request.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms))
            Tools.showPrefsSnackbar(this, branchList, getString(R.string.deals_details_locations_perm));
    }
}
