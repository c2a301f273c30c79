package com.syromex.bigdl;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.location.LocationManager;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syromex.bigdl.core.net.auth.TokenHelper;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.view.deal.detail.DealDetailActivity_;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the deal-detail and coupon job tests share: a deal as a deals list received it, and a
 * device whose location is on and allowed, standing in a given place.
 */
public final class DealJobs {

    /** Outside FreshMart Covent Garden (branch b1, QR "FMCG0001"). */
    public static final LatLng COVENT_GARDEN = new LatLng(51.5118, -0.1241);

    private DealJobs() {
    }

    /**
     * A member signed in as the login screen leaves one: token held and profile loaded (the
     * login screen refreshes it, as the save count and the saved ids live there).
     */
    public static void signedIn(String email) throws IOException {
        Jobs.signedInMember(email, "secret12");
        MemberData.getInstance().refreshProfile(null);
        Jobs.waitFor("the profile", () -> MemberData.getInstance().getUserProfile() != null);
    }

    /** The deal's details, opened from a deals list by someone at Covent Garden. */
    public static DealDetailActivity_ open(String dealId) throws IOException {
        return open(deal(dealId, COVENT_GARDEN));
    }

    public static DealDetailActivity_ open(Deal deal) {
        locationAt(COVENT_GARDEN);
        Intent intent = DealDetailActivity_.intent(RuntimeEnvironment.getApplication())
                .deal(deal).closestStore(deal.closestStore).userPosition(COVENT_GARDEN).get();
        return Robolectric.buildActivity(DealDetailActivity_.class, intent).setup().get();
    }

    /** Waits until the details offer the coupon to unlock; returns its button. */
    public static Button couponToUnlock(final DealDetailActivity_ detail) throws InterruptedException {
        final Button coupon = detail.findViewById(R.id.coupon_button);
        Jobs.waitFor("the coupon to unlock", () -> coupon.isEnabled() && detail.getString(R.string.unlock_coupon).equals(coupon.getText().toString()));
        Jobs.settle(300);
        return coupon;
    }

    /** What the server answers the signed-in member for this path (its own record, not the app's). */
    public static JsonObject server(String path) throws IOException {
        HttpURLConnection get = (HttpURLConnection) new URL(ApiServerRule.baseUrl() + path).openConnection();
        get.setRequestProperty("Authentication", "Bearer " + new TokenHelper.TokensSnapshot().accessToken);
        try (InputStreamReader in = new InputStreamReader(get.getInputStream(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(in).getAsJsonObject();
        }
    }

    /** How many times the server has the signed-in member down as having used the deal's coupon. */
    public static int couponsUsed(String dealId) throws IOException {
        return server("members/me/deals/" + dealId + "/coupons").getAsJsonObject("usage").get("member").getAsInt();
    }

    /** The deal as the server lists it for someone at this position. */
    public static Deal deal(String id, LatLng at) throws IOException {
        URL url = new URL(ApiServerRule.baseUrl() + "deals/" + id + "?location=" + at.latitude + "," + at.longitude);
        try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, Deal.class);
        }
    }

    /** Location on, fine location allowed and the last fix at this position. */
    public static void locationAt(LatLng at) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.getSharedPreferences("LocationPrefs", 0).edit()
                .putString("lastLocation", at.latitude + "," + at.longitude).commit();
    }
}
