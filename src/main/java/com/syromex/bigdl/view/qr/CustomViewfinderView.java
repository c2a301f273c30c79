package com.syromex.bigdl.view.qr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.ViewfinderView;

import java.util.List;

/**
 * Viewfinder of the project's scanner layout. Instead of the library's red laser line it draws
 * white corner marks around the scanning frame, with the same dimmed mask outside the frame and
 * the same dots for possible result points. The camera preview and the result points are wired
 * by CustomDecoratedBarcodeView through the inherited setCameraPreview and addPossibleResultPoint.
 */
public class CustomViewfinderView extends ViewfinderView {

    private static final int CORNER_COLOR = Color.WHITE;
    private static final int CORNER_LENGTH_DP = 24;
    private static final int CORNER_WIDTH_DP = 4;
    private static final float POINT_RADIUS = 6.0f;

    private final int cornerLength;
    private final int cornerWidth;

    public CustomViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        cornerLength = Math.round(CORNER_LENGTH_DP * density);
        cornerWidth = Math.round(CORNER_WIDTH_DP * density);
    }

    @Override
    public void onDraw(Canvas canvas) {
        refreshSizes();
        if (framingRect == null || previewFramingRect == null) {
            return;
        }
        final Rect frame = framingRect;
        final Rect previewFrame = previewFramingRect;
        final int width = canvas.getWidth();
        final int height = canvas.getHeight();

        // Dim everything outside the frame.
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        if (resultBitmap != null) {
            // A frozen frame after a decode: show it dimmed inside the frame.
            paint.setAlpha(CURRENT_POINT_OPACITY);
            canvas.drawBitmap(resultBitmap, null, frame, paint);
            return;
        }

        drawCorners(canvas, frame);

        // Possible result points come in preview coordinates and are scaled into the frame.
        final float scaleX = frame.width() / (float) previewFrame.width();
        final float scaleY = frame.height() / (float) previewFrame.height();
        final int frameLeft = frame.left;
        final int frameTop = frame.top;

        if (!lastPossibleResultPoints.isEmpty()) {
            // setColor resets the alpha, so the alpha is applied after it.
            paint.setColor(resultPointColor);
            paint.setAlpha(CURRENT_POINT_OPACITY / 2);
            float radius = POINT_RADIUS / 2.0f;
            for (ResultPoint point : lastPossibleResultPoints) {
                canvas.drawCircle(frameLeft + (int) (point.getX() * scaleX),
                        frameTop + (int) (point.getY() * scaleY), radius, paint);
            }
            lastPossibleResultPoints.clear();
        }

        if (!possibleResultPoints.isEmpty()) {
            paint.setColor(resultPointColor);
            paint.setAlpha(CURRENT_POINT_OPACITY);
            for (ResultPoint point : possibleResultPoints) {
                canvas.drawCircle(frameLeft + (int) (point.getX() * scaleX),
                        frameTop + (int) (point.getY() * scaleY), POINT_RADIUS, paint);
            }
            // Points fade: this round's points are drawn smaller next time, then dropped.
            List<ResultPoint> temp = possibleResultPoints;
            possibleResultPoints = lastPossibleResultPoints;
            lastPossibleResultPoints = temp;
            possibleResultPoints.clear();
        }

        // Redraw only the frame area (plus the point radius) to animate the points cheaply.
        postInvalidateDelayed(ANIMATION_DELAY,
                frame.left - (int) POINT_RADIUS,
                frame.top - (int) POINT_RADIUS,
                frame.right + (int) POINT_RADIUS,
                frame.bottom + (int) POINT_RADIUS);
    }

    private void drawCorners(Canvas canvas, Rect frame) {
        paint.setColor(CORNER_COLOR);
        int l = frame.left;
        int t = frame.top;
        int r = frame.right;
        int b = frame.bottom;
        // Top left
        canvas.drawRect(l - cornerWidth, t - cornerWidth, l + cornerLength, t, paint);
        canvas.drawRect(l - cornerWidth, t, l, t + cornerLength, paint);
        // Top right
        canvas.drawRect(r - cornerLength, t - cornerWidth, r + cornerWidth, t, paint);
        canvas.drawRect(r, t, r + cornerWidth, t + cornerLength, paint);
        // Bottom left
        canvas.drawRect(l - cornerWidth, b, l + cornerLength, b + cornerWidth, paint);
        canvas.drawRect(l - cornerWidth, b - cornerLength, l, b, paint);
        // Bottom right
        canvas.drawRect(r - cornerLength, b, r + cornerWidth, b + cornerWidth, paint);
        canvas.drawRect(r, b - cornerLength, r + cornerWidth, b, paint);
    }
}
