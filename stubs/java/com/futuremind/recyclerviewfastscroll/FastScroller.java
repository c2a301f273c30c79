// Stand-in for com.futuremind.recyclerviewfastscroll.FastScroller from recycler-fast-scroll
// (com.futuremind.recyclerfastscroll:fastscroll). This is a stand-in: the real library is not
// served by any registry here.
package com.futuremind.recyclerviewfastscroll;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A handle beside a RecyclerView that follows its scrolling and, when dragged, scrolls it to the
 * same fraction of the list. While dragging, a bubble shows the section title of the target row
 * if the adapter is a {@link SectionTitleProvider}. The handle hides while the list fits.
 */
public class FastScroller extends LinearLayout {

    private final TextView bubble;
    private final View handle;
    private RecyclerView recyclerView;
    private boolean dragging;

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setClipChildren(false);
        float density = getResources().getDisplayMetrics().density;

        GradientDrawable bubbleShape = new GradientDrawable();
        bubbleShape.setShape(GradientDrawable.OVAL);
        bubbleShape.setColor(0xff757575);
        bubble = new TextView(context);
        bubble.setBackground(bubbleShape);
        bubble.setGravity(Gravity.CENTER);
        bubble.setTextColor(Color.WHITE);
        bubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        bubble.setVisibility(INVISIBLE);
        addView(bubble, new LayoutParams((int) (48 * density), (int) (48 * density)));

        GradientDrawable handleShape = new GradientDrawable();
        handleShape.setCornerRadius(3 * density);
        handleShape.setColor(0xff9e9e9e);
        handle = new View(context);
        handle.setBackground(handleShape);
        LayoutParams handleParams = new LayoutParams((int) (6 * density), (int) (40 * density));
        handleParams.leftMargin = (int) (4 * density);
        handleParams.rightMargin = (int) (4 * density);
        addView(handle, handleParams);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                followList();
            }
        });
        followList();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        followList();
    }

    /** Only touches on the handle's column start a drag. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (recyclerView == null || handle.getVisibility() != VISIBLE || event.getX() < handle.getX()) {
                    return false;
                }
                dragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                dragTo(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    dragTo(event.getY());
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                bubble.setVisibility(INVISIBLE);
                return true;
            default:
                return dragging;
        }
    }

    private void dragTo(float y) {
        int track = getHeight() - handle.getHeight();
        float fraction = track <= 0 ? 0f : Math.max(0f, Math.min(1f, (y - handle.getHeight() / 2f) / track));
        place(fraction);
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        int count = adapter == null ? 0 : adapter.getItemCount();
        if (count == 0) {
            return;
        }
        int target = Math.min(count - 1, (int) (fraction * count));
        recyclerView.scrollToPosition(target);
        if (adapter instanceof SectionTitleProvider) {
            bubble.setText(((SectionTitleProvider) adapter).getSectionTitle(target));
            bubble.setVisibility(VISIBLE);
        }
    }

    /** Puts the handle where the list is scrolled to, unless the user is dragging it. */
    private void followList() {
        if (recyclerView == null || dragging) {
            return;
        }
        int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        handle.setVisibility(range > 0 ? VISIBLE : INVISIBLE);
        place(range > 0 ? recyclerView.computeVerticalScrollOffset() / (float) range : 0f);
    }

    /** The bubble's bottom sits at the handle's middle. */
    private void place(float fraction) {
        float y = fraction * (getHeight() - handle.getHeight());
        handle.setY(y);
        bubble.setY(Math.max(0f, y + handle.getHeight() / 2f - bubble.getHeight()));
    }
}
