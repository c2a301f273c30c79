/*
 * Holds a deal's coupon restrictions and copies them through Android parcels. The Parcel
 * constructor reads the four fields in the same order writeToParcel writes them, so both methods
 * must change together.
 */
package com.syromex.bigdl.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.syromex.bigdl.core.utils.ParcelableUtils;

/**
 * Coupon description for Deal object.
 */
public class DealCoupon implements Parcelable {
    public String type;
    public Long dateRestriction;
    public Integer amountRestriction;
    public Integer memberAmountRestriction;

    public DealCoupon() {
    }

    /**
     * Type is a plain string. The other three fields are boxed and read with helpers paired with
     * the writeValue calls below, so null restrictions stay null.
     */
    public DealCoupon(Parcel in) {
        this.type = in.readString();
        this.dateRestriction = ParcelableUtils.readLong(in);
        this.amountRestriction = ParcelableUtils.readInteger(in);
        this.memberAmountRestriction = ParcelableUtils.readInteger(in);
    }

    public static Parcelable.Creator<DealCoupon> CREATOR = new Parcelable.Creator<DealCoupon>() {
        @Override
        public DealCoupon createFromParcel(Parcel source) {
            return new DealCoupon(source);
        }

        @Override
        public DealCoupon[] newArray(int size) {
            return new DealCoupon[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeValue(this.dateRestriction);
        dest.writeValue(this.amountRestriction);
        dest.writeValue(this.memberAmountRestriction);
    }
}
