package com.syromex.bigdl.view.deal.list;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The platform's geocoding service as a device would answer the app's bounded name search
 * (Robolectric's own ShadowGeocoder answers only the unbounded form): the places a test names,
 * when they lie inside the box asked for.
 */
@Implements(Geocoder.class)
public class GeocoderService {

    static final Map<String, Address> PLACES = new HashMap<>();

    static void place(String name, double latitude, double longitude) {
        Address address = new Address(Locale.UK);
        address.setAddressLine(0, name);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        PLACES.put(name, address);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected void getFromLocationName(String name, int max, double lowerLeftLatitude, double lowerLeftLongitude,
                                       double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
        List<Address> found = new ArrayList<>();
        Address a = PLACES.get(name);
        if (a != null && a.getLatitude() >= lowerLeftLatitude && a.getLatitude() <= upperRightLatitude
                && a.getLongitude() >= lowerLeftLongitude && a.getLongitude() <= upperRightLongitude) {
            found.add(a);
        }
        listener.onGeocode(found);
    }
}
