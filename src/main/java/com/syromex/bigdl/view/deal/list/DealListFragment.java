/*
 * Shows a paged, pull-to-refresh list of deals queried by the current filters, search keyword and
 * location, and opens the right detail screen for a tapped row. loadPage builds a DealsData config
 * and stores the request id it gets back. The deals arrive later as a bus event, and
 * onDealsListResult applies them only when the id matches the latest request, so older responses
 * are dropped. Scrolling to the end appends a page through loadPage(false), guarded by
 * loadInProgress. Pull-to-refresh, search, clearing filters, permission and connectivity events
 * restart from offset 0. Deleting a row through the context menu removes it locally at once,
 * offers Undo in a Snackbar, and asks the server to remove it only after the Snackbar closes.
 */
package com.syromex.bigdl.view.deal.list;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.app.ConnectionStateReceiver;
import com.syromex.bigdl.core.events.RefreshDealsAfterPermGranted;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.core.model.RichRewardEntryPoint;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.utils.EndlessScrollListener;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.utils.rendering_adapter.RenderingAdapter;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.core.view.CroutonManager;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.analytics.GoogleAnalyticsScreen;
import com.syromex.bigdl.data.deal.DealsData;
import com.syromex.bigdl.data.epoints.EpointsData;
import com.syromex.bigdl.data.filter.FilterData;
import com.syromex.bigdl.data.location.LocationData;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.extra.events.MyDealsRefreshEvent;
import com.syromex.bigdl.extra.events.ScrollDealsToTopEvent;
import com.syromex.bigdl.old.activities.CategoriesActivity_;
import com.syromex.bigdl.view.deal.detail.DealDetailActivity_;
import com.syromex.bigdl.view.preferences.AppsFlyerPrefs_;
import com.syromex.bigdl.view.preferences.DealsPrefs_;
import com.syromex.bigdl.view.preferences.LoginPrefs_;
import com.syromex.bigdl.view.preferences.ProfilePrefs_;
import com.syromex.bigdl.view.richrewards.RichRewardDetailsActivity_;
import com.pgssoft.gimbus.Subscribe;

import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FromHtml;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import timber.log.Timber;

