/*
 * A deal list row that adds a logo to the shared row, shown only when the deal's hotUkDeal flag is
 * set.
 */
package com.syromex.bigdl.view.deal.list;

import android.view.View;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.Deal;

public class DealItemRenderer extends DealItemRendererShared {

    public View hotUkDeals;

    @Override
    protected void initView() {
        super.initView();
        hotUkDeals = findViewById(R.id.hot_uk_deals_logo);
    }

    @Override
    protected void render() {
        super.render();
        // item is cast to Deal, so any other item type would throw here.
        hotUkDeals.setVisibility(((Deal) item).hotUkDeal ? View.VISIBLE : View.GONE);
    }
}
