/*
 * Base fragment for a vertical, paged list of deals fetched through DealsData. afterViews builds
 * the adapter and recycler view. It then either restores the items and scroll position from saved
 * instance state or, after a 100 ms delay, requests the first page. Swipe-to-refresh reloads from
 * the start, and the endless scroll listener asks for the next page. Each request's id is kept in
 * lastDealsListRequest, and only the matching DealsListResult from the event bus replaces the
 * adapter's items, while isRefreshingDeals keeps next-page requests from piling up. Subclasses
 * change the query, renderer or tap handling by overriding the protected hooks.
 */
package com.syromex.bigdl.view.deal.list;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.core.utils.EndlessRecyclerOnScrollListener;
import com.syromex.bigdl.core.utils.rendering_adapter.ItemRendererProvider;
import com.syromex.bigdl.core.utils.rendering_adapter.RecyclerRenderingAdapter;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.core.view.LineDivider;
import com.syromex.bigdl.data.deal.DealsData;
import com.pgssoft.gimbus.Subscribe;

import java.util.ArrayList;

import jp.wasabeef.recyclerview.animators.FadeInUpAnimator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FromHtml;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_deals_list_base)
public class BaseDealsListFragment extends BaseFragment {

    @ViewById(R.id.deal_rv)
    protected RecyclerView recyclerView;

    @ViewById(R.id.progressbar)
    protected ProgressBar progressBar;

    @ViewById(R.id.swipe_container)
    protected SwipeRefreshLayout refreshLayout;

    @ViewById(R.id.no_deals_pin)
    protected View noDealsPin;

    @FromHtml(R.string.no_deals_text)
    @ViewById(R.id.no_deals_text)
    protected TextView noDealsText;

    @Bean
    protected DealsData dealsData;

    /**
     * Set in onSaveInstanceState; when it is non-null after recreation, afterViews restores the
     * saved list instead of loading.
     */
    @InstanceState
    protected Bundle instanceState;

    protected RecyclerRenderingAdapter<Deal> adapter;

    protected LinearLayoutManager linearLayoutManager;

    protected EndlessRecyclerOnScrollListener endlessRecyclerOnScrollListener;

    /**
     * Id of the latest request; results carrying any other id are dropped.
     */
    protected long lastDealsListRequest;

    /**
     * The flags are stored so they can be changed before the views exist, as in a subclass's
     * onCreate, and afterViews reapplies them. swipeToRefresFeature decides whether a refresh
     * listener is attached; swipeToRefreshEnabled decides whether the layout accepts the gesture.
     */
    private boolean swipeToRefresFeature = true;
    private boolean swipeToRefreshEnabled = true;
    private boolean endlessScrollFeature = true;
    /**
     * True from the start of a request until its matching result arrives.
     */
    private boolean isRefreshingDeals = false;


    protected DealsData.ConfigBuilder getDealsDataConfig(boolean fromStart) {
        DealsData.ConfigBuilder builder;
            // A fresh start asks for the first page from offset 0 with no known deals. Otherwise
            // the offset is the current item count and the loaded items are passed along, so with
            // 20 deals shown the next request starts at offset 20 with the next-page limit.
            builder = DealsData.Config.builder()
                    .setStreamType(DealsData.STREAM_GENERAL)
                    .setOffset(fromStart ? 0 : adapter.getItemCount())
                    .setDeals(fromStart ? null : adapter.getItems())
                    .setSort(DealsData.SORT_PUBLICATION_DATE)
                    .setOrder(DealsData.ORDER_DESC)
                    .setLimit(fromStart ? DealsData.LIMIT_FIRST_PAGE : DealsData.LIMIT_NEXT_PAGE);
        return builder;
    }

    protected ItemRendererProvider<Deal> getItemRendererProvider() {
        // Default renderers pass taps through onDealClickListener to onDealClicked.
        return new DealItemRendererProvider() {
            @Override
            protected void onConfigureNewDefaultDealItemRenderer(DealItemRenderer renderer) {
                renderer.setOnDealClickListener(onDealClickListener);
            }
        };
    }

    DealItemRendererShared.OnDealClickListener onDealClickListener;
    {
        onDealClickListener = new DealItemRendererShared.OnDealClickListener() {
            @Override
            public void onDealClickListener(@NonNull Deal deal, int position, @NonNull DealItemRenderer renderer) {
                onDealClicked(deal);
            }
        };
    }

