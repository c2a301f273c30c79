/*
 * Holds a saving type and its list of string values, and can cross an Android Parcel. The copy
 * constructor gives the new object its own list, so changing one copy's values leaves the other
 * alone.
 */
package com.syromex.bigdl.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SavingStructure implements Parcelable {

    public String type;
    public List<String> values;

    public SavingStructure() {

    }

    /**
     * ss.values must be non-null, because an ArrayList cannot be copied from null.
     */
    public SavingStructure(SavingStructure ss) {
        this.type = ss.type;
        this.values = new ArrayList<>(ss.values);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeStringList(this.values);
    }

    /**
     * Reads type then values, the same order writeToParcel uses.
     */
    protected SavingStructure(Parcel in) {
        this.type = in.readString();
        this.values = in.createStringArrayList();
    }

    public static final Parcelable.Creator<SavingStructure> CREATOR = new Parcelable.Creator<SavingStructure>() {
        public SavingStructure createFromParcel(Parcel source) {
            return new SavingStructure(source);
        }

        public SavingStructure[] newArray(int size) {
            return new SavingStructure[size];
        }
    };


}
