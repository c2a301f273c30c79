/*
 * Shows the deals of the logged-in user's home store in a swipe-to-refresh list that loads further
 * pages as the user scrolls. loadPage sends a DealsData request filtered by the home branch, or by
 * the whole home chain once homeChainFallback is set. The reply arrives on the event bus in
 * onDealsListResult, which retries once chain-wide when the branch query is empty and otherwise
 * fills the adapter. loadInProgress, homeChainFallback and lastDealsListRequest are shared between
 * these paths, and afterViews must run first because it creates the adapter and scroll listener
 * that loadPage uses. Setting or changing the home store posts a HomeStoreRefreshEvent, which
 * triggers a full reload here.
 */
package com.syromex.bigdl.view.deal.list;

import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ActionMode;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.app.ConnectionStateReceiver;
import com.syromex.bigdl.core.model.ChainDetail;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.core.model.Profile;
import com.syromex.bigdl.core.model.RichRewardEntryPoint;
import com.syromex.bigdl.core.utils.EndlessScrollListener;
import com.syromex.bigdl.core.utils.rendering_adapter.RenderingAdapter;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.core.view.CroutonManager;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.analytics.GoogleAnalyticsScreen;
import com.syromex.bigdl.data.deal.DealsData;
import com.syromex.bigdl.data.epoints.EpointsData;
import com.syromex.bigdl.data.location.LocationData;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.extra.events.HomeStoreRefreshEvent;
import com.syromex.bigdl.extra.utils.BDUtils;
import com.syromex.bigdl.view.deal.detail.DealDetailActivity_;
import com.syromex.bigdl.view.preferences.AppsFlyerPrefs_;
import com.syromex.bigdl.view.preferences.DealsPrefs_;
import com.syromex.bigdl.view.preferences.LoginPrefs_;
import com.syromex.bigdl.view.richrewards.RichRewardDetailsActivity_;
import com.syromex.bigdl.view.settings.HomeChainActivity_;
import com.pgssoft.gimbus.Subscribe;

import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import timber.log.Timber;