@GoogleAnalyticsScreen(R.string.analytics_screen_deals_list)
@EFragment(R.layout.fragment_deal_list)
public class DealListFragment extends BaseFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Request code passed to startActivityForResult when modifyFavoriteCategories opens the
     * category preferences screen.
     */
    public static final int CHANGE_PREFERENCES = 6999;
    /**
     * Keywords shorter than this stay in filterData but are not sent with the general stream: "pi"
     * (2 chars) is left out, while "pizza" is sent.
     */
    private static final int MIN_KEYWORD_LEN = 3;

    /**
     * Stays null until onCreateOptionsMenu finds a search action view, so readers such as
     * onClearFiltersClick check it for null.
     */
    protected SearchView searchView;
    /**
     * Holds the displayed deals; its count is the offset for the next appended page.
     */
    protected RenderingAdapter<Deal> adapter;

    @App
    protected BaseApp app;

    @Bean
    AnalyticsData analyticsData;

    @ViewById(R.id.swipe_container)
    protected SwipeRefreshLayout swipeLayout;

    @ViewById(R.id.deals_listview)
    protected ListView listDeals;

    @ViewById(R.id.layout_no_deals)
    protected View noDealsOverlay;

    @ViewById(R.id.layout_deal_list)
    View container;

    @ViewById(R.id.empty)
    protected TextView empty;

    @Bean
    protected EpointsData epointsData;
    @Bean
    protected DealsData dealsData;
    @Bean
    protected LocationData locationData;
    @Bean
    protected FilterData filterData;

    @Pref
    public ProfilePrefs_ profilePrefs;
    @Pref
    AppsFlyerPrefs_ appsFlyerPrefs;

    /**
     * Must exist before any loadPage(true), which resets it; afterViews installs it before the
     * first load. listAddOnScrollListener replaces it with a fresh instance.
     */
    protected EndlessScrollListener endlessScrollListener;
    @ViewById(R.id.no_deals_text)
    @FromHtml(R.string.no_deals_text)
    protected TextView noDealsText;
    @Bean
    protected MemberData memberData;
    @Pref
    DealsPrefs_ dealsPrefs;
    @Pref
    LoginPrefs_ loginPrefs;


    /**
     * Finished on pull-to-refresh when set.
     */
    public ActionMode mActionMode;

    /**
     * The deal removed locally and still waiting for server removal. deletedDeal null or
     * deletedDealPosition -1 both mean nothing is pending.
     */
    private Deal deletedDeal;
    private int deletedDealPosition;
    /**
     * Id returned by requestDeals; onDealsListResult ignores results carrying any other id.
     */
    protected long lastDealsListRequest;
    /**
     * True from loadPage until the matching result arrives. While true it blocks pagination,
     * pull-to-refresh reloads and validateDealStream.
     */
    protected boolean loadInProgress = false;
    protected Activity activity;
    /**
     * One-shot flag read and cleared by refreshMyDeals, so only the next refresh starts from
     * offset 0.
     */
    private boolean fullRefresh = false;
    /**
     * Number shown on the filter badge. It is saved under "filters" so a recreated menu shows it
     * before onResume recounts.
     */
    private int filterCount;
    private TextView filterCountTextView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            filterCount = savedInstanceState.getInt("filters");
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("filters", filterCount);
    }

    /**
     * Order matters: the adapter and scroll listener must be in place before refreshMyDeals,
     * because loadPage reads the adapter count and resets the listener. The first load runs with
     * fullRefresh false, but a new adapter is empty, so the offset is still 0 and the first-page
     * limit applies.
     */
    @AfterViews
    protected void afterViews() {
        registerForContextMenu(listDeals);
        setHasOptionsMenu(true);
        activity = this.getActivity();
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.bigdl_blue, R.color.bigdl_purple, R.color.bigdl_mustard, android.R.color.holo_green_dark);
        adapter = new RenderingAdapter<>(new DealItemRendererProvider());
        listDeals.setAdapter(adapter);
        listDeals.setOnItemClickListener(this);
        listDeals.setEmptyView(empty);
        listAddOnScrollListener();

        refreshMyDeals();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recounted on every resume because the filters screen may have changed them.
        setFilterCount();
    }

    /**
     * Hides the badge when the count is zero. Before the menu exists the view is null, so only the
     * count is kept for onCreateOptionsMenu to show.
     */
    private void setFilterCount() {
        this.filterCount = filterData.getActiveFiltersCount();
        if (filterCountTextView != null) {
            filterCountTextView.setVisibility(filterCount == 0 ? View.GONE : View.VISIBLE);
            filterCountTextView.setText(String.valueOf(filterCount));
        }
    }

    /**
     * Requires the menu to contain action_filters with an action view holding filter_badge. The
     * search item is optional.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_deal_list, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        // Cleared first so that a menu without a search view leaves null rather than a widget from
        // an older menu.
        searchView = null;
        final MenuItem filters = menu.findItem(R.id.action_filters);
        final View filterView = filters.getActionView();
        this.filterCountTextView = (TextView) filterView.findViewById(R.id.filter_badge);
        filterCountTextView.setVisibility(filterCount == 0 ? View.GONE : View.VISIBLE);
        filterCountTextView.setText(String.valueOf(filterCount));
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        if (searchView != null) {
            searchView.setQueryHint(getResources().getString(R.string.search_hint));
            setupSearchView(searchView);
        }
        // Request code 7455 ties this launch to onResult.
        filterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsData.reportEvent(DealListFragment.this, R.string.analytics_filters_open);
                DealFiltersActivity_
                        .intent(DealListFragment.this)
                        .startForResult(7455);
            }
        });
    }

    /**
     * Both activity-result handlers reload through the bus rather than calling loadPage, so
     * refreshMyDeals picks up fullRefresh and reloads from offset 0.
     */
    @OnActivityResult(7455)
    void onResult() {
        fullRefresh = true;
        BaseApp.eventBus.post(new MyDealsRefreshEvent());
    }

    @OnActivityResult(7453)
    void OnActivityResult() {
        fullRefresh = true;
        BaseApp.eventBus.post(new MyDealsRefreshEvent());
    }

    /**
     * Suggestions come only from keywords cached in filterData, never from the server. The cursor
     * adapter starts with no cursor and gets a new one on each text change.
     */
    private void setupSearchView(final SearchView searchWidget) {
        String[] from = {"keyword"};
        int[] to = {android.R.id.text1};
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
                R.layout.search_dropdown_item, null, from, to,
                SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        SearchManager searchManager = (SearchManager) getActivity()
                .getSystemService(Context.SEARCH_SERVICE);
        searchWidget.setSearchableInfo(searchManager.getSearchableInfo(getActivity()
                .getComponentName()));
        searchWidget.setSuggestionsAdapter(adapter);

        searchWidget.setOnSearchClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        analyticsData.reportEvent(DealListFragment.this, R.string.analytics_search_open);
                    }
                });

        searchWidget.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                analyticsData.reportEvent(DealListFragment.this, R.string.analytics_deals_search_query, query);
                filterData.cacheKeyword(query);
                reloadDeals(query);
                searchWidget.clearFocus();

                return false;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                // Typing alone never reloads; only emptying the field does, which brings back the
                // list without a keyword.
                if (newText.length() == 0) {
                    reloadDeals("");
                }
                populateKeywordAdapter(newText);
                return false;
            }

            // Cancels stream loading already under way, then starts again from offset 0 with the
            // new keyword.
            private void reloadDeals(String keyword) {
                filterData.setFilterKeyword(keyword);
                BDVolley.cancelStreamLoading();
                loadPage(true);
            }

            // Case-insensitive prefix match with row ids numbered from 0 for the _ID column. Query
            // "Pi" matches "pizza" and "Pies" but not "apple pie"; an empty or null query matches
            // every cached keyword.
            private void populateKeywordAdapter(@Nullable String query) {
                query = query == null ? "" : query.toLowerCase();
                final MatrixCursor c = new MatrixCursor(new String[] {BaseColumns._ID, "keyword"});
                int id = 0;
                for (String keyword : filterData.getCachedKeywords()) {
                    if (keyword.toLowerCase().startsWith(query)) {
                        c.addRow(new Object[]{id++, keyword});
                    }
                }
                adapter.changeCursor(c);
            }
        });
    }

    /**
     * Opens categories in "likes" mode with single set, using CHANGE_PREFERENCES as the request
     * code.
     */
    public void modifyFavoriteCategories() {
        final Intent intent = new Intent(activity, CategoriesActivity_.class);
        intent.putExtra("preferences", "true");
        intent.putExtra("preferences_mode", "likes");
        intent.putExtra("single", true);
        this.startActivityForResult(intent, CHANGE_PREFERENCES);
    }

    /**
     * Passes the deal's closest store and the last known position, which may be null. Request code
     * 7453 makes its return trigger a full refresh.
     */
    private void showDealDetail(final Deal deal) {
        listDeals.setEnabled(true);

        DealDetailActivity_.intent(this)
                .deal(deal)
                .closestStore(deal.closestStore)
                .userPosition(locationData.getLastKnownLocation())
                .startForResult(7453);
    }

    /**
     * Reloads on reconnect only when the list is empty; a list that already has rows is left as it
     * is.
     */
    @Subscribe
    protected void onConnectionStateChangedEvent(ConnectionStateReceiver.ConnectionStateChangedEvent event) {
        if (event.isConnected && adapter.getCount() == 0) {
            loadPage(true);
        }
    }

    /**
     * Returns early before views are bound. The offset is the adapter count unless refreshAll is
     * set. With 20 deals shown, loadPage(false) sends offset 20, the current deals and
     * LIMIT_NEXT_PAGE. loadPage(true) sends offset 0, no deals and LIMIT_FIRST_PAGE. An empty list
     * gets the first-page limit either way.
     */
    public void loadPage(final boolean refreshAll) {
        if (listDeals == null) return;
        empty.setText(R.string.loading_dialog_text);
        empty.setTextSize(20);
        noDealsOverlay.setVisibility(View.GONE);

        Integer startIndex = adapter.getCount();
        loadInProgress = true;
        if (refreshAll) {
            startIndex = 0;
            endlessScrollListener.reset();
        }
        // Nearest-first sorting needs a known device location; without one the list falls back to
        // newest first, even when an address is selected.
        boolean proximity = filterData.isSortingByNearest() && locationData.getLastKnownLocation() != null;
        final DealsData.ConfigBuilder configBuilder = DealsData.Config.builder()
                .setOffset(startIndex)
                .setDeals(refreshAll ? null : adapter.getAllItems())
                .setSort(proximity ? DealsData.SORT_DISTANCE : DealsData.SORT_PUBLICATION_DATE)
                .setOrder(proximity ? DealsData.ORDER_ASC : DealsData.ORDER_DESC)
                .setLimit(startIndex == 0 ? DealsData.LIMIT_FIRST_PAGE : DealsData.LIMIT_NEXT_PAGE);
        String filterString = filterData.getFilterRestParam();
        // A selected address takes priority over the device location, and the result can still be
        // null.
        LatLng location = filterData.getSelectedAddressLocation();
        if (location == null) {
            location = locationData.getLastKnownLocation();
        }
        configBuilder.setLocation(location)
                .setLocationName(filterData.getSelectedAddressLocationByName())
                .setDistance(filterData.getFilterDistance());
        // the personalised stream is used only when no filter differs from its default
        boolean isPersonalised = memberData.isUserLogged() &&
                filterString == null &&
                filterData.getSelectedAddress() == null &&
                TextUtils.isEmpty(filterData.getFilterKeyword()) &&
                (filterData.getFilterDistance() == 25) &&
                filterData.isSortingByMostRecent();
        if (isPersonalised) {
            configBuilder.setStreamType(DealsData.STREAM_PERSONALISED);
        } else {
            configBuilder.setStreamType(DealsData.STREAM_GENERAL);
            configBuilder.setFilter(filterString);
            // Relies on getFilterKeyword returning non-null here; keywords below MIN_KEYWORD_LEN
            // are not sent.
            if (filterData.getFilterKeyword().length() >= MIN_KEYWORD_LEN) {
                configBuilder.setKeyword(filterData.getFilterKeyword());
            }
        }

        // The spinner stays on until onDealsListResult clears it for the matching request.
        swipeLayout.setRefreshing(true);
        lastDealsListRequest = dealsData.requestDeals(configBuilder.build());
    }

    /**
     * The loadInProgress check keeps a second page request from starting while one is still
     * running.
     */
    private void listAddOnScrollListener() {
        endlessScrollListener = new EndlessScrollListener() {
            @Override
            public void onLoadMore() {
                if (!loadInProgress) {
                    loadPage(false);
                    analyticsData.reportEvent(DealListFragment.this, R.string.analytics_deals_pagination);
                }
            }
        };
        listDeals.setOnScrollListener(endlessScrollListener);
    }

    /**
     * The tag check skips removal results that other requesters asked for.
     */
    @Subscribe
    void onRemoveDealFromPersonalizedListResult(final DealsData.RemoveDealFromPersonalizedListResult event) {
        if (getUniqueAndPersistentTag().equals(event.tag)) {
            if (event.succeed) {
                showCrouton(R.string.deal_removed, CROUTON_CONFIRMATION);
            } else {
                showCrouton(R.string.deal_couldnt_be_removed, CROUTON_ERROR);
            }
        }
    }

    /**
     * Does nothing while detached or still loading. It swaps the loading text for the linked
     * no-deals message. The overlay appears only when the list is empty and the user is logged in
     * or online; a logged-out, offline user with no deals sees just the empty view.
     */
    private void validateDealStream() {
        if (!isAdded()) return;
        if (loadInProgress) return;
        empty.setText(Html.fromHtml(getResources().getString(R.string.no_deals_onlist)));
        empty.setMovementMethod(LinkMovementMethod.getInstance());
        empty.setTextSize(15);
        if (memberData.isUserLogged() || adapter.getCount() != 0 || Tools.isConnectedToInternet()) {
            noDealsOverlay.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        } else {
            noDealsOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for nearby coupon availability only when a position is known.
     */
    private void checkCoupons(final LatLng userCurrentPosition) {
        if (userCurrentPosition != null) {
            dealsData.requestNearbyCouponsAvailability(null, userCurrentPosition, memberData.isUserLogged());
        }
    }

    @Subscribe
    private void onNearbyCouponsAvailabilityResult(final DealsData.NearbyCouponsAvailabilityResult event) {
    }

    /**
     * The first tap while the prefs flag is set sends a one-time AppsFlyer event and clears the
     * flag. Rows typed "rich_reward" open the rich-reward screen; all others open deal detail.
     */
    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        if (appsFlyerPrefs.isFirstDealViewed().get()) {
            appsFlyerPrefs.isFirstDealViewed().put(false);
            Map<String, Object> eventValue = new ArrayMap<>();
            eventValue.put("view deal", "first time");
            AppsFlyerLib.getInstance().trackEvent(getActivity().getApplicationContext(), "view first deal", eventValue);
        }
        Deal item = adapter.getItem(position);
        if (item != null &&
                "rich_reward".equals(item.type)) {
            showRichRewardDetails(item);
        } else {
            showDealDetail(item);
        }
    }

    /**
     * Started without a request code, so coming back from it does not refresh the list.
     */
    private void showRichRewardDetails(Deal item) {
        RichRewardDetailsActivity_
                .intent(this)
                .deal(item)
                .richRewardEntryPoint(RichRewardEntryPoint.DEALS)
                .start();
    }

    /**
     * Empties the adapter without starting a reload.
     */
    public void clearDealStream() {
        adapter.clear();
    }

    /**
     * Hides the spinner at once; loadPage turns it back on. If a load is already running, no new
     * request is made.
     */
    @Override
    public void onRefresh() {
        swipeLayout.setRefreshing(false);
        if (mActionMode != null) mActionMode.finish();
        if (!loadInProgress) {
            loadPage(true);
        }
    }

    /**
     * The delete menu is offered only to logged-in users, because removal targets the personalised
     * list.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (memberData.isUserLogged()) {
            this.getActivity().getMenuInflater().inflate(R.menu.menu_context_deal_list, menu);
        }
    }

    /**
     * Deletion is refused while filters are active or offline. Example: deleting A stores A in the
     * fields. Deleting B before A's Snackbar closes sends A to the server right away and stores B.
     * A's later dismissal then sees deletedDeal is not A and does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        // Every fragment is offered the item: only a row of this fragment's own list is handled.
        if (item.getItemId() == R.id.item_delete
                && ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).targetView.getParent() == listDeals) {
            if (filterData.isFiltered()) {
                showCrouton("Can't delete when filters active", CROUTON_CONFIRMATION);
                result = true;
            } else if (!Tools.isConnectedToInternet()) {
                showCrouton("Can't delete - no internet connection!", CROUTON_ERROR);
                result = true;
            } else {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                // A deal still waiting for its Snackbar to close is removed on the server now,
                // before the fields are reused for the new deal.
                if (deletedDeal != null && deletedDealPosition != -1) {
                    analyticsData.reportEvent(this, R.string.analytics_deals_deleted);
                    dealsData.requestRemoveDealFromPersonalizedList(getUniqueAndPersistentTag(), deletedDeal.id);
                }
                final Deal removedDeal = adapter.remove(info.position);
                deletedDeal = removedDeal;
                deletedDealPosition = info.position;
                final Snackbar snackbar = Snackbar.make(listDeals, "Deal put into deleted list", Snackbar.LENGTH_LONG);
                snackbar.setAction("Undo", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Undo puts the deal back at its old index. Clearing the fields makes the
                        // dismissal that follows skip server removal.
                        adapter.add(deletedDealPosition, deletedDeal);
                        deletedDeal = null;
                        deletedDealPosition = -1;
                    }
                });
                snackbar.setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(final Snackbar snackbar, final int event) {
                        // Called for every dismissal, including the one caused by pressing Undo,
                        // so deleteDeal relies on the fields Undo resets. A Snackbar whose deal
                        // was replaced by a later deletion leaves the fields alone.
                        if (deletedDeal == removedDeal) {
                            deleteDeal();
                        }
                        super.onDismissed(snackbar, event);
                    }
                });
                snackbar.show();
                result = true;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Click(R.id.btn_clear_filters)
    public void onClearFiltersClick() {
        // Clearing a non-empty query also fires onQueryTextChange with empty text, which reloads
        // deals without a keyword; otherwise the reload is started here.
        final boolean reloadByQuery = searchView != null && searchView.getQuery().length() > 0;
        filterData.clearAllFilters();
        filterCount = 0;
        if (filterCountTextView != null) {
            filterCountTextView.setVisibility(View.GONE);
        }
        if (searchView != null) {
            searchView.setQuery("", false);
            searchView.clearFocus();
        }
        // The keyword is cleared and the list reloaded here only when the search field was already
        // empty.
        if (!reloadByQuery) {
            filterData.setFilterKeyword("");
            BDVolley.cancelStreamLoading();
            loadPage(true);
        }
    }

    /**
     * Runs on the UI thread 500 ms after the Snackbar closes. It checks the fields again because
     * Undo or a later deletion may have cleared or replaced them, and clears them so each deal is
     * sent only once.
     */
    @UiThread(delay = 500)
    void deleteDeal() {
        if (deletedDeal != null && deletedDealPosition != -1) {
            analyticsData.reportEvent(this, R.string.analytics_deals_deleted);
            dealsData.requestRemoveDealFromPersonalizedList(getUniqueAndPersistentTag(), deletedDeal.id);
            deletedDeal = null;
            deletedDealPosition = -1;
        }
    }

    /**
     * Shows the message on the UI thread one second after the call.
     */
    @UiThread(delay = 1000)
    public void delayedCrouton(final String msg, final CroutonManager.Style style) {
        showCrouton(msg, style);
    }

    /**
     * Replaces the adapter data with the result instead of appending to it. loadInProgress is
     * cleared before validateDealStream, which would otherwise return early.
     */
    @Subscribe
    void onDealsListResult(DealsData.DealsListResult event) {
        Timber.d("DealListFragment.onDealsListResult()");
        if (event.config.requestId == lastDealsListRequest) {
            adapter.setData(event.deals);
            swipeLayout.setRefreshing(false);
            loadInProgress = false;
            validateDealStream();
        }
    }

    /**
     * Starts location updates and reloads from offset 0. Setting fullRefresh also makes the next
     * refreshMyDeals a full reload.
     */
    @Subscribe
    void onRefreshDealsAfterPermissionGranted(RefreshDealsAfterPermGranted event) {
        fullRefresh = true;
        locationData.startLocationUpdates();
        loadPage(true);
    }

    @Subscribe
    void onMyDealsRefreshEvent(MyDealsRefreshEvent event) {
        refreshMyDeals();
    }

    /**
     * Reads fullRefresh once and clears it. For logged-in users it then installs a fresh scroll
     * listener; the old one was already reset inside loadPage when the refresh was full.
     */
    private void refreshMyDeals() {
        swipeLayout.setRefreshing(false);
        loadPage(fullRefresh);
        fullRefresh = false;
        if (memberData.isUserLogged() && listDeals != null) {
            listAddOnScrollListener();
        }
    }

    /**
     * Scrolls smoothly back to the first row.
     */
    @Subscribe
    void onScrollToTopEvent(ScrollDealsToTopEvent event) {
        listDeals.smoothScrollToPosition(0);
    }
}
