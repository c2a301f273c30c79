/*
 * Lists coupons near the user's last known location in its own recycler view, with the same load,
 * refresh and stale-result handling as BaseDealsListFragment but without extending it. afterViews
 * only sets up the list, turns swipe-to-refresh on and endless scroll off, and sends no request.
 * Lists load from a swipe or from a CouponsRefreshEvent on the event bus. Tapping a coupon opens
 * its detail screen for a result, and returning from it posts a CouponsRefreshEvent that this
 * fragment answers with a full reload. A CouponDetailsResult that reports a coupon as unavailable
 * removes it from the list, and an empty result shows the no-coupons layout.
 */
package com.syromex.bigdl.view.deal.list;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.android.internal.util.Predicate;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.app.ConnectionClassReceiver;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.core.utils.EndlessRecyclerOnScrollListener;
import com.syromex.bigdl.core.utils.rendering_adapter.ItemRenderer;
import com.syromex.bigdl.core.utils.rendering_adapter.ItemRendererProvider;
import com.syromex.bigdl.core.utils.rendering_adapter.RecyclerRenderingAdapter;
import com.syromex.bigdl.core.utils.rendering_adapter.SingleItemRendererProvider;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.core.view.LineDivider;
import com.syromex.bigdl.data.analytics.GoogleAnalyticsScreen;
import com.syromex.bigdl.data.deal.DealsData;
import com.syromex.bigdl.data.location.LocationData;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.extra.events.CouponsRefreshEvent;
import com.syromex.bigdl.view.deal.detail.DealDetailActivity_;
import com.pgssoft.gimbus.Subscribe;

import java.util.ArrayList;

import jp.wasabeef.recyclerview.animators.FadeInUpAnimator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;

import timber.log.Timber;

@EFragment(R.layout.fragment_deal_coupons_nearby)
@GoogleAnalyticsScreen(R.string.analytics_screen_coupon_list)
public class DealCouponsNearbyFragment extends BaseFragment {

    @ViewById(R.id.deal_rv)
    protected RecyclerView recyclerView;

    @ViewById(R.id.progressbar)
    protected ProgressBar progressBar;

    @ViewById(R.id.swipe_container)
    protected SwipeRefreshLayout refreshLayout;

    /**
     * Shown when a load returns no coupons and hidden when it returns any.
     */
    @ViewById(R.id.layout_no_coupons)
    View layoutNoCoupons;

    @Bean
    protected DealsData dealsData;

    @Bean
    protected LocationData locationData;

    @Bean
    protected ConnectionClassReceiver connectionClassReceiver;

    @Bean
    MemberData memberData;

    protected RecyclerRenderingAdapter<Deal> adapter;

    protected LinearLayoutManager linearLayoutManager;

    protected EndlessRecyclerOnScrollListener endlessRecyclerOnScrollListener;

    /**
     * Id of the latest request; results with any other id are ignored.
     */
    protected long lastDealsListRequest;

    private boolean swipeToRefresFeature = true;
    private boolean swipeToRefreshEnabled = true;
    private boolean endlessScrollFeature = true;
    /**
     * True from the start of a request until its matching result arrives; while it is set,
     * next-page loads are skipped.
     */
    private boolean isRefreshingDeals = false;


    @AfterViews
    protected void afterViews() {
        adapter = new RecyclerRenderingAdapter<>(getItemRendererProvider());
        initRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);

        if (refreshLayout != null)
            refreshLayout.setColorSchemeResources(
                    R.color.bigdl_blue, R.color.bigdl_purple, R.color.bigdl_mustard, android.R.color.holo_green_dark);

        // The page number is not used; loadDeals(false) takes its offset from the adapter's item
        // count.
        endlessRecyclerOnScrollListener = new EndlessRecyclerOnScrollListener(linearLayoutManager, 1) {
            @Override
            public void onLoadMore(int current_page) {
                loadDeals(false);
            }
        };


