/*
 * Deal renderer that draws items with the coupon stream layout.
 */
package com.syromex.bigdl.view.deal.list;

import com.syromex.bigdl.R;

public class CouponNearbyItemRenderer extends DealItemRenderer{
    public CouponNearbyItemRenderer(){
        setViewResource(R.layout.item_deals_stream_coupons);
    }

}
