/*
 * Turns loaded images gray by handing one shared zero-saturation color filter to the
 * ColorFilterTransformation base; the id is a constant because no instance differs.
 */
package com.syromex.bigdl.core.utils.glide;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Grayscales an image on load.
 */
public class GrayscaleTransformation extends ColorFilterTransformation {
    //Reusable ColorMatrixColorFilter instance for grayscale
    private static final ColorMatrixColorFilter grayscale;

    //Create grayscale filter
    static {
        ColorMatrix colorMatrix = new ColorMatrix();
        // Saturation 0 maps each pixel's RGB to a weighted gray; 1 would leave colors unchanged.
        colorMatrix.setSaturation(0);

        // Built once in the static block and shared by every instance.
        grayscale = new ColorMatrixColorFilter(colorMatrix);
    }

    /**
     * Constructor.
     */
    public GrayscaleTransformation(Context context) {
        super(context, grayscale);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId() {
        return "GrayscaleTransformation()";
    }
}
