// Stand-in for com.google.android.gms.maps.model.Polyline from Google Play services Maps. This is a
// stand-in: the real library is not served by any registry here.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A line on a map; made by GoogleMap.addPolyline. */
public final class Polyline {

    private final Collection<Polyline> map;
    private final List<LatLng> points;

    /** @param map the polylines of the map this line is on */
    public Polyline(PolylineOptions options, Collection<Polyline> map) {
        this.map = map;
        this.points = new ArrayList<>(options.points);
    }

    public void remove() {
        map.remove(this);
    }
}
