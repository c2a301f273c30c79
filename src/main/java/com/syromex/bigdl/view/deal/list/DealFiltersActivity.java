/*
 * Hosts an expandable list of deal filters and keeps the deal count and location source in step
 * with the user's choices. afterViews wires the list's adapter with callbacks, and most filter,
 * distance or address edits end in invalidateFilters, which redraws the list and delays a facet
 * reload by 100 ms so that quick edits collapse into one reload. facetsInit builds the facet
 * template helper on a background thread, and its load callback reveals the list and the deal
 * count. Location is driven by useLocationStatus: 2 requests continuous updates, which onResume
 * and onPause restart and stop, and 0 stops them. Going back returns the selected filter count as
 * a result extra.
 */
package com.syromex.bigdl.view.deal.list;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.view.BaseActivity;
import com.syromex.bigdl.core.view.ToolbarActivity;
import com.syromex.bigdl.data.filter.FilterData;
import com.syromex.bigdl.data.filter.UniversalFacetsTemplateHelper;
import com.syromex.bigdl.data.location.LocationData;
import com.syromex.bigdl.view.preferences.ProfilePrefs_;
import com.pgssoft.gimbus.Subscribe;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity
@OptionsMenu(R.menu.menu_filters)
public class DealFiltersActivity extends ToolbarActivity {

    /**
     * Key of the int extra set in onBackPressed carrying the number of selected filters.
     */
    public static final String FILTER_COUNT = "filterCount";

    @Pref
    public ProfilePrefs_ profilePrefs;

    @Bean
    FilterData filterData;

    @ViewById(R.id.list_filters)
    ExpandableListView listFilters;

    @ViewById(R.id.progress_bar)
    View progressBar;

    @ViewById(R.id.deals_count)
    TextView dealsCount;

    @ViewById(R.id.deals_count_container)
    View dealsCountContainer;

    private FilterExpandableAdapter filterAdapter;
    private UniversalFacetsTemplateHelper facetTemplateHelper;
    @Bean
    protected LocationData locationData;

