package com.syromex.bigdl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import com.syromex.bigdl.data.deal.CouponRedeemingService_;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The system's side of startService for the coupon redeeming service.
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
        // A service left running by an earlier test belongs to that test's process.
        if (service != null && (shadowOf(service.get()).isStoppedBySelf()
                || service.get().getApplication() != RuntimeEnvironment.getApplication())) {
            service.destroy();
            service = null;
        }
        return service == null;
    }

}
