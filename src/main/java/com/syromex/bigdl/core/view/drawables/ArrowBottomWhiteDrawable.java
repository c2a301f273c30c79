/*
 * Paints a white down-pointing arrow shape: a rectangle filling the canvas except a bottom band 20
 * dp high, plus a 20 dp square rotated 45 degrees so one corner points down into that band. The
 * shared Paint carries the alpha and colour filter set from outside.
 */
package com.syromex.bigdl.core.view.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.syromex.bigdl.core.utils.Tools;

public class ArrowBottomWhiteDrawable extends Drawable {

    private final Context context;
    private final Matrix matrix = new Matrix();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ArrowBottomWhiteDrawable(Context context) {
        paint.setColor(Color.WHITE);
        this.context = context;
    }

    @Override
    public void draw(Canvas canvas) {

        // Converted on every draw, so the head size follows the context's density.
        int headHeight = Tools.convertDpToPixel(20.0f, context);

        canvas.drawRect(0,0, canvas.getWidth(), canvas.getHeight() - headHeight, paint);

        matrix.reset();
        // The pivot is the square's lower-left corner; rotating about it turns the square into a
        // diamond whose lowest point is about 0.71 × headHeight below the rectangle (about 14 dp
        // for 20 dp).
        matrix.postRotate(45.0f, canvas.getWidth() / 2.0f - headHeight / 2.0f, canvas.getHeight() - headHeight);
        // Saved and restored around the rotation so the matrix does not stay on the canvas for
        // drawing that follows.
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.concat(matrix);
        canvas.drawRect(canvas.getWidth() / 2.0f - headHeight / 2.0f,
                canvas.getHeight() - headHeight* 2 ,
                canvas.getWidth() / 2.0f + headHeight / 2.0f,
                canvas.getHeight() - headHeight, paint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return 0;
    }
}
