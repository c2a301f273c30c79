/*
 * Tests coupon redemption through the QR scanner activity: the coupon tap on the deal screen, the
 * camera permission request, the scanner's success fragment and the coupon count on the server. No
 * camera runs under Robolectric, so cameraReads hands a decoded result straight to the barcode
 * view's result handler, which is where a real decode delivers it. The first test follows a deal
 * that knows its store's code and passes it to the scanner as the expectedQr extra. The second
 * opens the scanner without that extra and checks which plain codes it accepts.
 */
package com.syromex.bigdl.view.qr;

import static com.syromex.bigdl.DealJobs.COVENT_GARDEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.View;
import android.support.v4.app.Fragment;
import android.widget.TextView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.CouponJobs;
import com.syromex.bigdl.DealJobs;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.R;
import com.syromex.bigdl.view.deal.detail.DealDetailActivity_;
import com.syromex.bigdl.view.deal.detail.redeeming.SuccessFragment;
import com.syromex.bigdl.view.deal.detail.redeeming.SuccessWithDealsFragment;
import java.lang.reflect.Field;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A coupon redeemed by scanning the store's QR code. The camera is the device's, so the code
 * it would have read is handed to the decoder's result handler.
 */
@RunWith(RobolectricTestRunner.class)
public class QrScannerJobTest {

    /**
     * Each test gets its own server, which holds the deals and how often each coupon has been
     * used.
     */
    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @Test
    public void theStoresCodeRedeemsTheCouponAndAnotherStoresCodeIsRefused() throws Exception {
        DealJobs.signedIn("qr@example.com");
        final DealDetailActivity_ detail = DealJobs.open("d1");
        // FreshMart Covent Garden has a QR code: the camera is asked for, then the scanner opens.
        DealJobs.couponToUnlock(detail).performClick();
        // The camera permission has not been granted yet, so the tap asks for it instead of
        // opening the scanner.
        assertEquals(Manifest.permission.CAMERA, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Granting through the shadow and then delivering the callback replays the user's answer;
        // the scanner intent is only started after that.
        detail.onRequestPermissionsResult(604, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals("FMCG0001", intent.getStringExtra("expectedQr"));
        // The scanner is built from the exact intent the deal screen started, so it carries the
        // same expected code and deal.
        final QrScannerActivity_ scanner = Robolectric.buildActivity(QrScannerActivity_.class, intent).setup().get();
        QrScannerFragment fragment = (QrScannerFragment) scanner.getSupportFragmentManager()
                .findFragmentById(R.id.qr_fragment_container);
        TextView header = fragment.getView().findViewById(R.id.zxing_header_tv);

        // Style Street Brixton's code is not this store's.
        cameraReads(fragment.barcodeView.getBarcodeView(), "SSBX0005");
        // A code other than the expected one shows the error header and redeems nothing: the
        // coupon job stops and the use count stays at 0.
        assertEquals(scanner.getString(R.string.qr_error_header), header.getText().toString());
        Jobs.settle(500);
        assertTrue(CouponJobs.stopped());
        assertEquals(0, DealJobs.couponsUsed("d1"));

        cameraReads(fragment.barcodeView.getBarcodeView(), "FMCG0001");
        // Each poll runs pending services before checking which fragment is shown, because the
        // redemption is carried out by a service.
        Jobs.waitFor("the success screen", () -> {
            CouponJobs.runServices();
            Fragment shown = scanner.getSupportFragmentManager().findFragmentById(R.id.qr_fragment_container);
            return shown instanceof SuccessFragment || shown instanceof SuccessWithDealsFragment;
        });
        // The scanner sets its redeemed result code, and the server now counts one use.
        assertEquals(QrScannerActivity.RESULT_COUPON_REDEEMED, shadowOf(scanner).getResultCode());
        assertEquals(1, DealJobs.couponsUsed("d1"));
    }

    @Test
    public void withoutAnExpectedCodeOnlyShortPlainCodesPass() throws Exception {
        // No store was found near enough to know its code.
        DealJobs.signedIn("qr2@example.com");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = QrScannerActivity_.intent(RuntimeEnvironment.getApplication())
                .deal(DealJobs.deal("d1", COVENT_GARDEN)).get();
        QrScannerActivity_ scanner = Robolectric.buildActivity(QrScannerActivity_.class, intent).setup().get();
        QrScannerFragment fragment = (QrScannerFragment) scanner.getSupportFragmentManager()
                .findFragmentById(R.id.qr_fragment_container);
        TextView header = fragment.getView().findViewById(R.id.zxing_header_tv);
        View redeeming = fragment.getView().findViewById(R.id.progress_bar);
        // The hyphens make this code not plain, so it is refused with the error header.
        cameraReads(fragment.barcodeView.getBarcodeView(), "FM-CG-0001");
        assertEquals(scanner.getString(R.string.qr_error_header), header.getText().toString());
        // 16 characters are too many, 15 pass.
        cameraReads(fragment.barcodeView.getBarcodeView(), "FMCG0001FMCG0001");
        // The progress bar shows whether a code was accepted: it stays hidden for the 16-character
        // code and appears for the 15-character one.
        assertFalse(redeeming.isShown());
        cameraReads(fragment.barcodeView.getBarcodeView(), "FMCG0001FMCG000");
        assertTrue(redeeming.isShown());
    }

    /** What the camera's decoder hands the view when it has read this text. */
    static void cameraReads(BarcodeView view, String text) throws Exception {
        // The handler field is read by reflection. The message posted to it carries the same id
        // and result type that a successful decode sends.
        Field handler = BarcodeView.class.getDeclaredField("resultHandler");
        handler.setAccessible(true);
        // The raw bytes, the result points and the source are left null; only the text and the QR
        // format are set.
        BarcodeResult result = new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
        ((Handler) handler.get(view)).obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded, result)
                .sendToTarget();
        // The handler's message is delivered on the main looper, so a short settle lets the view
        // handle it before the caller checks the screen.
        Jobs.settle(50);
    }
}
