/*
 * Shows the epoints landing screen. After view injection it picks one of three header layouts,
 * inserts it at the top of the scroll container and asks EpointsData to refresh the balance.
 * onResume writes the balance into the header's amount view, using spaces as grouping separators.
 * When the join flag is set, onPause swaps a congratulations header for the plain balance header,
 * so the congratulation is only seen until the first pause. The click handlers each start another
 * activity.
 */
package com.syromex.bigdl.view.epoints;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.events.RefreshMenuEvent;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.core.view.drawables.ArrowBottomWhiteDrawable;
import com.syromex.bigdl.data.epoints.EpointsData;
import com.syromex.bigdl.old.activities.ReceiptRetailerActivity_;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_epoints_landing)
public class EpointsLanding extends BaseFragment {

    /**
     * Amount TextView inside whichever header is currently attached. It is null until afterViews
     * runs and is re-pointed in onPause when the header is replaced, so onResume only writes text
     * once one of them has set it.
     */
    private TextView amount;

    @ViewById(R.id.scroll_container)
    protected LinearLayout scrollContainer;

    @ViewById(R.id.get_epoints_label)
    protected TextView getEpointsLabel;

    @ViewById(R.id.spend_epoints_label)
    protected TextView spendEpointsLabel;

    /**
     * Header inflated in afterViews. onPause may remove this view from the container without
     * clearing the field.
     */
    protected View landingHeader;

    @ViewById(R.id.epoints_balance)
    protected Button epointsBalance;

    /**
     * When false, the balance header is always used and onPause does nothing beyond the superclass
     * call.
     */
    @FragmentArg("join")
    protected boolean join;

    /**
     * Only read when join is true: 2349 selects the join-congratulations layout, 435340 the
     * link-congratulations layout, and any other value the balance layout.
     */
    @FragmentArg("request_result")
    protected int mResult;

    @Bean
    protected EpointsData epointsData;

    @AfterViews
    protected void afterViews() {

        getEpointsLabel.setBackground(new ArrowBottomWhiteDrawable(getActivity()));
        spendEpointsLabel.setBackground(new ArrowBottomWhiteDrawable(getActivity()));

        if (join) {
            if (mResult == 2349) {
                // Inflated with attachToRoot false so it gets the container's layout params but
                // can be inserted manually at index 0 below.
                landingHeader = LayoutInflater.from(getActivity())
                        .inflate(R.layout.view_epoints_congrats_join, scrollContainer, false);

            } else if (mResult == 435340) {
                landingHeader = LayoutInflater.from(getActivity())
                        .inflate(R.layout.view_epoints_congrats_link, scrollContainer, false);
            } else {
                landingHeader = LayoutInflater.from(getActivity())
                        .inflate(R.layout.view_epoints_balance, scrollContainer, false);
            }
        } else {
            landingHeader = LayoutInflater.from(getActivity())
                    .inflate(R.layout.view_epoints_balance, scrollContainer, false);
        }

        // View.setElevation exists only from API 21, so older devices show the header without
        // elevation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            landingHeader.setElevation(getResources().getDimension(R.dimen.default_elevation));
        }

        // If the chosen layout has no epoints_amount view this is null, and onResume then skips
        // setting the balance text.
        amount = (TextView) landingHeader.findViewById(R.id.epoints_amount);

        // Index 0 puts the header above the views the fragment layout already placed in the
        // container.
        scrollContainer.addView(landingHeader, 0);

        epointsData.requestUpdateEpointsBalance();

    }

    @Override
    public void onPause() {
        super.onPause();
        if (join) {
            // congrats_container is only found while a congratulations header is attached; once
            // replaced, later pauses find nothing and leave the balance header alone.
            View view = scrollContainer.findViewById(R.id.congrats_container);
            if (view != null) {
                scrollContainer.removeView(view);
                scrollContainer.addView(LayoutInflater.from(getActivity())
                        .inflate(R.layout.view_epoints_balance, scrollContainer, false), 0);
                // The old amount view left with the removed header, so the reference is looked up
                // again in the new balance header.
                amount = (TextView) scrollContainer.findViewById(R.id.epoints_amount);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (amount != null) {

            // getDecimalFormatSymbols returns a copy, so the edited symbols only take effect once
            // passed back through setDecimalFormatSymbols. Grouping follows the default locale, so
            // 1234567 becomes "1 234 567" where groups are three digits.
            DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance();
            DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();

            symbols.setGroupingSeparator(' ');
            formatter.setDecimalFormatSymbols(symbols);

            amount.setText(formatter.format(epointsData.getEpointsBalance()));

        }

        // Posted on every resume, whether or not the balance text was set.
        RefreshMenuEvent.post();
    }

    @Click(R.id.epoints_tap)
    protected void onEpointsTapClick() {
        EpointsOnTapActivity_.intent(getActivity()).start();
    }

    @Click(R.id.receipt_retailer)
    protected void onReceiptClick() {
        ReceiptRetailerActivity_.intent(this).start();
    }

    @Click(R.id.spend_epoints)
    protected void onSpendClick() {
        EpointsSpendActivity_.intent(getActivity()).start();
    }

    @Click(R.id.get_epoints)
    protected void onGetClick() {
        EpointsGetActivity_.intent(getActivity()).start();
    }

    @Click(R.id.epoints_balance)
    protected void onBalanceClick() {
        EpointsBalanceActivity_.intent(getActivity()).start();
    }

}
