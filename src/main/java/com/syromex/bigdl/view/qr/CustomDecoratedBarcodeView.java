/*
 * Wraps a zxing BarcodeView with a viewfinder overlay, a tappable flashlight toggle and header and
 * body text that can switch to an error message. initialize inflates the layout named by the first
 * zxing_view attribute, or a default layout, and then finds the child views by id; every other
 * method relies on those lookups having found views. Decode requests go through WrappedCallback,
 * which passes possible result points to the viewfinder before the caller's callback sees them.
 * The flashlightOn flag stays in step with the torch and its label only because both are changed
 * together in setTorchOn and setTorchOff.
 */
package com.syromex.bigdl.view.qr;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.R;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;

import java.util.List;

public class CustomDecoratedBarcodeView extends FrameLayout {

    private BarcodeView barcodeView;
    private CustomViewfinderView viewFinder;
    private View flashlightStatusContainer;
    private TextView flashlightStatusTv;
    private TextView headerTv;
    private TextView bodyTv;

    /**
     * Starts false, so the first tap on the flashlight container turns the torch on.
     */
    private boolean flashlightOn = false;

    public CustomDecoratedBarcodeView(@NonNull Context context) {
        super(context);
        initialize(null);
    }

    public CustomDecoratedBarcodeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public CustomDecoratedBarcodeView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(attrs);
    }

    private void initialize(AttributeSet attrs) {
        // Index 0 of the zxing_view styleable may name a custom scanner layout; if it is unset,
        // the app's zxing_scanner layout is used. The TypedArray is recycled as soon as the id has
        // been read.
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.zxing_view);
        int scannerLayout = attributes.getResourceId(0, com.syromex.bigdl.R.layout.zxing_scanner);
        attributes.recycle();

        // Attaches the inflated children to this FrameLayout, so the findViewById calls below
        // search them.
        inflate(getContext(), scannerLayout, this);

        barcodeView = findViewById(com.syromex.bigdl.R.id.zxing_barcode_surface);
        viewFinder = findViewById(com.syromex.bigdl.R.id.zxing_viewfinder_view);

        // Links the overlay to the preview surface it is drawn over.
        viewFinder.setCameraPreview(barcodeView);

        flashlightStatusTv = findViewById(com.syromex.bigdl.R.id.flashlight_status);
        flashlightStatusContainer = findViewById(com.syromex.bigdl.R.id.flashlight_status_container);
        // Tapping the flashlight container flips the torch based on flashlightOn, not on the
        // camera's real state.
        flashlightStatusContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flashlightOn)
                    setTorchOff();
                else
                    setTorchOn();
            }
        });

        headerTv = findViewById(com.syromex.bigdl.R.id.zxing_header_tv);
        bodyTv = findViewById(com.syromex.bigdl.R.id.zxing_body_tv);
    }

    public void pause() {
        barcodeView.pause();
    }

    public void resume() {
        barcodeView.resume();
    }

    public void stopDecoding() {
        barcodeView.stopDecoding();
    }

    /**
     * Looks the view up by id again instead of returning the field; after initialize, both give
     * the same view.
     */
    public BarcodeView getBarcodeView() {
        return findViewById(com.syromex.bigdl.R.id.zxing_barcode_surface);
    }

    public CustomViewfinderView getViewFinder() {
        return viewFinder;
    }

    public void decodeSingle(final BarcodeCallback callback) {
        barcodeView.decodeSingle(new WrappedCallback(callback));
    }

    public void decodeContinuous(BarcodeCallback callback) {
        barcodeView.decodeContinuous(new WrappedCallback(callback));
    }

    /**
     * GONE removes the flashlight control from the layout entirely, rather than only hiding it.
     */
    public void setTorchStatusVisibility(boolean isVisible) {
        if (isVisible)
            flashlightStatusContainer.setVisibility(VISIBLE);
        else
            flashlightStatusContainer.setVisibility(GONE);
    }

    public void setTorchOn() {
        barcodeView.setTorch(true);
        flashlightOn = true;
        // The label names the action the next tap will take, so with the torch on it offers to
        // turn it off.
        flashlightStatusTv.setText(com.syromex.bigdl.R.string.qr_turn_off_flashlight);
    }

    public void setTorchOff() {
        barcodeView.setTorch(false);
        flashlightOn = false;
        flashlightStatusTv.setText(com.syromex.bigdl.R.string.qr_turn_on_flashlight);
    }

    /**
     * Swaps in the error header and body and fades both in from fully transparent over 100 ms.
     * Both views share one Animation, so they fade together.
     */
    public void setScanningError() {

        headerTv.setText(com.syromex.bigdl.R.string.qr_error_header);
        bodyTv.setText(com.syromex.bigdl.R.string.qr_error_body);

        Animation anim = new AlphaAnimation(0f, 1f);
        anim.setDuration(100);
        headerTv.startAnimation(anim);
        bodyTv.startAnimation(anim);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Focus and camera keys return true without calling super, which consumes them. All other
        // keys get the default handling.
        boolean ret = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_CAMERA:
                // Consume focus and camera key presses
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Sits between BarcodeView and the caller's callback, so possible result points reach the
     * viewfinder even if the caller ignores them.
     */
    private class WrappedCallback implements BarcodeCallback {

        private BarcodeCallback delegate;

        public WrappedCallback(BarcodeCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        public void barcodeResult(BarcodeResult result) {
            delegate.barcodeResult(result);
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
            // Each point is added to the viewfinder before the delegate receives the whole list.
            for (ResultPoint point : resultPoints) {
                viewFinder.addPossibleResultPoint(point);
            }
            delegate.possibleResultPoints(resultPoints);
        }
    }

}
