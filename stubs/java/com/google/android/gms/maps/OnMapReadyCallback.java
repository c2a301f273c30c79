// Stand-in for com.google.android.gms.maps.OnMapReadyCallback from Google Play services Maps. This is
// a stand-in: the real library is not served by any registry here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
