// Stand-in for antistatic.spinnerwheel.AbstractWheel from android-spinnerwheel. This is a stand-in:
// the real library is not served by any registry here.
package antistatic.spinnerwheel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

/**
 * A picker that the user drags or flings item by item; it always comes to rest on one item. The
 * position is kept in items here; subclasses map it to pixels and touches.
 */
public abstract class AbstractWheel extends View {

    AbstractWheelTextAdapter adapter;
    private int currentItem;
    /** currentItem at rest; fractional while the wheel moves. */
    float position;
    boolean scrolling;
    private ValueAnimator settling;
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        this.adapter = adapter;
        invalidateItemsLayout(true);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Shows the item at once; an index outside the adapter is ignored. */
    public void setCurrentItem(int index) {
        if (index < 0 || index >= itemsCount()) {
            return;
        }
        stopSettling();
        currentItem = index;
        position = index;
        invalidate();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    /** Re-reads the adapter, e.g. after its item count changed. */
    public void invalidateItemsLayout(boolean clearCaches) {
        onItemsChanged(clearCaches);
        requestLayout();
        invalidate();
    }

    /** Drops what was measured or kept from the old items. */
    abstract void onItemsChanged(boolean clearCaches);

    int itemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    /** Moves with the user's finger; the first move starts the scrolling. */
    void dragBy(float items) {
        if (!scrolling) {
            stopSettling();
            scrolling = true;
            for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                listener.onScrollingStarted(this);
            }
        }
        position = Math.max(-0.4f, Math.min(itemsCount() - 0.6f, position + items));
        currentItem = nearestItem(position);
        invalidate();
    }

    /**
     * The finger has left at a speed (in items per second): the wheel coasts on and settles on
     * an item, then tells the listeners.
     */
    void release(float itemsPerSecond) {
        if (!scrolling) {
            return;
        }
        final int target = nearestItem(position + itemsPerSecond * 0.3f);
        float distance = Math.abs(target - position);
        settling = ValueAnimator.ofFloat(position, target);
        settling.setDuration((long) Math.min(800, 150 + 60 * distance));
        settling.setInterpolator(new DecelerateInterpolator());
        settling.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                position = (Float) animation.getAnimatedValue();
                currentItem = nearestItem(position);
                invalidate();
            }
        });
        settling.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                settling = null;
                position = target;
                currentItem = target;
                invalidate();
                finishScrolling();
            }
        });
        settling.start();
    }

    private void stopSettling() {
        if (settling != null) {
            ValueAnimator animator = settling;
            settling = null;
            animator.removeAllListeners();
            animator.cancel();
            finishScrolling();
        }
    }

    private void finishScrolling() {
        scrolling = false;
        for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
            listener.onScrollingFinished(this);
        }
    }

    private int nearestItem(float at) {
        return Math.max(0, Math.min(itemsCount() - 1, Math.round(at)));
    }
}
