// Stand-in for com.google.android.gms.maps.model.Marker from Google Play services Maps. This is a
// stand-in: the real library is not served by any registry here.
package com.google.android.gms.maps.model;

import java.util.Collection;

/** A marker on a map; made by GoogleMap.addMarker, equal only to itself. */
public final class Marker {

    private final Collection<Marker> map;
    private final LatLng position;
    private BitmapDescriptor icon;
    private boolean infoWindowShown;

    /** @param map the markers of the map this marker is on */
    public Marker(MarkerOptions options, Collection<Marker> map) {
        this.map = map;
        this.position = options.position;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** A map shows one info window at a time, so the others close. */
    public void showInfoWindow() {
        if (map.contains(this)) {
            for (Marker marker : map) {
                marker.infoWindowShown = false;
            }
            infoWindowShown = true;
        }
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        infoWindowShown = false;
        map.remove(this);
    }
}
