// Stand-in for com.google.android.gms.maps.UiSettings from Google Play services Maps. This is a
// stand-in: the real library is not served by any registry here.
package com.google.android.gms.maps;

/** The map's built-in controls; got from GoogleMap.getUiSettings. */
public final class UiSettings {

    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    /** Kept like the other settings; the stand-in map draws no controls. */
    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
