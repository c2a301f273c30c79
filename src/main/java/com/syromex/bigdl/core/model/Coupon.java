/*
 * Coupon availability for one deal, with a converter to and from its database entity. Restoring
 * copies dealId, availability, count and message and leaves usage null. Storing updates the
 * existing row for the same dealId or creates a new one, stamps the current time and returns the
 * entity's id.
 */
package com.syromex.bigdl.core.model;

import android.support.annotation.NonNull;

import com.syromex.bigdl.core.dao.Db;
import com.syromex.bigdl.core.dao.generated.CouponDetailsEntity;

import java.util.HashMap;

/**
 * The class contains information about the coupons of a deal and their usage.
 */
public class Coupon {

    public String dealId;

    public boolean available;

    public Integer couponsLeft;

    public HashMap<String, Integer> usage;

    public String message;

    public static Db.PersistHelper<Coupon, CouponDetailsEntity> PERSIST_HELPER = new Db.PersistHelper<Coupon, CouponDetailsEntity>() {

        @Override
        @NonNull
        public Coupon restoreFromEntity(@NonNull CouponDetailsEntity entity) {
            Coupon coupon = new Coupon();
            coupon.dealId = entity.getDealId();
            coupon.available = entity.getAvailable();
            coupon.couponsLeft = entity.getCouponsLeft();
            coupon.message = entity.getMessage();
            return coupon;
        }

        @Override
        public long storeToDb(@NonNull Coupon coupon) {
            // Looking up by dealId first makes insertOrReplace overwrite that deal's row instead
            // of adding a second row for the same deal.
            CouponDetailsEntity entity = Db.getCouponDetailsEntityByDealId(coupon.dealId);
            if (entity == null) {
                entity = new CouponDetailsEntity();
            }

            // lastUpdate is the local store time in milliseconds since the epoch, not a time from
            // the server.
            entity.setLastUpdate(System.currentTimeMillis());
            entity.setDealId(coupon.dealId);
            entity.setAvailable(coupon.available);
            entity.setCouponsLeft(coupon.couponsLeft);
            entity.setMessage(coupon.message);
            // usage is not stored
            entity.setUsage("");
            Db.getCouponDetailsEntityDao().insertOrReplace(entity);
            return entity.getId();
        }
    };


}
