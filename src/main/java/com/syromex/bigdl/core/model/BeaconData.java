/*
 * Parcelable record holding identifiers, a chain name, points, prices, a saving percentage,
 * validity bounds as Long values, text fields, category names and a branch id. writeToParcel and
 * the Parcel constructor handle the same eighteen fields in the same order, because a Parcel is
 * read back by position and any mismatch shifts every later value.
 */
package com.syromex.bigdl.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.List;

public class BeaconData implements Parcelable {
    public static final String BEACON_TAG = "beacon_tag";

    public String id;
    public String chainId;
    public String chainName;
    public Integer epointsEarned;
    public Boolean promoted;
    public BigDecimal price;
    public BigDecimal orginalPrice;
    public Float percentSaving;
    public String imageUrl;
    public String title;
    public String type;
    public Long validFrom;
    public Long validTo;
    public String region;
    public String description;
    public String termsAndConditions;
    public List<String> categoryNames;
    public String branchId;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.chainId);
        dest.writeString(this.chainName);
        // Boxed numbers and the Boolean go through writeValue, which writes a type tag and keeps
        // null, unlike writeInt or writeLong.
        dest.writeValue(this.epointsEarned);
        dest.writeValue(this.promoted);
        // BigDecimal is written with Java serialization; a null is also kept, and readSerializable
        // returns it as null.
        dest.writeSerializable(this.price);
        dest.writeSerializable(this.orginalPrice);
        dest.writeValue(this.percentSaving);
        dest.writeString(this.imageUrl);
        dest.writeString(this.title);
        dest.writeString(this.type);
        dest.writeValue(this.validFrom);
        dest.writeValue(this.validTo);
        dest.writeString(this.region);
        dest.writeString(this.description);
        dest.writeString(this.termsAndConditions);
        // A null list is kept, because createStringArrayList returns null for it.
        dest.writeStringList(this.categoryNames);
        dest.writeString(this.branchId);
    }

    public BeaconData() {
    }

    protected BeaconData(Parcel in) {
        this.id = in.readString();
        this.chainId = in.readString();
        this.chainName = in.readString();
        // readValue needs a class loader to rebuild the value, and the cast must match the type
        // that writeValue wrote at this position.
        this.epointsEarned = (Integer) in.readValue(Integer.class.getClassLoader());
        this.promoted = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.price = (BigDecimal) in.readSerializable();
        this.orginalPrice = (BigDecimal) in.readSerializable();
        this.percentSaving = (Float) in.readValue(Float.class.getClassLoader());
        this.imageUrl = in.readString();
        this.title = in.readString();
        this.type = in.readString();
        this.validFrom = (Long) in.readValue(Long.class.getClassLoader());
        this.validTo = (Long) in.readValue(Long.class.getClassLoader());
        this.region = in.readString();
        this.description = in.readString();
        this.termsAndConditions = in.readString();
        this.categoryNames = in.createStringArrayList();
        this.branchId = in.readString();
    }

    public static final Creator<BeaconData> CREATOR = new Creator<BeaconData>() {
        @Override
        public BeaconData createFromParcel(Parcel source) {
            return new BeaconData(source);
        }

        @Override
        public BeaconData[] newArray(int size) {
            return new BeaconData[size];
        }
    };
}
