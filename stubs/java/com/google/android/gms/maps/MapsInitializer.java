// Stand-in for com.google.android.gms.maps.MapsInitializer from Google Play services Maps. This is a
// stand-in: the real library is not served by any registry here.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /**
     * The real call loads the maps code from the Play services app. This map runs inside the app
     * itself, so there is nothing to load and it always succeeds.
     */
    public static synchronized int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
