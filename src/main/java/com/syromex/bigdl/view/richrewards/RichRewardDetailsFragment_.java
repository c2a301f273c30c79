/*
 * Subclass of RichRewardDetailsFragment that fills in the fragment's arguments, its MemberData and
 * AnalyticsData fields and its view fields. In onCreate, init_ registers this fragment with its
 * own OnViewChangedNotifier, copies the arguments into fields and fetches the data instances, all
 * before the superclass onCreate runs. onCreateView keeps the root view, and onViewCreated fires
 * the notifier, which calls onViewChanged to look up views, wire the claim button and then call
 * afterViews. FragmentBuilder_ puts arguments into a Bundle under the same keys that
 * injectFragmentArguments_ later reads back.
 */
package com.syromex.bigdl.view.richrewards;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.core.model.RichReward;
import com.syromex.bigdl.core.model.RichRewardEntryPoint;
import com.syromex.bigdl.data.analytics.AnalyticsData_;
import com.syromex.bigdl.data.analytics.GoogleAnalyticsScreen;
import com.syromex.bigdl.data.member.MemberData_;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@GoogleAnalyticsScreen(R.string.analytics_screen_rr_product_page)
public final class RichRewardDetailsFragment_
        extends RichRewardDetailsFragment
        implements HasViews, OnViewChangedListener {

    /**
     * These keys are shared by FragmentBuilder_ and injectFragmentArguments_, so renaming a key on
     * only one side silently drops that argument.
     */
    public static final String RICH_REWARD_ARG = "richReward";
    public static final String PRIZE_ID_ARG = "prizeId";
    public static final String DEAL_ARG = "deal";
    public static final String RICH_REWARD_ENTRY_POINT_ARG = "richRewardEntryPoint";
    public static final String SELECTED_ID_ARG = "selectedId";
    /**
     * Root view of the fragment: null before onCreateView and after onDestroyView, which makes
     * findViewById return null in those windows.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Making this fragment's notifier the current one means the registerOnViewChangedListener
        // call inside init_ attaches to it; the previous notifier is restored afterwards so later
        // registrations elsewhere do not land here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // init_ runs first so arguments and data fields are already set when the superclass
        // onCreate uses them.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // View lookups only search the inflated root, so they return null until onCreateView has
        // run.
        return ((contentView_ == null) ?null :contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to the fixed layout when the superclass supplies no view; attachToRoot is
        // false because the fragment manager adds the returned view to the container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_rich_reward_details, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the superclass call so that lookups made during or after view teardown
        // return null instead of stale views.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        memberData = MemberData_.getInstance_(getActivity());
        analyticsData = AnalyticsData_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the superclass call and triggers onViewChanged with this fragment as the
        // HasViews source, so lookups go through contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any lookup yields null when the layout lacks that ID; only claimButton is null-checked
        // before use.
        productsInfoTv = ((TextView) hasViews.findViewById(R.id.productsInfoTv));
        claimButton = ((Button) hasViews.findViewById(R.id.buttonClaim));
        textOldPrice = ((TextView) hasViews.findViewById(R.id.textOldPrice));
        progressBar = ((ProgressBar) hasViews.findViewById(R.id.progress_bar));
        recyclerDetails = ((RecyclerView) hasViews.findViewById(R.id.recyclerDetails));
        textCurrentPrice = ((TextView) hasViews.findViewById(R.id.textCurrentPrice));
        if (claimButton!= null) {
            claimButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RichRewardDetailsFragment_.this.onClaimClick();
                }
            });
        }
        // Called last, so every view field and the click listener are already set when afterViews
        // runs.
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // When there are no arguments or a key is absent, the matching field keeps whatever value
        // the superclass gave it.
        if (args_ != null) {
            if (args_.containsKey(RICH_REWARD_ARG)) {
                richReward = ((RichReward) args_.getParcelable(RICH_REWARD_ARG));
            }
            if (args_.containsKey(PRIZE_ID_ARG)) {
                prizeId = args_.getString(PRIZE_ID_ARG);
            }
            if (args_.containsKey(DEAL_ARG)) {
                deal = ((Deal) args_.getParcelable(DEAL_ARG));
            }
            if (args_.containsKey(RICH_REWARD_ENTRY_POINT_ARG)) {
                richRewardEntryPoint = ((RichRewardEntryPoint) args_.getSerializable(RICH_REWARD_ENTRY_POINT_ARG));
            }
            if (args_.containsKey(SELECTED_ID_ARG)) {
                selectedId = args_.getInt(SELECTED_ID_ARG);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes not listed here reach only the superclass handler.
        switch (requestCode) {
            // Request code 2453 is routed to onResult with the result code and intent.
            case 2453:
                onResult(resultCode, data);
                break;
            // Request code 11000 is routed to onLoginResult, which receives only the result code.
            case 11000:
                onLoginResult(resultCode);
                break;
        }
    }

    /**
     * Fluent builder: each setter stores one argument in args and returns the builder, and build
     * attaches the collected Bundle to a new fragment instance.
     */
    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, RichRewardDetailsFragment> {

        @Override
        public RichRewardDetailsFragment build() {
            RichRewardDetailsFragment_ fragment_ = new RichRewardDetailsFragment_();
            // The Bundle set here is what injectFragmentArguments_ reads back during onCreate.
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ richReward(RichReward richReward) {
            args.putParcelable(RICH_REWARD_ARG, richReward);
            return this;
        }

        public FragmentBuilder_ prizeId(String prizeId) {
            args.putString(PRIZE_ID_ARG, prizeId);
            return this;
        }

        public FragmentBuilder_ deal(Deal deal) {
            args.putParcelable(DEAL_ARG, deal);
            return this;
        }

        public FragmentBuilder_ richRewardEntryPoint(RichRewardEntryPoint richRewardEntryPoint) {
            args.putSerializable(RICH_REWARD_ENTRY_POINT_ARG, richRewardEntryPoint);
            return this;
        }

        public FragmentBuilder_ selectedId(int selectedId) {
            args.putInt(SELECTED_ID_ARG, selectedId);
            return this;
        }
    }
}