    /**
     * Always set together with useLocationStatus in useLocationUpdates, true only for status 2;
     * updateLocation starts updates only while this is true.
     */
    public boolean useLocationUpdates = true;
    /*
   Location setting:
   0 : Don't use Location service
   2 : Continuous updates
    */
    public int useLocationStatus = 0;
    /**
     * Reset to false each time updateLocation requests updates.
     */
    boolean gotInitialLocationFix = false;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_deal_filters;
    }

    @AfterViews
    void afterViews() {
        // The first listener receives filter edits from the adapter and the second receives taps
        // on its search fields; every edit path except sorting and location search ends in
        // invalidateFilters.
        filterAdapter = new FilterExpandableAdapter(this, new FilterExpandableAdapter.DataReloaderListener() {

            @Override
            public void reloadData() {
                invalidateFilters();
            }

            @Override
            public void distanceChanged(int progress) {
                invalidateFilters();
            }

            @Override
            public void setSort(boolean sortDistance) {
                // The sort choice goes straight to FilterData with a null tag; this class
                // subscribes to no sort result.
                filterData.requestUpdateSortOptions(null, sortDistance);
            }

            @Override
            public void searchLocation(String location) {
                // The lookup answers later as a LocationByNameResult event, and this tag lets
                // onLocationByNameResult ignore results that belong to other screens.
                filterData.requestLocationByName(getUniqueAndPersistentTag(), location);
            }

            @Override
            public void addressSelected(Address address) {
                // Re-evaluates the location source before reloading: an address with coordinates
                // stops device location updates.
                handleSelectedAddress();
                invalidateFilters();
            }

        }, new FilterExpandableAdapter.SelectionInterface() {

            @Override
            public void onLocationSearchClicked() {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(listFilters, InputMethodManager.SHOW_IMPLICIT);
            }

            @Override
            public void onRetailerSearchClicked(final int groupPosition) {
                // The group selection is posted to run 300 ms later, after the keyboard request
                // below has already been issued.
                listFilters.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listFilters.setSelectedGroup(groupPosition);
                    }
                }, 300);

                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(listFilters, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        listFilters.setAdapter(filterAdapter);
        listFilters.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Once scrolling stops, focus and the keyboard are dropped so that no text field
                // scrolled out of view keeps input.
                if (scrollState == SCROLL_STATE_IDLE) {
                    listFilters.clearFocus();
                    listFilters.setSelected(false);
                    Tools.hideSoftKeyboard(DealFiltersActivity.this);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {

            }
        });

        listFilters.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view,
                    int position, long id) {
                listFilters.clearFocus();
                listFilters.setSelected(false);
                Tools.hideSoftKeyboard(DealFiltersActivity.this);
                // Returning false lets the list carry out its default expand or collapse of the
                // group.
                return false;
            }
        });

        listFilters.setItemsCanFocus(true);
        listFilters.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // For row 0, FOCUS_AFTER_DESCENDANTS lets its child views take focus first; for
                // other rows the list takes focus itself ahead of its children.
                if (position == 0) {
                    listFilters.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                } else {
                    if (!listFilters.isFocused()) {
                        listFilters.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                        listFilters.requestFocus();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                listFilters.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            }
        });

        // facetsInit runs in the background, so this returns before the template loads and the
        // progress bar stays visible until the load callback.
        facetsInit();
        setTitle("Filter by");
    }

    @Subscribe
    protected void onLocationByNameResult(
            FilterData.LocationByNameResult locationByNameResultEvent) {
        // Only events carrying this activity's tag are handled; on failure no reload is started.
        if (getUniqueAndPersistentTag().equals(locationByNameResultEvent.tag)) {
            if (locationByNameResultEvent.success) {
                handleSelectedAddress();
                filterAdapter.notifyDataSetChanged();
                invalidateFilters();
            } else {
                showCrouton(R.string.no_results_keyword_info, CROUTON_DEFAULT);
            }
        }
    }

    @OptionsItem(R.id.clear_all_filters)
    void clearAllFilters() {
        // The outcome arrives as the FilterClearedEvent handled below.
        filterData.clearAllFilters();
    }

    @Subscribe
    protected void onFilterClearedEvent(FilterData.FilterClearedEvent filterCleared) {
        filterAdapter.clearSelectedFiltersCount();
        filterAdapter.clearFiltersSearchTexts();
        // The facet template is reloaded only when no keyword remains; while a keyword is set the
        // template is left alone.
        if (TextUtils.isEmpty(filterData.getFilterKeyword())) {
            facetTemplateHelper.loadFacetsTemplate(true);
            invalidateFilters();
        }
        // Clearing returns to continuous device location and, for personalized profiles, also
        // tries a last known fix.
        useLocationUpdates(2);
        if (profilePrefs.personalized().get()) {
            getSingleLocation();
        }
    }

    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        // The count is sent on every back press, whether or not anything changed.
        result.putExtra(FILTER_COUNT, filterAdapter.getSelectedFilterCount());
        setResult(RESULT_OK, result);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Updates stopped in onPause are restarted here only for status 2, so status 0 stays off
        // across a resume.
        if (useLocationStatus == 2) {
            locationData.requestLocationUpdates(this, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, 100);
        }
    }

    @Override
    protected void onPause() {
        if (useLocationStatus == 2) {
            locationData.stopLocationUpdates(this);
        }
        super.onPause();
    }

    @Background
    void facetsInit() {
        facetTemplateHelper = new UniversalFacetsTemplateHelper(this,
                new UniversalFacetsTemplateHelper.OnFacetsTemplateCallback() {
                    @Override
                    public void facetsTemplateLoaded(int allCount) {
                        filterAdapter.updateFacets();
                        progressBar.setVisibility(View.GONE);
                        listFilters.setVisibility(View.VISIBLE);
                        // The count banner is shown only while at least one filter is selected.
                        dealsCountContainer.setVisibility(
                                filterAdapter.getSelectedFilterCount() == 0 ? View.GONE
                                        : View.VISIBLE);
                        // For example, allCount 1 gives "1 deal will be shown", while 0 gives "0
                        // deals will be shown".
                        dealsCount.setText(String.format("%d deal%s will be shown", allCount,
                                allCount != 1 ? "s" : ""));
                    }

                    @Override
                    public void facetsTemplateErrorMessage(@StringRes int msgId) {
                        // Errors go through showErrorCrouton, which AndroidAnnotations runs on the
                        // UI thread.
                        showErrorCrouton(msgId);
                    }

                });
        facetTemplateHelper.loadFacetsTemplate(false);
    }

    @UiThread
    void showErrorCrouton(@StringRes int msgId) {
        showCrouton(msgId, BaseActivity.CROUTON_ERROR);
    }

    private void handleSelectedAddress() {
        Address address = filterData.getSelectedAddress();
        // Without an address the screen falls back to device location: continuous updates, plus a
        // last known fix for personalized profiles.
        if (address == null) {
            useLocationUpdates(2);
            if (profilePrefs.personalized().get()) {
                getSingleLocation();
            }
        } else {
            LatLng loc = filterData.getSelectedAddressLocation();
            // An address without coordinates leaves the current location mode unchanged.
            if (loc != null) {
                useLocationUpdates(0);
            }
        }

    }

    /**
     * Only 2 turns updates on, and any other value stops them; for example, 2 sets the flag true
     * and requests balanced-power updates with an interval argument of 100.
     */
    public void useLocationUpdates(int useLoc) {
        useLocationStatus = useLoc;
        useLocationUpdates = useLocationStatus == 2;
        updateLocation(useLocationUpdates);
    }

    private void updateLocation(boolean useLoc) {
        // Both the argument and the flag must be true, so the true passed by getSingleLocation
        // still starts nothing while status is 0.
        if (useLoc && useLocationUpdates) {
            gotInitialLocationFix = false;
            locationData.requestLocationUpdates(this, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, 100);
        } else {
            locationData.stopLocationUpdates(this);
        }
    }

    /**
     * A cached fix marks the profile personalized; without one it requests updates, if the flag
     * allows, and sets personalized to false.
     */
    public void getSingleLocation() {
        LatLng loc = locationData.getLastKnownLocation();
        if (loc != null) {
            profilePrefs.personalized().put(true);
        } else {
            updateLocation(true);
            profilePrefs.personalized().put(false);
        }
    }

    /**
     * Kept as a single instance so that removeCallbacks in invalidateFilters can find and cancel a
     * pending reload.
     */
    final Runnable updateFiltersRunnable = new Runnable() {
        @Override
        public void run() {
            facetTemplateHelper.reloadFacets();
            // The facets reload is requested first, and then any stream loading in progress in
            // BDVolley is cancelled.
            BDVolley.cancelStreamLoading();
        }
    };

    /**
     * The list redraws at once on each call, but the reload waits: three edits 40 ms apart each
     * cancel the pending runnable, so one reload runs 100 ms after the last edit.
     */
    private void invalidateFilters() {
        filterAdapter.notifyDataSetChanged();
        uiThread().removeCallbacks(updateFiltersRunnable);
        uiThread().postDelayed(updateFiltersRunnable, 100);
    }
}
