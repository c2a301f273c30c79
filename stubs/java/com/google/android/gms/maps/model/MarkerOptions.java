// Stand-in for com.google.android.gms.maps.model.MarkerOptions from Google Play services Maps. This
// is a stand-in: the real library is not served by any registry here.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;
    /** Null means the map's default pin. */
    BitmapDescriptor icon;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
