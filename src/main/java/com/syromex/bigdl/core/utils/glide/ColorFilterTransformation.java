package com.syromex.bigdl.core.utils.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Redraws a loaded image through a ColorFilter. Subclasses supply the filter and the cache key
 * (getId), since only they know which filter the key has to describe.
 */
public abstract class ColorFilterTransformation extends BitmapTransformation {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public ColorFilterTransformation(Context context, ColorFilter colorFilter) {
        super(context);
        paint.setColorFilter(colorFilter);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // The size is kept; Glide's other transformations take care of fitting it to the view.
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        Bitmap.Config config = toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap result = pool.get(width, height, config);
        if (result == null) {
            result = Bitmap.createBitmap(width, height, config);
        }
        // The shared Paint is only read while drawing, and Glide may run transformations on
        // several threads at once.
        new Canvas(result).drawBitmap(toTransform, 0, 0, paint);
        return result;
    }
}
