package com.syromex.bigdl.core.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.v4.widget.PopupWindowCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.syromex.bigdl.R;

/**
 * Small popup that explains the referral code next to its field on the join screen. It does not
 * take focus, so the keyboard stays up, and a tap anywhere outside closes it.
 */
public class InfoPopupWindow extends PopupWindow {

    /** Vertical placement for {@link #showOnAnchor}. */
    public interface VerticalPosition {
        int CENTER = 0;
        int ABOVE = 1;
        int BELOW = 2;
        int ALIGN_TOP = 3;
        int ALIGN_BOTTOM = 4;
    }

    /** Horizontal placement for {@link #showOnAnchor}. */
    public interface HorizontalPosition {
        int CENTER = 0;
        int LEFT = 1;
        int RIGHT = 2;
        int ALIGN_LEFT = 3;
        int ALIGN_RIGHT = 4;
    }

    public InfoPopupWindow(@NonNull Context context) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_info, null, false),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // A background is needed before Android M for outside touches to dismiss the popup.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
    }

    /**
     * Shows the popup placed against the anchor, e.g. (ABOVE, ALIGN_RIGHT) puts it on top of the
     * anchor with both right edges lined up. Near a screen edge the window manager moves it back
     * inside.
     *
     * @param vertPos  one of {@link VerticalPosition}
     * @param horizPos one of {@link HorizontalPosition}
     */
    public void showOnAnchor(@NonNull View anchor, int vertPos, int horizPos) {
        View content = getContentView();
        content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int popupWidth = content.getMeasuredWidth();
        int popupHeight = content.getMeasuredHeight();
        int anchorWidth = anchor.getWidth();
        int anchorHeight = anchor.getHeight();

        // showAsDropDown measures from the anchor's bottom-left corner.
        int yOffset;
        switch (vertPos) {
            case VerticalPosition.ABOVE:
                yOffset = -anchorHeight - popupHeight;
                break;
            case VerticalPosition.ALIGN_TOP:
                yOffset = -anchorHeight;
                break;
            case VerticalPosition.ALIGN_BOTTOM:
                yOffset = -popupHeight;
                break;
            case VerticalPosition.CENTER:
                yOffset = -anchorHeight / 2 - popupHeight / 2;
                break;
            case VerticalPosition.BELOW:
            default:
                yOffset = 0;
                break;
        }

        int xOffset;
        switch (horizPos) {
            case HorizontalPosition.LEFT:
                xOffset = -popupWidth;
                break;
            case HorizontalPosition.RIGHT:
                xOffset = anchorWidth;
                break;
            case HorizontalPosition.ALIGN_RIGHT:
                xOffset = anchorWidth - popupWidth;
                break;
            case HorizontalPosition.CENTER:
                xOffset = anchorWidth / 2 - popupWidth / 2;
                break;
            case HorizontalPosition.ALIGN_LEFT:
            default:
                xOffset = 0;
                break;
        }

        PopupWindowCompat.showAsDropDown(this, anchor, xOffset, yOffset, Gravity.NO_GRAVITY);
    }
}