    protected void initRecyclerView(@NonNull RecyclerView recyclerView) {
        recyclerView.setHasFixedSize(true);
        // Kept in a field because the endless scroll listener and the saved state both use it, so
        // this must run before afterViews creates that listener.
        linearLayoutManager = new LinearLayoutManager(recyclerView.getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new FadeInUpAnimator());
        recyclerView.addItemDecoration(new LineDivider(getResources().getColor(R.color.menu_divider), -1));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        instanceState = new Bundle();
        // Copied into an ArrayList because putParcelableArrayList takes one; the layout manager's
        // own state carries the scroll position. Both need afterViews to have run.
        instanceState.putParcelableArrayList("items", new ArrayList<>(adapter.getItems()));
        instanceState.putParcelable("recycler.layout", linearLayoutManager.onSaveInstanceState());
    }

    @AfterViews
    protected void afterViews() {
        adapter = new RecyclerRenderingAdapter<>(getItemRendererProvider());
        initRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);

        if (refreshLayout != null)
            refreshLayout.setColorSchemeResources(
                    R.color.bigdl_blue, R.color.bigdl_purple, R.color.bigdl_mustard, android.R.color.holo_green_dark);

        // The page number is not used: loadDeals(false) takes the offset from the adapter's item
        // count.
        endlessRecyclerOnScrollListener = new EndlessRecyclerOnScrollListener(linearLayoutManager, 1) {
            @Override
            public void onLoadMore(int current_page) {
                loadDeals(false);
            }
        };

        // Applied only now, because before this point the refresh layout, recycler view or scroll
        // listener may not exist yet.
        withSwipeToRefresh(swipeToRefresFeature);
        enableSwipeToRefresh(swipeToRefreshEnabled);
        withEndlessScroll(endlessScrollFeature);

        if (instanceState == null) {
            if (getView() != null)
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadDeals(true);
                    }
                }, 100);

        } else {
            // A recreated fragment shows the saved items and scroll position without a new
            // request.
            ArrayList<Deal> items = instanceState.getParcelableArrayList("items");
            adapter.setItems(items);
            linearLayoutManager.onRestoreInstanceState(instanceState.getParcelable("recycler.layout"));
        }
    }

    public void withSwipeToRefresh(boolean withSwipeToRefresh) {
        this.swipeToRefresFeature = withSwipeToRefresh;
        if (refreshLayout != null && recyclerView != null) {
            // The layout is enabled only while both flags are true; turning the feature off also
            // removes the refresh listener.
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
            // Sets the enabled state from this flag alone.
            refreshLayout.setEnabled(swipeToRefreshEnabled);
        }
    }

    public void withEndlessScroll(boolean withEndlessScroll) {
        this.endlessScrollFeature = withEndlessScroll;
        // Until afterViews has created the listener, nothing is added or removed; the stored flag
        // is applied later.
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
        // A next-page request is skipped while another is pending, but a refresh always goes
        // ahead; its new id in lastDealsListRequest makes the older result be dropped.
        if (!isRefreshingDeals || isRefresh) {
            setRefreshing(true);

            // The reset lets the endless scroll listener count pages again from the start of the
            // new list.
            if (isRefresh && endlessRecyclerOnScrollListener != null)
                endlessRecyclerOnScrollListener.reset();

            lastDealsListRequest = dealsData.requestDeals(getDealsDataConfig(isRefresh).build());
        }

    }

    @Subscribe
    protected void onDealsListResult(DealsData.DealsListResult result){
        // Results can arrive for requests that have already been replaced, so only the latest id
        // is accepted, and its deals replace the whole list.
        if (result.config.requestId == lastDealsListRequest) {
            adapter.setItems(result.deals);
            setRefreshing(false);
        }
    }

    /**
     * Empty hook for subclasses, called by the default renderers for each tapped deal.
     */
    protected void onDealClicked(@NonNull Deal deal){

    }

    public static class DealByIdPredicate implements Predicate<Deal> {
        final String dealId;

        public DealByIdPredicate(@NonNull String dealId) {
            this.dealId = dealId;
        }

        @Override
        public boolean apply(Deal deal) {
            // TextUtils.equals handles null, so a deal whose id is null never matches the non-null
            // id given here.
            return TextUtils.equals(deal.id, dealId);
        }
    }

    @Nullable
    protected Deal getDealById(@NonNull String dealId){
        // Searches only the items currently in the adapter.
        return adapter.find(new DealByIdPredicate(dealId));
    }

}
