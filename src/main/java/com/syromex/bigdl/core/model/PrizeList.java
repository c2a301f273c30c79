/*
 * Wraps a list of WheelPrize items so it can cross an Android Parcel. Only results is written, and
 * it is read back through WheelPrize.CREATOR.
 */
package com.syromex.bigdl.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.syromex.bigdl.view.wheel.WheelPrize;

import java.util.ArrayList;
import java.util.List;

public class PrizeList implements Parcelable {


    public List<WheelPrize> results;


    /**
     * Leaves results null until a caller assigns it.
     */
    public PrizeList() {
    }

    /**
     * Always builds a fresh list before filling it from the parcel.
     */
    public PrizeList(Parcel in) {
        results = new ArrayList<>();
        in.readTypedList(results, WheelPrize.CREATOR);
    }

    public static Creator<PrizeList> CREATOR = new Creator<PrizeList>() {
        @Override
        public PrizeList createFromParcel(Parcel source) {
            return new PrizeList(source);
        }

        @Override
        public PrizeList[] newArray(int size) {
            return new PrizeList[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(results);
    }
}
