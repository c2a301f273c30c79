/*
 * Subclass of DealsListFragment that fills the parent's fields with preferences, data singletons,
 * the homeStore argument, saved state and view references at fixed points in the fragment
 * lifecycle. In onCreate it installs its own view-change notifier and runs init_, which assigns
 * these fields and registers this fragment as a listener. onCreateView keeps the root view so
 * findViewById can search it. onViewCreated then fires onViewChanged, which binds the parent's
 * view fields and calls afterViews. FragmentBuilder_ creates instances with the homeStore argument
 * already set.
 */
package com.syromex.bigdl.view.deal.list;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.utils.rendering_adapter.SingleItemRenderingView;
import com.syromex.bigdl.core.view.CroutonManager;
import com.syromex.bigdl.core.view.views.OvalButton;
import com.syromex.bigdl.data.analytics.AnalyticsData_;
import com.syromex.bigdl.data.deal.DealsData_;
import com.syromex.bigdl.data.epoints.EpointsData_;
import com.syromex.bigdl.data.filter.FilterData_;
import com.syromex.bigdl.data.location.LocationData_;
import com.syromex.bigdl.data.member.MemberData_;
import com.syromex.bigdl.view.preferences.AppsFlyerPrefs_;
import com.syromex.bigdl.view.preferences.DealsPrefs_;
import com.syromex.bigdl.view.preferences.LoginPrefs_;

import de.timroes.android.listview.EnhancedListView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DealsListFragment_
    extends DealsListFragment
    implements HasViews, OnViewChangedListener
{

    public static final String HOME_STORE_ARG = "homeStore";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping the static notifier before init_ makes registerOnViewChangedListener(this)
        // attach to this fragment's notifier, and restoring it after super.onCreate leaves any
        // outer notifier as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so the prefs, data singletons and restored
        // instanceState are already set when the parent's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Before onCreateView and after onDestroyView there is no root, so lookups return null
        // instead of throwing.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view wins; fragment_deals_list is inflated only when the parent returns
        // null, with attachToRoot false because the fragment manager adds the view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_deals_list, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Dropping the root makes findViewById return null once the view hierarchy is torn down.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        loginPrefs = new LoginPrefs_(getActivity());
        appsFlyerPrefs = new AppsFlyerPrefs_(getActivity());
        dealsPrefs = new DealsPrefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        app = BaseApp_.getInstance();
        memberData = MemberData_.getInstance_(getActivity());
        locationData = LocationData_.getInstance_(getActivity());
        dealsData = DealsData_.getInstance_(getActivity());
        epointsData = EpointsData_.getInstance_(getActivity());
        analyticsData = AnalyticsData_.getInstance_(getActivity());
        filterData = FilterData_.getInstance_(getActivity());
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calls onViewChanged(this), whose lookups go through findViewById above and so search
        // contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        swipeLayout = ((SwipeRefreshLayout) hasViews.findViewById(R.id.swipe_container));
        couponPanel = hasViews.findViewById(R.id.coupon_button_container);
        megaDealViewShadow = hasViews.findViewById(R.id.megadeal_view_shadow);
        listDeals = ((EnhancedListView) hasViews.findViewById(R.id.deals_listview));
        noDealsText = ((TextView) hasViews.findViewById(R.id.no_deals_text));
        prefsButton = ((OvalButton) hasViews.findViewById(R.id.prefsButton));
        homeButton = ((OvalButton) hasViews.findViewById(R.id.homeButton));
        prefsButtonContainer = hasViews.findViewById(R.id.prefsButtonContainer);
        prefsBackground = hasViews.findViewById(R.id.prefsBackground);
        megaDealView = ((SingleItemRenderingView) hasViews.findViewById(R.id.megadeal_view));
        noDealsOverlay = hasViews.findViewById(R.id.no_deals_overlay);
        empty = ((TextView) hasViews.findViewById(R.id.empty));
        // When the layout has no such view, the HTML text setup is skipped instead of throwing.
        if (noDealsText!= null) {
            noDealsText.setText(Html.fromHtml(getActivity().getString(R.string.no_deals_text)));
        }
        // afterViews runs only after every view field above is assigned.
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            // If the argument is absent, homeStore keeps the value it already had.
            if (args_.containsKey("homeStore")) {
                homeStore = args_.getBoolean("homeStore");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the instanceState bundle is saved; restoreSavedInstanceState_ reads it back in
        // init_ when the fragment is recreated.
        outState.putBundle("instanceState", instanceState);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState!= null) {
            instanceState = savedInstanceState.getBundle("instanceState");
        }
    }

    @Override
    public void delayedCrouton(final String msg, final CroutonManager .Style style) {
        // The parent's delayedCrouton runs on the main looper 1000 ms later, using the captured
        // message and style.
        handler_.postDelayed(new Runnable() {


            @Override
            public void run() {
                DealsListFragment_.super.delayedCrouton(msg, style);
            }

        }
        , 1000);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, DealsListFragment>
    {


        @Override
        public DealsListFragment build() {
            // Returns the subclass so the injection above takes place, e.g.
            // builder().homeStore(true).build() gives a fragment whose homeStore field is true
            // after onCreate.
            DealsListFragment_ fragment_ = new DealsListFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ homeStore(boolean homeStore) {
            args.putBoolean("homeStore", homeStore);
            return this;
        }

    }

}
