package com.syromex.bigdl.view.richrewards;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.view.ToolbarActivity;
import com.syromex.bigdl.view.wheel.WheelPrize;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

/**
 * Hosts the product list of a won rich reward that offers more than one product. The list
 * fragment closes this screen itself once an order from it is completed.
 */
@EActivity
public class RichRewardListActivity extends ToolbarActivity {

    /**
     * Must carry a rich reward with its products; the list fragment reads them straight away.
     */
    @Extra
    protected WheelPrize prize;

    @ViewById(R.id.layout_progress)
    protected View progressBar;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_prize;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (prize.richReward != null && !TextUtils.isEmpty(prize.richReward.name)) {
            setTitle(prize.richReward.name);
        } else {
            setTitle(R.string.rr_list_title);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }

        // Only on first creation; after recreation the fragment manager restores the list.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, RichRewardListFragment_.builder().prize(prize).build())
                    .commit();
        }
    }

    /**
     * Nothing here waits on a request, so the progress overlay of the shared layout is hidden as
     * soon as the views are bound.
     */
    @AfterViews
    protected void afterViews() {
        progressBar.setVisibility(View.GONE);
    }

    @OptionsItem(android.R.id.home)
    void onUpArrowClick() {
        onBackPressed();
    }
}
