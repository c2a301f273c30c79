package com.syromex.bigdl.core.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.Nullable;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.syromex.bigdl.core.view.drawables.ReceiptBackgroundDrawable;

/**
 * Bitmap shapes used for round buttons and for the receipt photo slots.
 */
public final class BitmapHelper {

    /**
     * Glide transformation for receipt photos: centre-crops to the target size and rounds the
     * corners like the slot's frame (ReceiptBackgroundDrawable). It crops itself because Glide 3
     * keeps only the last transform(), so a centerCrop() before it is replaced.
     * A static field has no Context, so it is built on a no-op pool: output bitmaps are simply
     * allocated instead of taken from Glide's pool.
     */
    public static final BitmapTransformation RectRounded = new RectRoundedTransformation(
            new BitmapPoolAdapter(),
            ReceiptBackgroundDrawable.BORDER_CORNER_ROUND_DP * Resources.getSystem().getDisplayMetrics().density);

    private BitmapHelper() { }

    /**
     * Circle cut from the centre of the bitmap, as wide as its shorter side; the corners become
     * transparent. A null bitmap (decodeResource failed) stays null.
     */
    @Nullable
    public static Bitmap CutRoundImage(@Nullable Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        // The shader is shifted so the centre of the source lands in the centre of the circle.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);
        float radius = size / 2f;
        new Canvas(output).drawCircle(radius, radius, radius, paint);
        return output;
    }

    private static final class RectRoundedTransformation extends BitmapTransformation {
        private final float cornerRadius;

        RectRoundedTransformation(BitmapPool pool, float cornerRadius) {
            super(pool);
            this.cornerRadius = cornerRadius;
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            Bitmap.Config config = toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;
            Bitmap cropped = TransformationUtils.centerCrop(pool.get(outWidth, outHeight, config), toTransform, outWidth, outHeight);

            Bitmap result = pool.get(cropped.getWidth(), cropped.getHeight(), Bitmap.Config.ARGB_8888);
            if (result == null) {
                result = Bitmap.createBitmap(cropped.getWidth(), cropped.getHeight(), Bitmap.Config.ARGB_8888);
            }
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setShader(new BitmapShader(cropped, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            new Canvas(result).drawRoundRect(new RectF(0, 0, result.getWidth(), result.getHeight()),
                    cornerRadius, cornerRadius, paint);

            // The intermediate crop is ours to give back; the source belongs to Glide.
            if (cropped != toTransform && !pool.put(cropped)) {
                cropped.recycle();
            }
            return result;
        }

        @Override
        public String getId() {
            // The radius is part of the key, so a density change does not reuse old disk entries.
            return "BitmapHelper.RectRounded(" + cornerRadius + ")";
        }
    }
}
