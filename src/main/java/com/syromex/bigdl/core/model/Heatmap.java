/*
 * One heatmap cell with a count, a location string and a geohash.
 */
package com.syromex.bigdl.core.model;

import com.google.android.gms.maps.model.LatLng;

public class Heatmap {
    public Integer count;
    public String location;
    public String geohash;

    /**
     * Parses "lat,lng" text into a LatLng. Returns null for a null string, for anything other than
     * exactly two comma-separated parts, or for non-numeric parts. For example, "51.5,-0.1" gives
     * latitude 51.5 and longitude -0.1.
     */
    public LatLng getLocation() {
        LatLng result = null;
        if (location != null) {
            String[] split = location.trim().split(",");
            if (split.length == 2) {
                if (split[0] != null && split[1] != null) {
                    Double lat;
                    Double lng;
                    try {
                        lat = Double.valueOf(split[0]);
                        lng = Double.valueOf(split[1]);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                    result = new LatLng(lat, lng);
                }
            }
        }
        return result;
    }
}
