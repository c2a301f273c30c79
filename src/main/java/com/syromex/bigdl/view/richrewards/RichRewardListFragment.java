/*
 * Lists the products of the prize's rich reward, with the prize supplied as a fragment argument.
 * Tapping a row opens the details screen for that product. Tapping a row's button logs an
 * analytics event and opens the form screen for a result. When the form returns result code 3453,
 * the hosting activity is finished, which closes this list too.
 */
package com.syromex.bigdl.view.richrewards;

import android.content.Intent;
import android.widget.ListView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.Product;
import com.syromex.bigdl.core.model.RichRewardEntryPoint;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.analytics.GoogleAnalyticsScreen;
import com.syromex.bigdl.view.wheel.WheelPrize;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_wheel_rich_reward_list)
@GoogleAnalyticsScreen(R.string.analytics_screen_rr_products)
public class RichRewardListFragment extends BaseFragment{

    @ViewById(R.id.listView)
    protected ListView list;

    /**
     * Must be set before the views are bound, because afterViews and both click handlers read
     * prize.id and prize.richReward without a null check.
     */
    @FragmentArg
    protected WheelPrize prize;

    @Bean
    protected AnalyticsData analyticsData;

    @AfterViews
    protected void afterViews() {
        // The adapter is built straight from prize.richReward.products, so the rows keep that
        // collection's order.
        final RichRewardListAdapter adapter = new RichRewardListAdapter(
                getActivity(), R.layout.item_wheel_rich_reward, prize.richReward.products,
                new RichRewardListAdapter.OnClickListener() {
                    @Override
                    public void onButtonClick(final Product item) {
                        analyticsData.reportEvent(RichRewardListFragment.this,
                                R.string.analytics_rr_products_claim);
                        // The form gets the same prize id, entry point and rich reward as the
                        // details screen, plus the product whose button was tapped.
                        RichRewardFormActivity_.intent(RichRewardListFragment.this)
                                .prizeId(prize.id)
                                .richRewardEntryPoint(RichRewardEntryPoint.PRIZES)
                                .richReward(prize.richReward)
                                .product(item)
                                .startForResult(2453);
                    }
                });
        list.setAdapter(adapter);
    }

    @ItemClick(R.id.listView)
    protected void onItemClicked(final Product item) {
        // Skips navigation when the clicked row has no Product behind it.
        if (item != null) {
            RichRewardDetailsActivity_.intent(this)
                    .prizeId(prize.id)
                    .richRewardEntryPoint(RichRewardEntryPoint.PRIZES)
                    .richReward(prize.richReward)
                    .selectedId(item.id)
                    .start();
        }
    }

    @OnActivityResult(2453)
    void onResult(final int resultCode, final Intent data) {
        // Any other result code, including a cancel, leaves this list open.
        if (resultCode == 3453) {
            getActivity().finish();
        }
    }
}
