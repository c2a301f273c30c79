package com.syromex.bigdl.view.deal.detail.redeeming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import com.brabera.rad.RadBeamingTest;
import com.google.gson.JsonObject;
import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.CouponJobs;
import com.syromex.bigdl.DealJobs;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.dao.Db;
import com.syromex.bigdl.data.deal.CouponRedeemingService_;
import com.syromex.bigdl.view.deal.detail.DealDetailActivity_;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import stub.api.ApiServer;

/**
 * A coupon redeemed by sound. The phone beams the barcode; the till's acknowledgement is fed
 * to the microphone (three frames of 4410 Hz, then three of 5512 Hz); the redemption reaches the
 * server, or waits in the offline queue until the connection returns.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RadBeamingTest.Speaker.class)
public class CouponRadJobTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    /** The till: silent until it has heard the coupon, then acknowledging. */
    static final class Till implements ShadowAudioRecord.AudioRecordSource {
        volatile boolean heard;
        volatile boolean broken;
        int frame;

        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            SystemClock.sleep(3);
            if (broken) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
            int hz = (frame++ % 6) < 3 ? 4410 : 5512;
            for (int i = 0; i < size; i++) {
                buffer[offset + i] = heard ? (short) (12000 * Math.sin(2 * Math.PI * hz * (frame * size + i) / 44100)) : 0;
            }
            return size;
        }
    }

    final Till till = new Till();

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    /** The free-coffee coupon (Southwark, no store QR) opened and unlocked from its details. */
    CouponRadActivity unlockFromDetails() throws Exception {
        ShadowAudioRecord.setSource(till);
        // The database outlives the tests' processes; this device has no coupon waiting.
        Db.getOfflineCouponEntityDao().deleteAll();
        DealJobs.signedIn("rad@example.com");
        final DealDetailActivity_ detail = DealJobs.open("d3");
        // The store has no QR code: the microphone is asked for, then the coupon screen opens.
        DealJobs.couponToUnlock(detail).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        detail.onRequestPermissionsResult(602, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(CouponRadActivity_.class.getName(), intent.getComponent().getClassName());
        assertEquals("5901234123457", intent.getStringExtra("barcode"));
        return Robolectric.buildActivity(CouponRadActivity_.class, intent).setup().get();
    }

    static void waitForScreen(final CouponRadActivity rad, final Class<?> screen) {
        Jobs.waitFor(screen.getSimpleName(), () -> {
            CouponJobs.runServices();
            Fragment shown = rad.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            return screen.isInstance(shown);
        });
    }

    @Test
    public void theTillsAcknowledgementRedeemsTheCouponOnTheServer() throws Exception {
        CouponRadActivity rad = unlockFromDetails();
        assertTrue(rad.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ScanFragment);
        till.heard = true;
        // Redeemed; the other FreshMart coupon nearby is offered next.
        waitForScreen(rad, SuccessWithDealsFragment.class);
        assertEquals(2, shadowOf(rad).getResultCode());
        JsonObject coupon = DealJobs.server("members/me/deals/d3/coupons");
        assertFalse(coupon.get("available").getAsBoolean());
        assertEquals(1, coupon.getAsJsonObject("usage").get("member").getAsInt());

        // Used up now (one per member): the coupon screen opened again closes as failed.
        till.heard = false;
        ActivityController<CouponRadActivity_> again = Robolectric.buildActivity(CouponRadActivity_.class, rad.getIntent()).setup();
        Jobs.waitFor("the used coupon refused", () -> again.get().isFinishing());
        assertEquals(3, shadowOf(again.get()).getResultCode());
        again.pause().stop().destroy();
    }

    @Test
    public void aMicrophoneFailureShowsTheFailureScreenAndTryAgainBeamsAgain() throws Exception {
        CouponRadActivity rad = unlockFromDetails();
        till.broken = true;
        waitForScreen(rad, FailureFragment.class);
        assertEquals(3, shadowOf(rad).getResultCode());
        assertEquals(0, DealJobs.couponsUsed("d3"));
        till.broken = false;
        rad.findViewById(R.id.try_again_button).performClick();
        waitForScreen(rad, ScanFragment.class);
        till.heard = true;
        waitForScreen(rad, SuccessWithDealsFragment.class);
    }

    @Test
    public void withoutTheServerTheCouponWaitsOfflineUntilTheAlarmFindsTheConnectionBack() throws Exception {
        CouponRadActivity rad = unlockFromDetails();
        ConnectivityManager cm = (ConnectivityManager) rad.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        rad.sendBroadcast(connectivityChange(false));
        ApiServerRule.control("stop");
        till.heard = true;
        Jobs.waitFor("the coupon kept offline", () -> {
            CouponJobs.runServices();
            return Db.getOfflineCouponEntityDao().count() == 1 && CouponJobs.stopped();
        });
        AlarmManager alarms = (AlarmManager) rad.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

        // The connection returns. Its quality is unmeasured (nothing in the app samples it), which
        // the code counts as poor, so the coupon still waits ...
        ApiServer.start(ApiServerRule.PORT);
        shadowOf(cm).setActiveNetworkInfo(online);
        rad.sendBroadcast(connectivityChange(true));
        Jobs.settle(1000);
        CouponJobs.runServices();
        assertEquals(1, Db.getOfflineCouponEntityDao().count());
        // ... for the repeating alarm, which sends it. It goes off again before the answer.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        Jobs.waitFor("the coupon sent", () -> {
            CouponJobs.runServices();
            return Db.getOfflineCouponEntityDao().count() == 0 && CouponJobs.stopped();
        });
        assertEquals(1, DealJobs.couponsUsed("d3"));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The system restarts the killed service without an intent; with nothing to do, it stops.
        CouponRedeemingService_ restarted = Robolectric.buildService(CouponRedeemingService_.class).create().get();
        restarted.onStartCommand(null, 0, 1);
        Jobs.waitFor("the restarted service stopped", () -> shadowOf(restarted).isStoppedBySelf());
    }

    /** The system's broadcast for a change of network, with the extras it always carries. */
    static Intent connectivityChange(boolean connected) {
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected);
    }

    @Test
    public void aCouponWithoutABarcodeTypeTheTillReadsIsRefused() {
        Intent intent = CouponRadActivity_.intent(RuntimeEnvironment.getApplication())
                .barcode("ABC123").barcodeType("QR").dealId("d3").get();
        CouponRadActivity rad = Robolectric.buildActivity(CouponRadActivity_.class, intent).setup().get();
        assertTrue(rad.isFinishing());
        assertEquals(rad.getString(R.string.coupon_is_unavailable), ShadowToast.getTextOfLatestToast());
    }
}
