/*
 * Rating bar that recolours its star layers as soon as it is built, so empty, partially filled and
 * full stars use app colours instead of the theme's. Each of the three constructors runs init
 * after the superclass has created the progress drawable.
 */
package com.syromex.bigdl.view.settings.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.RatingBar;

import com.syromex.bigdl.R;

public class TintedRatingBar extends RatingBar {

    public TintedRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public TintedRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TintedRatingBar(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // The cast requires a layer-list progress drawable with at least three layers, in
        // RatingBar's order of background, secondary progress and progress; SRC_ATOP tints only
        // the opaque star pixels of each.
        LayerDrawable stars = (LayerDrawable) getProgressDrawable();
        stars.getDrawable(0).setColorFilter(ContextCompat.getColor(context, R.color.feedback_rate_gray), PorterDuff.Mode.SRC_ATOP); // Empty star
        stars.getDrawable(1).setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_ATOP); // Partial star
        stars.getDrawable(2).setColorFilter(ContextCompat.getColor(context, R.color.feedback_rate_yellow), PorterDuff.Mode.SRC_ATOP); // Full star
    }

}
