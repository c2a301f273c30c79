package com.syromex.bigdl.core.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * One segment of the wheel. id is the prize type that lands on it; imageUrl is the segment icon.
 */
public class PrizeCategory implements Parcelable {

    /**
     * Used as both id and imageUrl of the fake segment: the image is the bundled fake_prize
     * drawable, and a won prize whose type is on no segment gets this id so the wheel stops here.
     */
    private static final String FAKE_PRIZE = "fake_prize";

    public String id;
    public String imageUrl;

    public PrizeCategory() {}

    @NonNull
    public static PrizeCategory buildFakePrizeCategory() {
        PrizeCategory category = new PrizeCategory();
        category.id = FAKE_PRIZE;
        category.imageUrl = FAKE_PRIZE;
        return category;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.imageUrl);
    }

    protected PrizeCategory(Parcel in) {
        this.id = in.readString();
        this.imageUrl = in.readString();
    }

    public static final Parcelable.Creator<PrizeCategory> CREATOR = new Parcelable.Creator<PrizeCategory>() {
        public PrizeCategory createFromParcel(Parcel source) {
            return new PrizeCategory(source);
        }

        public PrizeCategory[] newArray(int size) {
            return new PrizeCategory[size];
        }
    };
}
