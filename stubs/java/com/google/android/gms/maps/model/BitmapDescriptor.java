// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor from Google Play services Maps.
// This is a stand-in: the real library is not served by any registry here.
package com.google.android.gms.maps.model;

/** Names the image of a marker; the map draws it. */
public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
