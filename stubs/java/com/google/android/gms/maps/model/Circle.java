// Stand-in for com.google.android.gms.maps.model.Circle from Google Play services Maps. This is a
// stand-in: the real library is not served by any registry here.
package com.google.android.gms.maps.model;

import java.util.Collection;

/** A circle on a map; made by GoogleMap.addCircle. */
public final class Circle {

    private final Collection<Circle> map;
    private LatLng center;
    private double radius;

    /** @param map the circles of the map this circle is on */
    public Circle(CircleOptions options, Collection<Circle> map) {
        this.map = map;
        this.center = options.center;
        this.radius = options.radius;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    /** In metres. */
    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void remove() {
        map.remove(this);
    }
}
