/*
 * Static helpers that give views an oval or round-cut image background, or a pressable-button
 * effect made by changing a view's top margin. SetRelativeViewMargin does the margin work, taking
 * dp values and converting them with Tools.convertDpToPixel. The touch listeners built by
 * GetPushableButtonTouchListener call it on press and again on release.
 */
package com.syromex.bigdl.core.view.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.syromex.bigdl.core.utils.BitmapHelper;
import com.syromex.bigdl.core.utils.Tools;

public class ViewHelper
{
    public interface TouchAction
    {
        void action();
    }

    /**
     * color is unboxed, so it must not be null.
     */
    public static void SetOvalBackground(View view, Integer color)
    {
        ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
        shapeDrawable.getPaint().setColor(color);
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        view.setBackground(shapeDrawable);
    }

    @SuppressWarnings("deprecation")
    public static void SetRoundBackground(View view, Context context, int resourceId)
    {
        // The decoded bitmap passes through BitmapHelper.CutRoundImage before it becomes the
        // background.
        Bitmap rectImage = BitmapFactory.decodeResource(context.getResources(), resourceId);
        view.setBackground(new BitmapDrawable(context.getResources(), BitmapHelper.CutRoundImage(rectImage)));
    }

    public static void SetRelativeViewMargin(View relativeView, Context context, int left, int top, int right, int bottom) {

        int iLeftPx = Tools.convertDpToPixel(left, context);
        int iTopPx = Tools.convertDpToPixel(top, context);
        int iRightPx = Tools.convertDpToPixel(right, context);
        int iBottomPx = Tools.convertDpToPixel(bottom, context);

        // The view must sit in a RelativeLayout, since its layout params are cast to
        // RelativeLayout.LayoutParams; setting them again makes the view lay out anew.
        RelativeLayout.LayoutParams buttonLayoutParams = (RelativeLayout.LayoutParams) relativeView.getLayoutParams();
        buttonLayoutParams.setMargins(iLeftPx, iTopPx, iRightPx, iBottomPx);
        relativeView.setLayoutParams(buttonLayoutParams);
    }

    public static View.OnTouchListener GetPushableButtonTouchListener(final View buttonView, final Context context, final TouchAction touchAction)
    {
        // The default press depth is 6 dp.
        return GetPushableButtonTouchListener(buttonView, context, 6, touchAction);
    }

    public static View.OnTouchListener GetPushableButtonTouchListener(final View buttonView, final Context context, final int margin, final TouchAction touchAction)
    {
        View.OnTouchListener pushableButtonTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                // A press moves the view down by margin dp and claims the gesture with true; a
                // release calls touchAction, which must be non-null, then falls into the cancel
                // case to reset the margin to zero.
                case MotionEvent.ACTION_DOWN: {
                    ViewHelper.SetRelativeViewMargin(buttonView, context, 0, margin, 0, 0);
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    touchAction.action();
                }
                case MotionEvent.ACTION_CANCEL: {
                    ViewHelper.SetRelativeViewMargin(buttonView, context, 0, 0, 0, 0);
                    return false;
                }
                }
                return false;
            }
        };
        return pushableButtonTouchListener;
        
    }
}
