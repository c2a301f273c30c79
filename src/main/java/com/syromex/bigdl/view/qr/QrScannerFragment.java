/*
 * Scans barcodes continuously through CustomDecoratedBarcodeView, checks each newly seen text and
 * reports the outcome to the host activity, which must implement OnQrScannedListener. The camera
 * preview follows the fragment's resume and pause, and the host activity is closed if camera
 * permission is missing at resume. After a valid scan, decoding stops and a progress bar stays
 * visible while the host redeems the coupon.
 */
package com.syromex.bigdl.view.qr;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.google.zxing.ResultPoint;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.utils.permissions.EasyPermissions;
import com.syromex.bigdl.core.view.BaseFragment;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.util.List;
import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

import timber.log.Timber;

@EFragment(R.layout.fragment_qr_scanner)
public class QrScannerFragment extends BaseFragment {

    @SystemService
    protected Vibrator vibrator;

    @FragmentArg
    protected String expectedQr;

    @ViewById(R.id.barcode_view)
    protected CustomDecoratedBarcodeView barcodeView;

    @ViewById(R.id.progress_bar)
    protected ProgressBar progressBar;

    private OnQrScannedListener listener;
    /**
     * Last decoded text, so repeated frames of the same code are handled only once.
     */
    private String lastText;

    /**
     * Finds any character that is not an ASCII letter or digit.
     */
    private Pattern specialCharPattern = Pattern.compile("[^a-zA-Z0-9]");

    interface OnQrScannedListener {
        void validQrCodeScanned(String text);

        void badQrCodeScanned();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host does not implement the listener, the cast fails and is rethrown with a
            // clearer message.
            listener = (OnQrScannedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnQrScannedListener");
        }
    }

    @AfterViews
    protected void afterViews() {
        // Registers the callback once after the views are bound. Frames only flow once onResume
        // resumes the camera.
        barcodeView.decodeContinuous(scannerCallback);
        // The flashlight control is shown only if the device reports a camera flash.
        barcodeView.setTorchStatusVisibility(deviceHasFlashlight());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without the CAMERA permission the host activity is finished instead of starting the
        // preview.
        if (!EasyPermissions.hasPermissions(getContext(), Manifest.permission.CAMERA)) {
            getActivity().finish();
        } else {
            barcodeView.resume();
        }
    }

    @Override
    public void onPause() {
        barcodeView.pause();
        super.onPause();
    }

    private BarcodeCallback scannerCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            Timber.i("barcodeResult(%s)", result);
            String text = result.getText();
            // Null text and text equal to the previous result are skipped. Each new text vibrates
            // for 150 ms before it is checked.
            if (text != null && !text.equals(lastText)) {
                vibrator.vibrate(150);
                if (isScannedTextCorrect(text)) {
                    listener.validQrCodeScanned(text);
                    barcodeView.stopDecoding();
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    listener.badQrCodeScanned();
                    barcodeView.setScanningError();
                }
            }
            // Updated even for skipped results. A null result therefore resets it, and the same
            // code scanned again afterwards is handled again.
            lastText = result.getText();
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    private boolean deviceHasFlashlight() {
        return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    private boolean isScannedTextCorrect(@NonNull String scannedText) {
        // With no expected QR, any text shorter than 16 characters made only of ASCII letters and
        // digits passes: "AB12" passes, "AB-12" fails, and so does any 16-character text; an empty
        // string also passes. Otherwise the text must equal expectedQr exactly.
        return TextUtils.isEmpty(expectedQr)
                ? scannedText.length() < 16 && !specialCharPattern.matcher(scannedText).find()
                : expectedQr.equals(scannedText);
    }
}
