package com.syromex.bigdl.core.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.ColorInt;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Horizontal line between the rows of a vertical RecyclerView, none after the last row. The
 * space is reserved under each row and the line follows the row's translation, so it moves with
 * item animations.
 */
public class LineDivider extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int height;
    private final int colorAlpha;

    /**
     * @param color  line colour
     * @param height line thickness in pixels; zero or less means a 1dp hairline
     */
    public LineDivider(@ColorInt int color, int height) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        this.height = height;
        this.colorAlpha = Color.alpha(color);
    }

    private int getHeight(RecyclerView parent) {
        if (height > 0) {
            return height;
        }
        return Math.max(1, Math.round(parent.getResources().getDisplayMetrics().density));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
            outRect.set(0, 0, 0, getHeight(parent));
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int lineHeight = getHeight(parent);
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int lastPosition = state.getItemCount() - 1;

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position >= lastPosition) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            // Fades with the row, e.g. during FadeInUpAnimator.
            paint.setAlpha(Math.round(child.getAlpha() * colorAlpha));
            c.drawRect(left, top, right, top + lineHeight, paint);
        }
    }
}
