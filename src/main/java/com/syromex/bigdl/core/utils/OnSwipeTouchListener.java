package com.syromex.bigdl.core.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports the raw finger track (down, move, up) and vertical flings. Flings
 * are classified by the direction the finger travelled, and the distance and velocity are passed
 * as measured, so the receiver applies its own thresholds. On the final up event onTouchUp runs
 * before the swipe callback, so a fling can override what onTouchUp set.
 */
public abstract class OnSwipeTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;
    private boolean tracking;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    onTouchMove(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (tracking) {
                    onTouchUp(event.getX(), event.getY());
                }
                break;
        }
        // ACTION_DOWN reaches onTouchDown through the detector's onDown.
        boolean handled = gestureDetector.onTouchEvent(event);
        boolean wasTracking = tracking;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            tracking = false;
        }
        return handled || wasTracking;
    }

    /**
     * The finger went down. Returning true claims the gesture, so the moves, the up and any
     * fling are reported; false lets the touch pass on.
     */
    protected boolean onTouchDown(float x, float y) {
        return true;
    }

    protected void onTouchMove(float x, float y) {
    }

    protected void onTouchUp(float x, float y) {
    }

    /**
     * Fling that ended above where it started; distanceY is negative (end minus start).
     */
    protected void onSwipeTop(float distanceY, float velocityY) {
    }

    /**
     * Fling that ended below where it started; distanceY is positive (end minus start).
     */
    protected void onSwipeBottom(float distanceY, float velocityY) {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            tracking = onTouchDown(e.getX(), e.getY());
            return tracking;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // e1 can be null when the detector missed the down event.
            if (e1 == null || e2 == null) {
                return false;
            }
            float distanceX = e2.getX() - e1.getX();
            float distanceY = e2.getY() - e1.getY();
            // Mostly sideways flings are not vertical swipes.
            if (Math.abs(distanceY) <= Math.abs(distanceX)) {
                return false;
            }
            if (distanceY > 0) {
                onSwipeBottom(distanceY, velocityY);
            } else {
                onSwipeTop(distanceY, velocityY);
            }
            return true;
        }
    }
}
