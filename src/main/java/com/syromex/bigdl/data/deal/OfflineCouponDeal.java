package com.syromex.bigdl.data.deal;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.core.dao.Db;
import com.syromex.bigdl.core.dao.generated.OfflineCouponEntity;
import com.syromex.bigdl.core.utils.map.MapUtils;
import com.syromex.bigdl.data.location.LocationData;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.annotation.concurrent.Immutable;

/**
 * A coupon redemption of a deal, persisted to the local database together with its state,
 * the last known location and the time it was created.
 */

@Immutable
public class OfflineCouponDeal {

    /**
     * Source retention: only lint checks these values, and nothing checks them at run time.
     */
    @IntDef({STATE_REDEEMING, STATE_OFFLINE, STATE_WAITING, STATE_REDEEMED, STATE_NO_MORE_COUPONS, STATE_NETWORK_ERROR})
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {}

    /**
     * Deal state when it has been assigned, but not necessarily redeemed yet
     */
    public static final int STATE_REDEEMING = 1;
    /**
     * Deal state when it has failed due to offline mode
     */
    public static final int STATE_OFFLINE = 2;
    /**
     * Deal state when it is redeemed, and just a confirmation from the server is pending
     */
    public static final int STATE_WAITING = 3;
    /**
     * Deal state when it has been redeemed successfully
     */
    public static final int STATE_REDEEMED = 4;
    /**
     * Deal state when no more coupons are left
     */
    public static final int STATE_NO_MORE_COUPONS = 5;
    /**
     * Deal state when it has failed due to network problems
     */
    public static final int STATE_NETWORK_ERROR = 6;

    /**
     * Row id of the persisted entity.
     */
    final long id;
    public final String dealId;
    @State
    public final int state;
    @Nullable
    public final LatLng location;
    public final long timestamp;
    /**
     * Not persisted. Restored coupons get tag 0.
     */
    public final transient long tag;

    public static Db.PersistHelper<OfflineCouponDeal, OfflineCouponEntity> PERSIST_HELPER = new Db.PersistHelper<OfflineCouponDeal, OfflineCouponEntity>() {
        @Override
        public long storeToDb(@NonNull OfflineCouponDeal model) {
            // When called from the public constructor, model.id has not been assigned yet and is
            // still 0.
            OfflineCouponEntity entity = Db.getOfflineCouponEntityDao().load(model.id);
            if (entity == null) {
                entity = new OfflineCouponEntity();
            }
            // lastUpdate is refreshed on every store and lives only on the entity.
            entity.setLastUpdate(System.currentTimeMillis());
            entity.setDealId(model.dealId);
            entity.setState(model.state);
            entity.setLocation(model.location == null ? null : MapUtils.locationToString(model.location));
            entity.setTimestamp(model.timestamp);
            Db.getOfflineCouponEntityDao().insertOrReplace(entity);
            return entity.getId();
        }

        @NonNull
        @Override
        public OfflineCouponDeal restoreFromEntity(@NonNull OfflineCouponEntity couponEntity) {
            // tag is not stored, so 0 is passed.
            return new OfflineCouponDeal(couponEntity.getId(), couponEntity.getDealId(), couponEntity.getState(),
                    MapUtils.posStringToLatLng(couponEntity.getLocation()), couponEntity.getTimestamp(), 0);
        }
    };

    /**
     * Has a side effect: it writes a new row on the calling thread and starts in STATE_REDEEMING.
     * location is null when none is known.
     */
    public OfflineCouponDeal(@NonNull String dealId, long tag) {
        this.dealId = dealId;
        this.state = STATE_REDEEMING;
        this.location = LocationData.getInstance().getLastKnownLocation();
        this.timestamp = System.currentTimeMillis();
        // this is passed out before tag is set. That works because storeToDb reads only fields
        // assigned above and never tag.
        id = PERSIST_HELPER.storeToDb(this);
        this.tag = tag;
    }

    /**
     * Returns a copy with the same id and tag. Nothing is written until it is passed to storeToDb.
     */
    public OfflineCouponDeal withState(@State int state) {
        return new OfflineCouponDeal(id, dealId, state, location, timestamp, tag);
    }

    private OfflineCouponDeal(long id, @NonNull String dealId, @State int state, @Nullable LatLng location, long timestamp, long tag) {
        this.id = id;
        this.dealId = dealId;
        this.state = state;
        this.location = location;
        this.timestamp = timestamp;
        this.tag = tag;
    }

    /**
     * Milliseconds since creation. It is negative if the clock moved back.
     */
    public long getAge() {
        return System.currentTimeMillis() - timestamp;
    }

    @Override
    public String toString() {
        return super.toString() + " dealId: " + dealId + " state: " + state +
                " location: " + (location == null ? null : MapUtils.locationToString(location)) +
                " timestamp: " + timestamp;
    }
}
