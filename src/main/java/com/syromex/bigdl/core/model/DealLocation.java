/*
 * Describes one store location for a deal, with a position string, a cached distance and a parcel
 * round trip. getPos parses the position from location on every call. setDistanceTo stores the
 * computed distance in distance, which DISTANCE_COMPARATOR then uses for ordering. Equality and
 * hashing use id when it is set.
 */
package com.syromex.bigdl.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.core.utils.ParcelableUtils;
import com.syromex.bigdl.core.utils.map.MapUtils;

import java.util.Comparator;

/**
 * Model class representing deal location
 */
public class DealLocation implements Parcelable {

    /**
     * Orders nearest first by distance. When either side, or either side's distance, is null, the
     * pair compares equal. Example: distances 2.5 and 1.0 give 1, which places the 1.0 location
     * first.
     */
    public static final Comparator<DealLocation> DISTANCE_COMPARATOR = new Comparator<DealLocation>() {
        @Override
        public int compare(DealLocation lhs, DealLocation rhs) {
            if (rhs == null ||
                    lhs == null ||
                    lhs.distance == null ||
                    rhs.distance == null ||
                    lhs.distance.equals(rhs.distance)) {
                return 0;
            }
            return lhs.distance > rhs.distance ? 1 : -1;
        }
    };

    public String id;
    public String location;
    public String name;
    public String address;
    public Double distance;
    public String brochureUrl;
    public String qr;

    public DealLocation() {
    }

    @SuppressWarnings("NullableProblems")
    public DealLocation(String id, String location, String name, String address, Double distance, String brochureUrl, String qr) {
        this.id = id;
        this.location = location;
        this.name = name;
        this.address = address;
        this.brochureUrl = brochureUrl;
        this.distance = distance;
        this.qr = qr;
    }

    /**
     * Parses location on every call and returns whatever MapUtils yields; the methods below treat
     * that result as possibly null.
     */
    public LatLng getPos() {
        return MapUtils.posStringToLatLng(location);
    }

    @SuppressWarnings("UnusedDeclaration")
    public Double distanceTo(LatLng location) {
        if (getPos() == null || location == null) {
            return null;
        }
        return Double.valueOf(MapUtils.calculateDistance(getPos(), location));
    }

    /**
     * Leaves distance unchanged when either position is missing; otherwise it overwrites distance,
     * casting the MapUtils result to double.
     */
    public void setDistanceTo(LatLng location) {
        if (getPos() == null || location == null) {
            return;
        }
        distance = (double) MapUtils.calculateDistance(getPos(), location);
    }

    /**
     * A location without an id is equal only to the same instance.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public boolean equals(DealLocation rhs) {
        if (this == rhs) return true;
        if (id == null || rhs == null) {
            return false;
        }
        return id.equals(rhs.id);
    }

    @Override
    public boolean equals(Object rhs) {
        return rhs instanceof DealLocation && equals((DealLocation) rhs);
    }

    /**
     * Falls back to identity hashing when id is null, which matches equals.
     */
    @Override
    public int hashCode() {
        return id == null ? super.hashCode() : id.hashCode();
    }

    /**
     * Reads in the same order writeToParcel writes. Here brochureUrl comes before distance, unlike
     * in the public constructor's parameter order.
     */
    protected DealLocation(Parcel in) {
        this.id = in.readString();
        this.location = in.readString();
        this.name = in.readString();
        this.address = in.readString();
        this.brochureUrl = in.readString();
        this.distance = ParcelableUtils.readDouble(in);
        this.qr = in.readString();
    }

    public static final Creator<DealLocation> CREATOR = new Creator<DealLocation>() {
        @Override
        public DealLocation createFromParcel(Parcel source) {
            return new DealLocation(source);
        }

        @Override
        public DealLocation[] newArray(int size) {
            return new DealLocation[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.location);
        dest.writeString(this.name);
        dest.writeString(this.address);
        dest.writeString(this.brochureUrl);
        dest.writeValue(this.distance);
        dest.writeString(this.qr);
    }
}
