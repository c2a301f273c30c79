/*
 * Draws a horizontal row of dots, one per item, with the selected dot in its own colour and
 * diameter; the sizes are dp defaults scaled by screen density. The selection state (selectedItem,
 * previousItem, progress) is shared by setSelectedItem, cancelAnimation and onDraw. A
 * ValueAnimator moves progress from 0 to 1 and invalidates on each frame, and onDraw blends the
 * colour and size of the incoming and outgoing dots by that progress. Every dot gets a cell as
 * wide as the larger diameter, so the row's width does not change with the selection. Changing the
 * count, detaching, or a new selection cancels any running fade.
 */
package com.syromex.bigdl.view.indicator;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page, with the current page's dot drawn in the selected colour and
 * size. Used under the rich reward image carousel. Changing the selection with animate set fades
 * the old dot out and the new one in.
 */
public class DotIndicator extends View {

    /**
     * The constructor converts these to pixels with the display density; for example, 8 dp at
     * density 2.0 becomes 16 px.
     */
    private static final int DEFAULT_SELECTED_DIAMETER_DP = 8;
    private static final int DEFAULT_UNSELECTED_DIAMETER_DP = 6;
    private static final int DEFAULT_SPACING_DP = 8;
    private static final long ANIMATION_DURATION_MS = 200;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArgbEvaluator argbEvaluator = new ArgbEvaluator();

    private int numberOfItems;
    private int selectedItem;
    /**
     * Item losing the selection while an animation runs; -1 when none.
     */
    private int previousItem = -1;
    /**
     * 0..1 progress of the selection change; 1 when no animation runs.
     */
    private float progress = 1f;
    private ValueAnimator animator;

    private int selectedDotColor = Color.WHITE;
    private int unselectedDotColor = Color.GRAY;
    private int selectedDotDiameter;
    private int unselectedDotDiameter;
    private final int spacing;

    public DotIndicator(Context context) {
        this(context, null);
    }

    public DotIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        selectedDotDiameter = Math.round(DEFAULT_SELECTED_DIAMETER_DP * density);
        unselectedDotDiameter = Math.round(DEFAULT_UNSELECTED_DIAMETER_DP * density);
        spacing = Math.round(DEFAULT_SPACING_DP * density);
    }

    public void setSelectedDotColor(int color) {
        selectedDotColor = color;
        invalidate();
    }

    public void setUnselectedDotColor(int color) {
        unselectedDotColor = color;
        invalidate();
    }

    /**
     * Sets how many dots to draw. A selection past the new end moves to the last dot.
     */
    public void setNumberOfItems(int numberOfItems) {
        // A negative count becomes 0. With 5 dots and dot 4 selected, shrinking to 3 moves the
        // selection to 2; shrinking to 0 leaves it at 0.
        this.numberOfItems = Math.max(0, numberOfItems);
        if (selectedItem >= this.numberOfItems) {
            selectedItem = Math.max(0, this.numberOfItems - 1);
        }
        // Any fade in progress is dropped. requestLayout is needed because the measured width
        // depends on the count.
        cancelAnimation();
        requestLayout();
        invalidate();
    }

    public int getSelectedDotDiameter() {
        return selectedDotDiameter;
    }

    public void setUnselectedDotDiameterPx(int diameter) {
        unselectedDotDiameter = diameter;
        // The larger of the two diameters sets the cell width and the view height, so a new size
        // needs a fresh measure.
        requestLayout();
        invalidate();
    }

    /**
     * Selects the dot at position; positions outside the dots are ignored.
     */
    public void setSelectedItem(int position, boolean animate) {
        // Reselecting the current dot returns early, so no animation restarts.
        if (position < 0 || position >= numberOfItems || position == selectedItem) {
            return;
        }
        // A running fade ends at once before the next one starts, so at most two dots are ever
        // blended.
        cancelAnimation();
        previousItem = selectedItem;
        selectedItem = position;
        if (!animate) {
            // cancelAnimation has already set progress to 1, so the new dot draws fully selected
            // at once.
            previousItem = -1;
            invalidate();
            return;
        }
        // At progress 0 the new dot still looks unselected and the old one fully selected; the
        // listener raises progress on each frame.
        progress = 0f;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIMATION_DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                if (progress >= 1f) {
                    // At the final value the old dot is forgotten, which matches the idle state.
                    previousItem = -1;
                }
                invalidate();
            }
        });
        animator.start();
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        progress = 1f;
        previousItem = -1;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animator so it no longer invalidates a view that is off screen.
        cancelAnimation();
        super.onDetachedFromWindow();
    }

    private int maxDiameter() {
        return Math.max(selectedDotDiameter, unselectedDotDiameter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, 3 dots with a 16 px larger diameter and 16 px spacing give 3*16 + 2*16 = 80
        // px before padding; resolveSize then fits this to the parent's spec.
        int contentWidth = numberOfItems == 0 ? 0 : numberOfItems * maxDiameter() + (numberOfItems - 1) * spacing;
        int width = resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(maxDiameter() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (numberOfItems == 0) {
            return;
        }
        int cell = maxDiameter();
        int contentWidth = numberOfItems * cell + (numberOfItems - 1) * spacing;
        // The row is centred in whatever width the parent gave.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - contentWidth) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        for (int i = 0; i < numberOfItems; i++) {
            // The fraction is 1 for a fully selected look and 0 for an unselected one. The
            // incoming dot follows progress and the outgoing one its complement, so at 0.5 both
            // sit halfway.
            float fraction;
            if (i == selectedItem) {
                fraction = progress;
            } else if (i == previousItem) {
                fraction = 1f - progress;
            } else {
                fraction = 0f;
            }
            paint.setColor((Integer) argbEvaluator.evaluate(fraction, unselectedDotColor, selectedDotColor));
            // With diameters of 16 px and 12 px, a fraction of 0.5 gives 12 + 4*0.5 = 14 px.
            float diameter = unselectedDotDiameter + (selectedDotDiameter - unselectedDotDiameter) * fraction;
            // Each dot is centred in its cell, so centres stay cell + spacing apart whatever each
            // dot's current size.
            float cx = left + i * (cell + spacing) + cell / 2f;
            canvas.drawCircle(cx, cy, diameter / 2f, paint);
        }
    }
}
