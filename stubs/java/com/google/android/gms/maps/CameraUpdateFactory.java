// Stand-in for com.google.android.gms.maps.CameraUpdateFactory from Google Play services Maps. This is
// a stand-in: the real library is not served by any registry here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom, null, 0);
    }

    /**
     * Fits the bounds into the map view less the padding (in pixels). Applying it throws
     * IllegalStateException while the map view has no size yet.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, 0, bounds, padding);
    }
}
