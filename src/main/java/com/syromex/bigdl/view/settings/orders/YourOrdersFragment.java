/*
 * A fragment listing the logged-in member's orders with pull-to-refresh, plus a button that sends
 * the user to deals filtered to rich rewards. Loading depends on both visibility and lifecycle:
 * refreshOrders runs when the fragment becomes visible while resumed, or on resume if it was
 * already marked visible, and onPause cancels the pending load. Each load cancels the previous one
 * before starting an OrdersListRequest, whose callbacks switch between the list, the empty message
 * and the status text. The deals button loads the facets template, preselects the rich_reward deal
 * type when it is enabled, and posts an event selecting the deals tab.
 */
package com.syromex.bigdl.view.settings.orders;

import android.support.annotation.StringRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.model.Facet;
import com.syromex.bigdl.core.model.RichRewardEntryPoint;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.data.filter.FilterData;
import com.syromex.bigdl.data.filter.UniversalFacetsTemplateHelper;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.extra.events.NavPosition;
import com.syromex.bigdl.extra.events.SelectBottomNavPositionEvent;
import com.syromex.bigdl.view.richrewards.OrderActivity_;
import com.syromex.bigdl.view.settings.orders.model.Orders;
import com.syromex.bigdl.view.settings.orders.requests.OrdersListRequest;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import timber.log.Timber;

@EFragment(R.layout.fragment_your_orders)
public class YourOrdersFragment extends BaseFragment {

    @Bean
    protected MemberData memberData;
    @Bean
    protected FilterData filterData;

    @ViewById(R.id.swipe_rl)
    protected SwipeRefreshLayout swipeRefreshLayout;
    @ViewById(R.id.orders_rv)
    protected RecyclerView ordersRv;
    @ViewById(R.id.empty_message_container)
    protected View emptyMessageContainer;
    @ViewById(R.id.status_tv)
    protected TextView statusTv;
    @ViewById(R.id.progress_bar)
    protected ProgressBar progressBar;

    private YourOrdersAdapter yourOrdersAdapter;

    /**
     * Holds the last value passed to setUserVisibleHint; while false, onResume does not load.
     */
    private boolean isFragmentVisible = false;

    @AfterViews
    public void afterViews() {
        yourOrdersAdapter = new YourOrdersAdapter(new YourOrdersAdapter.OnOrderClickedListener() {
            @Override
            public void orderClicked(final String orderId) {
                openOrderDetails(orderId);
            }
        });
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        ordersRv.setLayoutManager(linearLayoutManager);
        final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), linearLayoutManager.getOrientation());
        ordersRv.addItemDecoration(dividerItemDecoration);
        ordersRv.setAdapter(yourOrdersAdapter);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshOrders();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips loading for a fragment not marked visible; setUserVisibleHint triggers the load
        // later instead.
        if (isFragmentVisible) {
            refreshOrders();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the orders load and clears both progress indicators so none stays on after the
        // fragment pauses.
        cancelDownloading();
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        // Stored before the check so a later onResume knows to load; loading here happens only
        // when already resumed, otherwise onResume does it.
        isFragmentVisible = isVisibleToUser;
        if (isVisibleToUser && isResumed()) {
            refreshOrders();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Click(R.id.open_deals_with_rr_button)
    public void openDealsWithRRClick() {
        downloadFacets();
    }

    void refreshOrders() {
        Timber.i("refreshOrders()");
        // A logged-out user gets no request: the empty message is shown and the pull-to-refresh
        // spinner, which the gesture may have started, is stopped.
        if (memberData.isUserLogged()) {
            // Any pending orders load is cancelled before a new one starts.
            BDVolley.cancelYourOrdersLoading();
            downloadOrders();
        } else {
            emptyMessageContainer.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    void downloadOrders() {
        Timber.i("downloadOrders()");
        swipeRefreshLayout.setRefreshing(true);
        // Anonymous request whose callbacks update this fragment's views; start() sends it.
        new OrdersListRequest() {
            @Override
            protected void success(final Orders result) {
                Timber.i("downloadOrders()$success");
                swipeRefreshLayout.setRefreshing(false);
                super.success(result);
                yourOrdersAdapter.setOrders(result);
                // Zero results show the empty message in place of the list; either way the status
                // text is hidden.
                if (result.getResults().size() == 0) {
                    ordersRv.setVisibility(View.GONE);
                    emptyMessageContainer.setVisibility(View.VISIBLE);
                } else {
                    ordersRv.setVisibility(View.VISIBLE);
                    emptyMessageContainer.setVisibility(View.GONE);
                }
                statusTv.setVisibility(View.GONE);
            }

            @Override
            protected void failure() {
                Timber.i("downloadOrders()$failure");
                swipeRefreshLayout.setRefreshing(false);
                super.failure();
                // On failure the list and empty message are both hidden so only the status text
                // remains.
                ordersRv.setVisibility(View.GONE);
                emptyMessageContainer.setVisibility(View.GONE);
                statusTv.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    void cancelDownloading() {
        Timber.i("cancelDownloading()");
        BDVolley.cancelYourOrdersLoading();
        swipeRefreshLayout.setRefreshing(false);
        // Also hides the progress bar used by downloadFacets.
        progressBar.setVisibility(View.GONE);
    }

    void openOrderDetails(final String orderId) {
        Timber.i("openOrderDetails(%s)", orderId);
        // Opens the order screen for an existing order, with DEALS as entry point and
        // isConfirmation false.
        OrderActivity_.intent(this).richRewardEntryPoint(RichRewardEntryPoint.DEALS).orderId(orderId).isConfirmation(false).start();
    }

    void downloadFacets() {
        Timber.i("downloadFacets()");
        progressBar.setVisibility(View.VISIBLE);
        // Both callbacks hide the progress bar and switch to the deals tab; only success changes
        // the filters.
        final UniversalFacetsTemplateHelper facetTemplateHelper = new UniversalFacetsTemplateHelper(getContext(), new UniversalFacetsTemplateHelper.OnFacetsTemplateCallback() {
            @Override
            public void facetsTemplateLoaded(final int productsCount) {
                Timber.i("downloadFacets()$success");
                progressBar.setVisibility(View.GONE);
                // All filters are cleared first, then rich_reward is selected under "Deal Type"
                // only if that facet exists and enables it; otherwise deals open unfiltered.
                filterData.clearAllFilters();
                final Facet facet = filterData.getFacetByKey("Deal Type");
                if (facet != null && facet.enabled.contains("rich_reward")) {
                    facet.selected.add("rich_reward");
                }
                BaseApp.eventBus.post(new SelectBottomNavPositionEvent(NavPosition.DEALS));
            }

            @Override
            public void facetsTemplateErrorMessage(@StringRes final int msgId) {
                Timber.i("downloadFacets()$failure");
                progressBar.setVisibility(View.GONE);
                showCrouton(msgId, CROUTON_ERROR);
                // The user is still sent to deals after the error crouton, just without the
                // rich-reward filter.
                BaseApp.eventBus.post(new SelectBottomNavPositionEvent(NavPosition.DEALS));
            }
        });
        facetTemplateHelper.loadFacetsTemplate(false);
    }
}
