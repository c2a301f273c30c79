/*
 * Pairs a deal with a user position in two public mutable fields, both set by the constructor.
 */
package com.syromex.bigdl.view.deal.detail;

import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.core.model.Deal;

public class CouponUnlockTemporaryData {

    public Deal deal;
    public LatLng lastUserPosition;

    public CouponUnlockTemporaryData(Deal deal, LatLng lastUserPosition) {
        this.deal = deal;
        this.lastUserPosition = lastUserPosition;
    }
}
