/*
 * Variant of RoundedButton that inflates the oval_button layout and fills the button and
 * background with ovals instead of rounded rectangles.
 */
package com.syromex.bigdl.core.view.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;

import com.syromex.bigdl.R;

public class OvalButton extends RoundedButton {

    public OvalButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The radius argument is ignored, because the oval stretches to the view's bounds; 100x100 is
     * only the intrinsic size.
     */
    @Override
    protected Drawable createRoundShape(float radius, Context context, int color) {
        ShapeDrawable shapeBg = new ShapeDrawable(new OvalShape());
        shapeBg.setIntrinsicHeight(100);
        shapeBg.setIntrinsicWidth(100);
        shapeBg.getPaint().setColor(color);
        return shapeBg;
    }

    @Override
    public int getLayout() {
        return R.layout.oval_button;
    }
}