@GoogleAnalyticsScreen(R.string.analytics_screen_home_store)
@EFragment(R.layout.fragment_home_store_list)
public class HomeStoreListFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Sent as the distance of every request, whether it is filtered by branch or by chain.
     */
    private static final Integer HOME_CHAIN_DISTANCE = 9999;

    @ViewById(R.id.deals_listview)
    ListView listDeals;

    @ViewById(R.id.layout_no_home_store)
    View layoutNoHomeStore;

    @ViewById(R.id.layout_no_deals)
    View layoutNoDeals;

    @ViewById(R.id.swipe_container)
    SwipeRefreshLayout swipeLayout;

    @ViewById(R.id.empty)
    TextView empty;

    @ViewById(R.id.text_home_store_name)
    TextView textHomeStoreName;

    @App
    BaseApp app;

    @Bean
    LocationData locationData;
    @Bean
    MemberData memberData;
    @Bean
    DealsData dealsData;
    @Bean
    EpointsData epointsData;
    @Bean
    AnalyticsData analyticsData;

    @Pref
    AppsFlyerPrefs_ appsFlyerPrefs;
    @Pref
    DealsPrefs_ dealsPrefs;
    @Pref
    LoginPrefs_ loginPrefs;

    public ActionMode mActionMode;

    /**
     * Holds the id returned by the latest requestDeals call; replies carrying any other id are
     * ignored.
     */
    protected long lastDealsListRequest;

    protected RenderingAdapter<Deal> adapter;

    protected LatLng lastRequestLocation;

    protected EndlessScrollListener endlessScrollListener;

    /**
     * Set when a request is sent and cleared only when a reply is applied, so scrolling and
     * pull-to-refresh never start a second load while one is running.
     */
    protected boolean loadInProgress = false;
    /**
     * When false, a home branch id (if present) is used as the filter; when true, the whole home
     * chain is. Refresh and reconnect reset it to false.
     */
    protected boolean homeChainFallback = false;

    private int deletedDealPosition;
    private Deal deletedDeal;

    @AfterViews
    protected void afterViews() {


        swipeLayout.setOnRefreshListener(this);

        swipeLayout.setColorSchemeResources(R.color.bigdl_blue, R.color.bigdl_purple, R.color.bigdl_mustard,
                android.R.color.holo_green_dark);

        adapter = new RenderingAdapter<>(new DealItemRendererProvider());
        listDeals.setAdapter(adapter);
        listDeals.setOnItemClickListener(this);

        listAddOnScrollListener();

        // Logged-in users see the loading text until the first reply arrives; other users see the
        // no-home-store layout.
        if (memberData.isUserLogged()){
            setEmptyView(listDeals, empty);
            empty.setText(R.string.list_loading);
        }
        else {
            setEmptyView(listDeals, layoutNoHomeStore);
        }
    }

    private void showDealDetail(Deal deal) {
        this.listDeals.setEnabled(true);
        // Uses the same request code as HomeChainActivity_, so returning from deal detail also
        // reaches onActivityResult(4453) and posts a refresh event.
        DealDetailActivity_.intent(this).deal(deal)
                .closestStore(deal.closestStore).userPosition(locationData.getLastKnownLocation()).
                startForResult(4453);
    }

    @Subscribe
    protected void onConnectionStateChangedEvent(ConnectionStateReceiver.ConnectionStateChangedEvent event) {
        // On reconnect, a reload happens only if nothing is loaded yet, so deals already shown are
        // kept; the branch filter is tried first again.
        if (event.isConnected && adapter.getCount() == 0){
            homeChainFallback = false;
            loadPage(true);
        }
    }

    private boolean isHomeStoreSet(){
        Profile profile = memberData.getUserProfile();
        // Needs both a profile and a chain id; a branch id is not required.
        return profile != null && profile.homeChainId != null;
    }

    private String getHomeStoreName(){
        // Shown when there is no home chain id or no chain details for it.
        String storeName = "[UNKNOWN]";

        if (memberData.getHomeChainId() != null){
            memberData.getHomeBranch();
            ChainDetail chainDetail = memberData.getHomeChain();
            if (chainDetail != null){
                storeName = chainDetail.name;
            }
        }

        return storeName;
    }


    /**
     * Loads a page of deals, showing the loading status for the first page.
     */
    public void loadPage(boolean refreshAll) {
        Timber.w("HOMESTORE loadPage ["+refreshAll+"]");

        // For a user who is not logged in, nothing is requested and the view is left as it is.
        if (memberData.isUserLogged()){
            if (isHomeStoreSet()){
                textHomeStoreName.setText( getHomeStoreName());

                //noinspection VariableNotUsedInsideIf
                if (listDeals != null) {
                    empty.setText(R.string.list_loading);
                    // Paging continues after the items already shown. A full refresh restarts at
                    // offset 0 and resets the scroll listener so its load-more tracking starts
                    // over.
                    Integer offset = adapter.getCount();
                    loadInProgress = true;

                    if (refreshAll) {
                        offset = 0;
                        endlessScrollListener.reset();
                    }

                    boolean shouldUseLocationToOrderDeals = locationData.getLastKnownLocation() != null;

                    // The existing items are passed only when paging; offset 0 asks for
                    // LIMIT_FIRST_PAGE items and later pages ask for LIMIT_NEXT_PAGE.
                    DealsData.ConfigBuilder configBuilder = DealsData.Config.builder()
                            .setOffset(offset)
                            .setDeals(refreshAll ? null : adapter.getAllItems())
                            .setSort(shouldUseLocationToOrderDeals ? DealsData.SORT_DISTANCE : DealsData.SORT_PUBLICATION_DATE)
                            .setOrder(shouldUseLocationToOrderDeals ? DealsData.ORDER_ASC : DealsData.ORDER_DESC)
                            .setLimit(offset == 0 ? DealsData.LIMIT_FIRST_PAGE : DealsData.LIMIT_NEXT_PAGE);

                    String chainId = memberData.getHomeChainId();
                    String specificBranchId = memberData.getHomeBranchId();
                    String filterForStreamRequest="";

                    // filter by home branch first, by the whole home chain as fallback
                    if (!homeChainFallback && specificBranchId!=null) {
                        // For a branch id of "42" the filter becomes "s_branchId_multiVal:42",
                        // sorted newest first.
                        filterForStreamRequest += "s_branchId_multiVal:".concat(specificBranchId);
                        configBuilder
                                .setOrder(DealsData.ORDER_DESC)
                                .setSort(DealsData.SORT_PUBLICATION_DATE);
                    }
                    else {
                        // For a chain id of "7" the filter becomes "s_chainId:7", nearest first; a
                        // null chain id gives "s_chainId:".
                        filterForStreamRequest += "s_chainId:".concat(chainId = chainId != null ? chainId : "");
                        configBuilder
                                .setOrder(DealsData.ORDER_ASC)
                                .setSort(DealsData.SORT_DISTANCE);
                    }

                    configBuilder
                            .setLocation(locationData.getLastKnownLocation())
                            .setDistance(HOME_CHAIN_DISTANCE)
                            .setStreamType(DealsData.STREAM_GENERAL)
                            .setFilter(filterForStreamRequest);

                    // The spinner stays on until onDealsListResult applies a reply.
                    swipeLayout.setRefreshing(true);
                    lastDealsListRequest = dealsData.requestDeals(configBuilder.build());

                }

            } else {
                // Logged in but no home chain: show the no-home-store layout and send no request.
                setEmptyView(listDeals, layoutNoHomeStore);
            }
        }
    }


    @Click(R.id.text_home_store_name)
    void onHomeStoreClick() {
        if (memberData.isUserLogged()) {
            HomeChainActivity_.intent(this).startForResult(4453);
        } else {
            if (isAdded()) {
                BDUtils.startLoginFlow(getActivity());
            }
        }
    }

    @Click(R.id.button_home_store_edit)
    void onHomeStoreEditClick() {
        if (memberData.isUserLogged()) {
            HomeChainActivity_.intent(this).startForResult(4453);
        }
    }

    @Click(R.id.button_home_store_refresh)
    void onHomeStoreRefreshClick() {
        if (memberData.isUserLogged()) {
            HomeChainActivity_.intent(this).startForResult(4453);
        }
    }

    /**
     * Any result code triggers the event, and onHomeStoreRefreshEvent in this class reloads the
     * stream.
     */
    @OnActivityResult(4453)
    void onActivityResult(int resultCode) {
        // after setting or changing home store, force to reload to refresh the deals stream
        BaseApp.eventBus.post(new HomeStoreRefreshEvent());
    }

    private void listAddOnScrollListener() {
        endlessScrollListener = new EndlessScrollListener() {
            @Override
            public void onLoadMore() {
                // Skips load-more while a request is running, so the same page is not requested
                // twice.
                if (!loadInProgress) {
                    loadPage(false);
                }
            }
        };
        listDeals.setOnScrollListener(endlessScrollListener);
    }

    @Subscribe
    void onRemoveDealFromPersonalizedListResult(DealsData.RemoveDealFromPersonalizedListResult response) {
        // The event bus delivers every removal result, so only replies tagged with this fragment's
        // tag are handled.
        if (getUniqueAndPersistentTag().equals(response.tag)) {
            if (response.succeed) {
                showCrouton(R.string.deal_removed, CROUTON_CONFIRMATION);
            } else {
                showCrouton(R.string.deal_couldnt_be_removed, CROUTON_ERROR);
            }
        }
    }

    /**
     * Chooses the empty view. A non-empty list gets the loading text view, logged-out users or
     * users without a home store get the no-home-store layout, and an empty list with a store gets
     * the no-deals layout. While a load runs, the loading text is shown.
     */
    private void setViewState() {
        if (isAdded() && !loadInProgress) {
            if (adapter.getCount() > 0) {

                setEmptyView(listDeals, empty);
                empty.setText(R.string.list_loading);
                return;
            }
            if (!memberData.isUserLogged() || !isHomeStoreSet()) {
                setEmptyView(listDeals, layoutNoHomeStore);
                return;
            }

            if (adapter.getCount() == 0 && isHomeStoreSet()) {
                setEmptyView(listDeals, layoutNoDeals);
                return;
            }
        }
        if (isAdded() && loadInProgress) {
            setEmptyView(listDeals, empty);
            empty.setText(R.string.list_loading);
        }
    }


    @Override
    public void onItemClick(
            AdapterView<?> parent, View view, int position, long id) {

        // The flag is set to false before tracking, so "view first deal" is sent once for as long
        // as the stored flag stays false.
        if (appsFlyerPrefs.isFirstDealViewed().get()) {
            appsFlyerPrefs.isFirstDealViewed().put(false);
            Map<String, Object> eventValue = new ArrayMap<>();
            eventValue.put("view deal", "first time");
            AppsFlyerLib.getInstance().trackEvent(getActivity().getApplicationContext(), "view first deal", eventValue);
        }

        Deal item = adapter.getItem(position);
        if (item != null) {
            // Items of type "rich_reward" open rich reward details; all other items open deal
            // detail.
            if ("rich_reward".equals(item.type)) {
                showRichRewardDetails(item);
            } else {
                showDealDetail(item);
            }
        }

    }

    private void showRichRewardDetails(Deal deal) {
        RichRewardDetailsActivity_.intent(getActivity()).deal(deal).richRewardEntryPoint(RichRewardEntryPoint.DEALS).start();
    }

    public void clearDealStream() {
        adapter.clear();
    }

    @Override
    public void onRefresh() {
        // The branch filter is tried first again, and the swipe spinner is hidden at once;
        // loadPage turns it back on when it sends the request. If a load is already running, no
        // new one starts.
        homeChainFallback = false;
        swipeLayout.setRefreshing(false);
        if (mActionMode != null) {
            mActionMode.finish();
        }
        if (!loadInProgress) {
            loadPage(true);
        }
    }

    @UiThread(delay = 500)
    void deleteDeal() {
        // Needs both a deal and a position other than -1, and clears both afterwards, so a
        // repeated call sends nothing.
        if (deletedDeal != null && deletedDealPosition != -1) {
            dealsData.requestRemoveDealFromPersonalizedList(getUniqueAndPersistentTag(), deletedDeal.id);
            deletedDeal = null;
            deletedDealPosition = -1;
        }
    }

    @UiThread(delay = 1000)
    public void delayedCrouton(final String msg, final CroutonManager.Style style) {
        showCrouton(msg, style);
    }

    @Subscribe
    void onDealsListResult(DealsData.DealsListResult response) {

        Timber.d("HomeStoreListFragment.onDealsListResult()");

        // If requests 5 and 6 were sent, a late reply to 5 no longer matches and is dropped.
        if (response.config.requestId == lastDealsListRequest) {
            // An empty branch-filtered reply triggers one chain-wide reload. loadInProgress stays
            // true, so setViewState shows the loading text; an empty chain reply is then applied
            // and shows the no-deals layout.
            if (!homeChainFallback && response.deals.size() == 0) {
                homeChainFallback = true;
                loadPage(true);
                setViewState();
            } else {
                // The reply's deals become the adapter's data, and clearing loadInProgress lets
                // scrolling and refresh load again.
                adapter.setData(response.deals);
                swipeLayout.setRefreshing(false);
                loadInProgress = false;
                setViewState();
            }
        }
    }

    @Subscribe
    void onHomeStoreRefreshEvent(HomeStoreRefreshEvent event){
        // onRefresh resets the fallback and reloads. A new scroll listener then replaces the old
        // one, so loadPage's reset reaches the listener that is currently attached.
        onRefresh(); // to indicate refresh
        if (memberData.isUserLogged() && listDeals != null) {
            listAddOnScrollListener();
        }
    }
}
