/*
 * Branch extended with a small chain summary and a helper that gives the inherited coordinates as
 * a LatLng.
 */
package com.syromex.bigdl.core.model;

import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;

public class TodaysBranch extends Branch {
    public SimpleChain chain;

    @NonNull
    public LatLng getPos() {
        return new LatLng(latitude, longitude);
    }

    public static class SimpleChain {
        public String id;
        public String name;
        public String logo;
        public String phone;
        public String email;
        public String mobileSite;
    }
}
