/*
 * Hosts the rich reward checkout form. It takes its inputs from intent extras, sets up the action
 * bar depending on whether the reward is an epoints reward, and on first creation adds a
 * RichRewardFormFragment built from the same values. The progress layout stays visible only for
 * epoints rewards, and the up arrow behaves like the back button.
 */
package com.syromex.bigdl.view.richrewards;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.Product;
import com.syromex.bigdl.core.model.RichReward;
import com.syromex.bigdl.core.model.RichRewardEntryPoint;
import com.syromex.bigdl.core.view.ToolbarActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

@EActivity
public class RichRewardFormActivity extends ToolbarActivity {

    @ViewById(R.id.layout_progress)
    View layoutProgress;

    @Extra
    String dealId;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_prize;
    }

    @Extra
    String prizeId;

    @Extra
    Product product;

    @Extra
    RichReward richReward;

    /**
     * Defaults to PRIZES when the starting intent does not supply this extra.
     */
    @Extra
    RichRewardEntryPoint richRewardEntryPoint = RichRewardEntryPoint.PRIZES;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Checkout");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // richReward must be supplied as an extra, since it is read here and in afterViews
            // without a null check; epoints rewards get no action bar at all.
            if (richReward.isRichRewardsEpoints()) {
                actionBar.hide();
            } else {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            }
        }

        // Skipped after recreation because the fragment manager restores the existing fragment,
        // and adding another would stack a second form in the container.
        if (savedInstanceState == null) {
            Fragment fragment = RichRewardFormFragment_.builder()
                    .prizeId(this.prizeId)
                    .dealId(this.dealId)
                    .richRewardEntryPoint(this.richRewardEntryPoint)
                    .richReward(this.richReward)
                    .product(this.product)
                    .build();

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    @AfterViews
    protected void afterViews() {
        // For epoints rewards the progress layout stays on screen, because their fragment hides
        // its form and starts the claim flow by itself.
        if (!richReward.isRichRewardsEpoints()) {
            layoutProgress.setVisibility(View.GONE);
        }
    }

    @OptionsItem(android.R.id.home)
    void onUpArrowClick() {
        onBackPressed();
    }
}
