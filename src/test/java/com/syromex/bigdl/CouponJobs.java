package com.syromex.bigdl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syromex.bigdl.core.net.auth.TokenHelper;
import com.syromex.bigdl.data.deal.CouponRedeemingService_;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * What the coupon redeeming tests share: the system's side of startService for the redeeming
 * service, and the server's own record of a member's coupon.
 */
public final class CouponJobs {

    private static ServiceController<CouponRedeemingService_> service;
    private static int startId;

    private CouponJobs() {
    }

    /**
     * Hands every intent started since the last call to the running redeeming service, creating
     * it when none runs and destroying it once it stopped itself, as the system does.
     */
    public static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!CouponRedeemingService_.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            stopped();
            if (service == null) {
                service = Robolectric.buildService(CouponRedeemingService_.class, intent).create();
            }
            service.get().onStartCommand(intent, 0, ++startId);
        }
        stopped();
    }

    /** True while no redeeming service runs. */
    public static boolean stopped() {
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        return service == null;
    }

    /** The member's coupon of this deal as the server holds it (available, usage, message). */
    public static JsonObject serverCoupon(String dealId) throws IOException {
        HttpURLConnection get = (HttpURLConnection) new URL(ApiServerRule.baseUrl() + "members/me/deals/" + dealId
                + "/coupons").openConnection();
        get.setRequestProperty("Authentication", "Bearer " + new TokenHelper.TokensSnapshot().accessToken);
        try (InputStreamReader in = new InputStreamReader(get.getInputStream(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(in).getAsJsonObject();
        }
    }
}
