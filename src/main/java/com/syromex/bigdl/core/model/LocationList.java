/*
 * Holds a total count and a list of deal locations that can cross an Android Parcel, and picks the
 * location nearest to a point. getClosest parses each entry into a LatLng through getLocations,
 * passes that list to MapUtils and maps the returned index back onto results, so both lists must
 * keep the same order.
 */
package com.syromex.bigdl.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.core.utils.map.MapUtils;

import java.util.ArrayList;
import java.util.List;

public class LocationList implements Parcelable {


    public int allCount;

    public List<DealLocation> results;


    public LocationList(int allCount, List<DealLocation> results) {
        this.allCount = allCount;
        this.results = results;
    }

    /**
     * Reads in the order writeToParcel writes: the count first, then the typed list. Changing one
     * side alone breaks the read.
     */
    public LocationList(Parcel in) {
        allCount = in.readInt();
        results = new ArrayList<>();
        in.readTypedList(results, DealLocation.CREATOR);

    }

    public static Creator<LocationList> CREATOR = new Creator<LocationList>() {
        @Override
        public LocationList createFromParcel(Parcel source) {
            return new LocationList(source);
        }

        @Override
        public LocationList[] newArray(int size) {
            return new LocationList[size];
        }
    };

    /**
     * Each location must be "lat,lng", so "51.5,-0.12" gives LatLng(51.5, -0.12). Text with no
     * comma or non-numeric parts throws.
     */
    public List<LatLng> getLocations() {
        List<LatLng> locs = new ArrayList<>();
        for (DealLocation loc : results) {
            String[] geo = loc.location.split(",");
            LatLng position = new LatLng(Double.parseDouble(geo[0]), Double.parseDouble(geo[1]));
            locs.add(position);
        }
        return locs;
    }

    public DealLocation getClosest(LatLng currentPosition) {
        DealLocation location = null;
        // Returns null without calling MapUtils when there is no position or no entries.
        if (currentPosition == null || results == null || results.size() == 0) return location;
        int closest = MapUtils.pickClosestPosToMe(getLocations(), currentPosition);
        // An index of -1 counts as no match and leaves the result null.
        if (closest != -1)
            location = results.get(closest);
        return location;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(allCount);
        dest.writeTypedList(results);
    }
}
