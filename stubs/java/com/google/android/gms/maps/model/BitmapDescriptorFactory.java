// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory from Google Play services
// Maps. This is a stand-in: the real library is not served by any registry here.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /** An image from the app's drawable resources. */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
