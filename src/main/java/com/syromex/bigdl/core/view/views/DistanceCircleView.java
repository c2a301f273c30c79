/*
 * Shows a distance label inside a thin 25 dp ring, or an online or in-app purchase label inside a
 * full ring. Callers pick the state through setDistance, setIsOnline or setIsRichReward. Each of
 * these updates the label, the colours, the alpha and the isOnline flag, then posts a redraw.
 * onDraw reads isOnline to choose between a complete ring and one with the band behind the label
 * cut out. setWhiteMode switches the ring and label to white with a matching pointer icon, but the
 * three state setters later reset both to their own colours.
 */
package com.syromex.bigdl.core.view.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.utils.map.MapUtils;

public class DistanceCircleView extends FrameLayout {

    /**
     * Set by setIsOnline and setIsRichReward and cleared by setDistance; it decides in onDraw
     * whether the ring is drawn whole, and in setWhiteMode whether the pointer icon is added.
     */
    boolean isOnline = false;
    boolean whiteMode = false;
    float ringRadius;
    TextView text;
    Paint ringPaint;
    int defaultTextColor;
    int richRewardTextColor;

    static final int MAP_POINTER = R.drawable.pointer_dark;
    static final int MAP_POINTER_LIGHT = R.drawable.pointer_white;

    public DistanceCircleView(Context context) {
        super(context);
        init(context);
    }

    public DistanceCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DistanceCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    public DistanceCircleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // FrameLayout skips onDraw by default, so without this the ring would never be painted.
        setWillNotDraw(false);

        defaultTextColor = ContextCompat.getColor(context, R.color.distance_text_color);
        richRewardTextColor = ContextCompat.getColor(context, R.color.list_type_rich_reward);

        // The circle radius = 25 dp
        ringRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, metrics);

        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(defaultTextColor);
        ringPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics));
        ringPaint.setStyle(Paint.Style.STROKE);

        text = new TextView(context);
        text.setGravity(Gravity.CENTER);

        // 2 dp rounded to whole pixels, e.g. density 1.5 gives 3 + 0.5 = 3.5, which is cast to 3
        // px; the same value is used for the padding and for the gap between the pointer icon and
        // the text.
        int paddings = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics) + 0.5f);
        text.setPadding(paddings, paddings, paddings, paddings);
        text.setCompoundDrawablePadding(paddings);
        text.setTextColor(defaultTextColor);
        text.setTypeface(text.getTypeface(), Typeface.NORMAL);
        text.setTextSize(12);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                .WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;

        addView(text, lp);

        // In the layout editor a sample distance of 1.23 is shown, so the preview has a visible
        // label at full alpha.
        if (isInEditMode()) {
            setDistance(1.23);
        }
    }

    public void setWhiteMode(boolean whiteMode) {
        this.whiteMode = whiteMode;
        int textColor = getResources().getColor(whiteMode ? R.color.text_white : R.color.distance_text_color);
        ringPaint.setColor(textColor);
        text.setTextColor(textColor);
        // Online and rich-reward labels carry no icon, so the pointer is only restored in distance
        // mode.
        if (!isOnline) {
            text.setCompoundDrawablesWithIntrinsicBounds(whiteMode ? MAP_POINTER_LIGHT : MAP_POINTER, 0, 0, 0);
        }
        postInvalidate();
    }

    public void setIsOnline() {
        setAlpha(1f);
        isOnline = true;
        text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        text.setText(R.string.online);
        ringPaint.setColor(defaultTextColor);
        text.setTextColor(defaultTextColor);
        postInvalidate();
    }

    public void setIsRichReward() {
        setAlpha(1f);
        isOnline = true;
        text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        text.setText(R.string.buy_in_app);
        ringPaint.setColor(richRewardTextColor);
        text.setTextColor(richRewardTextColor);
        postInvalidate();
    }

    public void setDistance(double distance) {
        isOnline = false;
        // Distances below 0.009 hide the whole view with alpha 0, and larger values fade with
        // range, e.g. 1.5 gives 1, 5 gives 0.6, 50 gives 0.3 and 150 gives 0.1.
        if (distance >= 0.009) {
            text.setCompoundDrawablesWithIntrinsicBounds(whiteMode ? MAP_POINTER_LIGHT : MAP_POINTER, 0, 0, 0);
            if (distance < 2) {
                setAlpha(1f);
            } else if (distance < 10) {
                setAlpha(0.6f);
            } else if (distance < 100) {
                setAlpha(0.3f);
            } else {
                setAlpha(0.1f);
            }
            text.setText(MapUtils.formatDistance(distance));
        } else {
            setAlpha(0f);
        }
        // Undoes a rich-reward colour, and also replaces a white-mode colour set earlier with the
        // default one.
        ringPaint.setColor(defaultTextColor);
        text.setTextColor(defaultTextColor);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getMeasuredWidth();
        float height = getMeasuredHeight();

        if (isOnline) {
            canvas.drawCircle(width / 2, height / 2, ringRadius, ringPaint);
        } else {
            // Draws the ring twice, clipped once to the area above the label and once to the area
            // below it, so the ring is not painted across the label's vertical band; the circle is
            // centred with a fixed radius, whatever the view's size.
            canvas.save();
            canvas.clipRect(0, 0, width, text.getTop());
            canvas.drawCircle(width / 2, height / 2, ringRadius, ringPaint);
            canvas.restore();

            canvas.save();
            canvas.clipRect(0, text.getBottom(), width, height);
            canvas.drawCircle(width / 2, height / 2, ringRadius, ringPaint);
            canvas.restore();
        }
    }
}
