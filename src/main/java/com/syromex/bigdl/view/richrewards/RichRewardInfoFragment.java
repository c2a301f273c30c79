package com.syromex.bigdl.view.richrewards;

import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.RichReward;
import com.syromex.bigdl.core.model.RichRewardEntryPoint;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.view.wheel.WheelPrize;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

/**
 * The "Congratulations" page PrizeActivity shows for a won rich reward. The member can choose the
 * reward now (the same screens "Your awards" opens for it) or leave it for later; either way the
 * prize stays in "Your awards" until it is claimed.
 */
@EFragment(R.layout.fragment_rich_reward_info)
public class RichRewardInfoFragment extends BaseFragment {

    @FragmentArg
    protected WheelPrize prize;

    @ViewById(R.id.prize_icon)
    protected ImageView prizeIcon;

    @ViewById(R.id.rr_info_name)
    protected TextView rewardName;

    @ViewById(R.id.prize_info)
    protected TextView prizeInfo;

    @Bean
    protected AnalyticsData analyticsData;

    @AfterViews
    protected void afterViews() {
        RichReward richReward = prize.richReward;

        rewardName.setText(richReward != null && !TextUtils.isEmpty(richReward.name) ? richReward.name : prize.name);

        if (TextUtils.isEmpty(prize.overlayText)) {
            prizeInfo.setVisibility(View.GONE);
        } else {
            prizeInfo.setText(Html.fromHtml(prize.overlayText));
        }

        String imageUrl = richReward != null && richReward.imageUrl != null ? richReward.imageUrl : prize.prizeTypeImageUrl;
        if (imageUrl != null && URLUtil.isValidUrl(imageUrl)) {
            Glide.with(this).load(imageUrl).into(prizeIcon);
        } else {
            prizeIcon.setVisibility(View.GONE);
        }
    }

    /**
     * One product opens its details, several open the list to choose from, as in "Your awards".
     * The prize page then closes, so finishing the order returns to the wheel.
     */
    @Click(R.id.claim_button)
    protected void onClaimClick() {
        analyticsData.reportEvent(this, R.string.analytics_wheel_overlay_page_claim);
        RichReward richReward = prize.richReward;
        if (richReward == null || richReward.products == null || richReward.products.isEmpty()) {
            showCrouton("There is a problem with the prize.", CROUTON_ERROR);
            return;
        }

        FragmentActivity activity = getActivity();
        if (richReward.products.size() == 1) {
            RichRewardDetailsActivity_.intent(activity)
                    .prizeId(prize.id)
                    .richRewardEntryPoint(RichRewardEntryPoint.PRIZES)
                    .richReward(richReward)
                    .start();
        } else {
            RichRewardListActivity_.intent(activity).prize(prize).start();
        }
        activity.finish();
    }

    @Click(R.id.close_button)
    protected void onCloseClick() {
        analyticsData.reportEvent(this, R.string.analytics_wheel_overlay_page_close);
        if (isAdded()) {
            getActivity().finish();
        }
    }
}
