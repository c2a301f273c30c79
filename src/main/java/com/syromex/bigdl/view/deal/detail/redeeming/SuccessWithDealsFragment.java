/*
 * Shows a fixed list of deals, passed in as a fragment argument, beneath a collapsing header that
 * names the chain and the coupon, reusing the list setup of BaseDealsListFragment.
 * Swipe-to-refresh and endless scroll are switched off in onCreate. loadDeals is overridden so the
 * base class's first load puts the argument list into the adapter instead of requesting deals.
 * Tapping a deal is passed to the host activity through OnShowAnotherDetailsListener, which
 * onAttach requires the activity to implement; the back arrow and the OK button both finish the
 * activity.
 */
package com.syromex.bigdl.view.deal.detail.redeeming;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.core.utils.rendering_adapter.ItemRenderer;
import com.syromex.bigdl.core.utils.rendering_adapter.ItemRendererProvider;
import com.syromex.bigdl.core.utils.rendering_adapter.SingleItemRendererProvider;
import com.syromex.bigdl.data.analytics.GoogleAnalyticsScreen;
import com.syromex.bigdl.view.deal.list.BaseDealsListFragment;
import com.syromex.bigdl.view.deal.list.CouponNearbyItemRenderer;
import com.syromex.bigdl.view.deal.list.DealItemRenderer;
import com.syromex.bigdl.view.deal.list.DealItemRendererShared;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_deal_coupon_scan_stream)
@GoogleAnalyticsScreen(R.string.analytics_screen_coupon_scan_success)
public class SuccessWithDealsFragment extends BaseDealsListFragment{

    @ViewById(R.id.toolbar)
    protected Toolbar toolbar;

    @ViewById(R.id.collapsing_toolbar)
    protected CollapsingToolbarLayout collapsingToolbarLayout;

    @ViewById(R.id.image)
    protected ImageView image;

    @ViewById(R.id.expanded_header)
    protected TextView expandedHeader;

    @ViewById(R.id.coupon_name)
    protected TextView couponName;

    @ViewById(R.id.space1)
    protected Space space1;

    @ViewById(R.id.space2)
    protected Space space2;

    /**
     * Wrapped in ParcelableDealsList so a list of deals can travel in the fragment's argument
     * bundle; its list is null when it was built from a null array or collection.
     */
    @FragmentArg
    protected ParcelableDealsList deals;

    @FragmentArg
    protected String chainName;

    @FragmentArg
    protected String coupon;

    @App
    protected BaseApp app;

    /**
     * The host activity, cast in onAttach; it receives each tapped deal.
     */
    private OnShowAnotherDetailsListener listener;

    public interface OnShowAnotherDetailsListener{
        void showDealDetails(Deal deal);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the views are bound, so these calls only store the flags;
        // BaseDealsListFragment.afterViews applies them once the refresh layout and recycler view
        // exist.
        withSwipeToRefresh(false);
        enableSwipeToRefresh(false);
        withEndlessScroll(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails here at attach time, with the
            // context's text in the message, rather than on the first tap.
            listener = (OnShowAnotherDetailsListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnShowAnotherDetailsListener");
        }
    }


    @Override
    protected void afterViews() {
        // The base setup must run first: it creates the adapter and recycler view and schedules
        // the first loadDeals call, which this class answers from the argument list.
        super.afterViews();


        // The chain name is formatted into the more_from_s string; the same text is used for both
        // the expanded header and the collapsing toolbar title.
        String moreFrom = getString(R.string.more_from_s, chainName);
        expandedHeader.setText(moreFrom);
        couponName.setText(coupon);
        collapsingToolbarLayout.setTitle(moreFrom);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation closes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });


    }

    @Override
    protected ItemRendererProvider<Deal> getItemRendererProvider() {
        // Every item uses the coupon layout renderer, with taps going to this class's own click
        // listener rather than the base class's.
        return new SingleItemRendererProvider<Deal>(){

            @NonNull
            @Override
            public ItemRenderer<Deal> createRenderer(boolean forDropDown, int type) {
                CouponNearbyItemRenderer r = new CouponNearbyItemRenderer();
                r.setOnDealClickListener(onDealClickListener);
                return r;
            }
        };
    }

    DealItemRendererShared.OnDealClickListener onDealClickListener;
    {
        // Built in an instance initializer, so it exists before afterViews creates any renderer;
        // listener is set in onAttach, before any item can be tapped.
        onDealClickListener = new DealItemRendererShared.OnDealClickListener() {
            @Override
            public void onDealClickListener(@NonNull Deal deal, int position, @NonNull DealItemRenderer renderer) {
                listener.showDealDetails(deal);
            }
        };
    }

    @Click(R.id.ok_button)
    protected void onOkButtonClick(){
        getActivity().finish();
    }

    @Override
    protected void loadDeals(boolean isRefresh) {
        // Sends no request and does not look at isRefresh: the list from the fragment argument
        // goes to setItems as it is, null included.
        adapter.setItems(deals.deals);
    }

    public static class ParcelableDealsList implements Parcelable {
        public final List<Deal> deals;

        public ParcelableDealsList(@Nullable Deal[] deals) {
            // Arrays.asList wraps the array as a fixed-size list backed by it; a null array leaves
            // the list null.
            this.deals = deals == null ? null : Arrays.asList(deals);
        }

        public ParcelableDealsList(@Nullable Collection<Deal> deals) {
            // Copies the collection into an array of its size and reuses the array constructor, so
            // a null collection again gives a null list.
            this(deals == null ? null : deals.toArray(new Deal[deals.size()]));
        }

        ParcelableDealsList(Parcel in) {
            // Reads back what writeToParcel wrote; a list written as null comes back as null.
            deals = in.createTypedArrayList(Deal.CREATOR);
        }

        public static final Creator<ParcelableDealsList> CREATOR = new Creator<ParcelableDealsList>() {
            @Override
            public ParcelableDealsList createFromParcel(Parcel in) {
                return new ParcelableDealsList(in);
            }

            @Override
            public ParcelableDealsList[] newArray(int size) {
                return new ParcelableDealsList[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the deal list is written, as a typed list, matching the single read in the
            // Parcel constructor.
            dest.writeTypedList(deals);
        }
    }

}