        withSwipeToRefresh(true);
        enableSwipeToRefresh(true);
        // The scroll listener exists but stays detached, so onLoadMore does not fire unless
        // withEndlessScroll(true) is called later.
        withEndlessScroll(false);

    }

    protected DealsData.ConfigBuilder getDealsDataConfig(boolean fromStart) {
        DealsData.ConfigBuilder builder;
        // Same paging as the general list, but for the nearby-coupons stream and with the last
        // known location; with 10 coupons shown, a next-page request starts at offset 10.
        builder = DealsData.Config.builder()
                .setStreamType(DealsData.STREAM_COUPONS_NEARBY)
                .setLocation(locationData.getLastKnownLocation())
                .setOffset(fromStart ? 0 : adapter.getItemCount())
                .setDeals(fromStart ? null : adapter.getItems())
                .setSort(DealsData.SORT_PUBLICATION_DATE)
                .setOrder(DealsData.ORDER_DESC)
                .setLimit(fromStart ? DealsData.LIMIT_FIRST_PAGE : DealsData.LIMIT_NEXT_PAGE);
        return builder;
    }

    protected ItemRendererProvider<Deal> getItemRendererProvider() {
        return new SingleItemRendererProvider<Deal>(){

            @NonNull
            @Override
            public ItemRenderer<Deal> createRenderer(boolean forDropDown, int type) {
                // Each item uses the coupon layout and this fragment's click listener.
                CouponNearbyItemRenderer r = new CouponNearbyItemRenderer();
                r.setOnDealClickListener(onDealClickListener);
                return r;
            }
        };
    }

    DealItemRendererShared.OnDealClickListener onDealClickListener;
    {
        // The detail screen gets the deal, its closest store and the user's position.
        onDealClickListener = new DealItemRendererShared.OnDealClickListener() {
            @Override
            public void onDealClickListener(@NonNull Deal deal, int position, @NonNull DealItemRenderer renderer) {
                // Request code 6453 is handled by onActivityResult below
                DealDetailActivity_.intent(DealCouponsNearbyFragment.this).deal(deal).closestStore(deal.closestStore)
                        .userPosition(locationData.getLastKnownLocation()).startForResult(6453);
            }
        };
    }
    @Subscribe
    public void onCouponDetailsResult(DealsData.CouponDetailsResult couponDetails){
        // Only details that are present and report the coupon as unavailable remove it, matched by
        // deal id against the current items.
        if(couponDetails.couponDetails!=null && !couponDetails.couponDetails.available)
            adapter.remove(new DealByIdPredicate( couponDetails.dealId));

    }

    protected void initRecyclerView(@NonNull RecyclerView recyclerView) {
        recyclerView.setHasFixedSize(true);
        // Kept in a field for the endless scroll listener, so this must run before afterViews
        // creates that listener.
        linearLayoutManager = new LinearLayoutManager(recyclerView.getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new FadeInUpAnimator());
        recyclerView.addItemDecoration(new LineDivider(getResources().getColor(R.color.menu_divider), -1));
    }


    public void withSwipeToRefresh(boolean withSwipeToRefresh) {
        this.swipeToRefresFeature = withSwipeToRefresh;
        if (refreshLayout != null && recyclerView != null) {
            // Enabled only while both flags are true; with the feature off, the refresh listener
            // is removed.
            refreshLayout.setEnabled(swipeToRefresFeature && swipeToRefreshEnabled);
            refreshLayout.setOnRefreshListener(!swipeToRefresFeature ? null : new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadDeals(true);
                }
            });

            refreshLayout.setColorSchemeResources(
                    R.color.bigdl_blue, R.color.bigdl_purple, R.color.bigdl_mustard, android.R.color.holo_green_dark);
        }
    }

    public void enableSwipeToRefresh(boolean enabled) {
        this.swipeToRefreshEnabled = enabled;
        if (refreshLayout != null) {
            refreshLayout.setEnabled(swipeToRefreshEnabled);
        }
    }

    public void withEndlessScroll(boolean withEndlessScroll) {
        this.endlessScrollFeature = withEndlessScroll;
        // Before afterViews creates the listener, only the flag is stored.
        if (recyclerView != null && endlessRecyclerOnScrollListener != null)
            if (withEndlessScroll)
                recyclerView.addOnScrollListener(endlessRecyclerOnScrollListener);
            else
                recyclerView.removeOnScrollListener(endlessRecyclerOnScrollListener);
    }

    protected void setRefreshing(boolean isRefreshing) {
        this.isRefreshingDeals = isRefreshing;
        if (refreshLayout != null)
            refreshLayout.setRefreshing(isRefreshing);
    }

    protected void loadDeals(boolean isRefresh) {
        Timber.w("COUPONS loadDeals ["+isRefresh+"]");
        // A next-page load is skipped while a request is pending; a refresh always runs, and its
        // new id takes the place of the pending request.
        if (!isRefreshingDeals || isRefresh) {
            setRefreshing(true);

            if (isRefresh && endlessRecyclerOnScrollListener != null)
                endlessRecyclerOnScrollListener.reset();


            // The user's login state is passed to requestDeals along with the config.
            lastDealsListRequest = dealsData.requestDeals(getDealsDataConfig(isRefresh).build(), memberData.isUserLogged());
        }

    }

    @Subscribe
    protected void onDealsListResult(DealsData.DealsListResult result){
        // Results for requests that have been replaced are ignored.
        if (result.config.requestId == lastDealsListRequest) {
            // A null or empty result shows the no-coupons layout. The adapter is emptied so no
            // earlier coupons remain listed.
            if(result.deals==null || result.deals.size()<1) {
                adapter.setItems(new ArrayList<Deal>());
                layoutNoCoupons.setVisibility(View.VISIBLE);
                setRefreshing(false);
            } else {
                // Any coupons hide the no-coupons layout and replace the whole list.
                layoutNoCoupons.setVisibility(View.GONE);
                adapter.setItems(result.deals);
                setRefreshing(false);
            }
        }
    }

    public static class DealByIdPredicate implements Predicate<Deal> {
        final String dealId;

        public DealByIdPredicate(@NonNull String dealId) {
            this.dealId = dealId;
        }

        @Override
        public boolean apply(Deal deal) {
            // TextUtils.equals handles null, so a deal with a null id never matches.
            return TextUtils.equals(deal.id, dealId);
        }
    }

    @Nullable
    protected Deal getDealById(@NonNull String dealId){
        // Searches only the coupons currently in the adapter.
        return adapter.find(new DealByIdPredicate(dealId));
    }


    /**
     * Runs on return from the detail screen started with request code 6453, whatever its result.
     * The refresh goes through the event bus, so subscribers of CouponsRefreshEvent, this fragment
     * included, receive it.
     */
    @OnActivityResult(6453)
    void onActivityResult() {
        BaseApp.eventBus.post(new CouponsRefreshEvent());
    }
    @Subscribe
    private void onCouponsRefreshEvent(CouponsRefreshEvent e ){
        Timber.w("COUPONS REFRESH");
        // Full reload from the start, which takes the place of any pending request.
        loadDeals(true);
    }



}
