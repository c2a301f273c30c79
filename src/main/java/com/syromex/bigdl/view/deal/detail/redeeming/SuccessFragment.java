/*
 * Success screen that shows the redeemed coupon's name from the coupon argument and closes the
 * host activity when OK is tapped.
 */
package com.syromex.bigdl.view.deal.detail.redeeming;

import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.data.analytics.GoogleAnalyticsScreen;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@GoogleAnalyticsScreen(R.string.analytics_screen_coupon_scan_success)
@EFragment(R.layout.fragment_scan_success)
public class SuccessFragment extends BaseFragment {

    @ViewById(R.id.coupon_name)
    protected TextView couponName;

    @FragmentArg
    protected String coupon;

    @ViewById(R.id.space1)
    protected Space space1;

    @FragmentArg
    public LatLng position;

    @ViewById(R.id.image)
    protected ImageView image;

    @AfterViews
    protected void afterViews() {
        couponName.setText(coupon);
    }

    @Click(R.id.ok_success_button)
    protected void onOkButtonClick() {
        // Finishing here ends the whole redeeming flow and returns result 2, which
        // CouponRadActivity set before it showed this screen, to whoever started that activity.
        getActivity().finish();
    }
}
