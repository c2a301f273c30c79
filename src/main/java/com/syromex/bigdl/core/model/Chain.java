/*
 * Parcelable record with identity, logo, category names, contact details, reward level strings, an
 * amount, audit names, key strings and flags. The Parcel constructor reads exactly the fields that
 * writeToParcel writes, in the same order.
 */
package com.syromex.bigdl.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Chain implements Parcelable {
    public String id;
    public String name;
    public String subChainName;
    public String logo;
    public List<String> categories;
    public String mobileSite;
    public String chainAdmin;
    public String chainEmail;
    public String chainPhone;
    public String defaultOpenHours;
    public String rewardLevel;
    public String multiplierLevel;
    /**
     * amount is a primitive long, so it is written with writeLong and can never be null, unlike
     * the boxed Long dates.
     */
    public long amount;
    public String modifiedBy;
    public String deletedBy;
    public String apiKey;
    public String secret;
    public Long createDate;
    public Long modifedDate;
    public boolean subChain;
    public String type;
    public boolean rewardCustomers;

    public Chain() {
    }

    protected Chain(Parcel in) {
        id = in.readString();
        name = in.readString();
        subChainName = in.readString();
        logo = in.readString();
        // createStringArrayList returns null when a null list was written, so categories keeps its
        // null.
        categories = in.createStringArrayList();
        mobileSite = in.readString();
        chainAdmin = in.readString();
        chainEmail = in.readString();
        chainPhone = in.readString();
        defaultOpenHours = in.readString();
        rewardLevel = in.readString();
        multiplierLevel = in.readString();
        // readLong must sit at the same position as writeLong in writeToParcel; moving either one
        // shifts every later string.
        amount = in.readLong();
        modifiedBy = in.readString();
        deletedBy = in.readString();
        apiKey = in.readString();
        secret = in.readString();
        type = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(subChainName);
        dest.writeString(logo);
        dest.writeStringList(categories);
        dest.writeString(mobileSite);
        dest.writeString(chainAdmin);
        dest.writeString(chainEmail);
        dest.writeString(chainPhone);
        dest.writeString(defaultOpenHours);
        dest.writeString(rewardLevel);
        dest.writeString(multiplierLevel);
        dest.writeLong(amount);
        dest.writeString(modifiedBy);
        dest.writeString(deletedBy);
        dest.writeString(apiKey);
        dest.writeString(secret);
        dest.writeString(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild Chain instances and arrays from a Parcel.
     */
    public static final Creator<Chain> CREATOR = new Creator<Chain>() {
        @Override
        public Chain createFromParcel(Parcel in) {
            return new Chain(in);
        }

        @Override
        public Chain[] newArray(int size) {
            return new Chain[size];
        }
    };
}
