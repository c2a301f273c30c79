// Stand-in for antistatic.spinnerwheel.WheelVerticalView from android-spinnerwheel. This is a
// stand-in: the real library is not served by any registry here.
package antistatic.spinnerwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel turning up and down: the current item sits in the middle between two lines, its
 * neighbours above and below. Five items tall unless the layout sets the height.
 */
public class WheelVerticalView extends AbstractWheel {

    /**
     * Fixed at five in this stub, which also has no setVisibleItems; the library's wheel lets the
     * visible count be set with setVisibleItems or the visibleItems layout attribute.
     */
    private static final int VISIBLE_ITEMS = 5;

    private final int touchSlop;
    private final Paint divider = new Paint();
    /** Item views reused from one draw to the next. */
    private final List<View> itemViews = new ArrayList<>();
    private int itemHeight;
    private int itemWidth;
    private VelocityTracker velocityTracker;
    private float lastY;
    private float downY;

    public WheelVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        divider.setColor(0x44000000);
        divider.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    @Override
    void onItemsChanged(boolean clearCaches) {
        itemHeight = 0;
        itemWidth = 0;
        if (clearCaches) {
            itemViews.clear();
        }
    }

    /** Measured once from the items: the tallest and the widest. */
    private void measureItems() {
        if (itemHeight > 0 || itemsCount() == 0) {
            return;
        }
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < itemsCount(); i++) {
            View item = itemView(0, i);
            item.measure(unspecified, unspecified);
            itemHeight = Math.max(itemHeight, item.getMeasuredHeight());
            itemWidth = Math.max(itemWidth, item.getMeasuredWidth());
        }
        itemHeight = Math.max(1, itemHeight);
    }

    private View itemView(int slot, int index) {
        View convert = slot < itemViews.size() ? itemViews.get(slot) : null;
        View view = adapter.getItem(index, convert, null);
        if (view.getLayoutParams() == null) {
            // A TextView re-laid out after setText reads its layout params.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (slot < itemViews.size()) {
            itemViews.set(slot, view);
        } else {
            itemViews.add(view);
        }
        return view;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureItems();
        int width = itemWidth + getPaddingLeft() + getPaddingRight();
        int height = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        measureItems();
        int count = itemsCount();
        if (count == 0) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        float center = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        int reach = getHeight() / (2 * itemHeight) + 1;
        int first = Math.max(0, (int) Math.floor(position) - reach);
        int last = Math.min(count - 1, (int) Math.ceil(position) + reach);
        for (int i = first, slot = 0; i <= last; i++, slot++) {
            View item = itemView(slot, i);
            item.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
            item.layout(0, 0, width, itemHeight);
            float top = center + (i - position - 0.5f) * itemHeight;
            int saved = canvas.save();
            canvas.translate(getPaddingLeft(), top);
            canvas.clipRect(0, 0, width, itemHeight);
            item.draw(canvas);
            canvas.restoreToCount(saved);
        }
        canvas.drawLine(0, center - itemHeight / 2f, getWidth(), center - itemHeight / 2f, divider);
        canvas.drawLine(0, center + itemHeight / 2f, getWidth(), center + itemHeight / 2f, divider);
    }

    /** A drag past the touch slop turns the wheel; the speed at release makes it coast on. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || itemsCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                lastY = downY;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (scrolling || Math.abs(event.getY() - downY) > touchSlop) {
                    measureItems();
                    dragBy((lastY - event.getY()) / itemHeight);
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                measureItems();
                release(-velocity / itemHeight);
                break;
            default:
                break;
        }
        return true;
    }
}
