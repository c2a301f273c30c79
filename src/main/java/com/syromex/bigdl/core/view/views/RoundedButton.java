/*
 * Builds a push-style button from an inflated layout that holds a Button and a separate background
 * view beneath it. The constructor reads custom and android attributes, then gives each view
 * either a supplied drawable or a rounded shape in a given colour from createRoundShape. A touch
 * listener moves the button 3 dp down on press and back on release or cancel, running the
 * TouchAction on release. Subclasses change the look by overriding getLayout and createRoundShape,
 * both of which are called from the constructor.
 */
package com.syromex.bigdl.core.view.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.utils.Tools;

public class RoundedButton extends RelativeLayout {

    /**
     * Callback run when a press on the button is released; it is set with setOnTouchAction and may
     * be null.
     */
    public interface TouchAction {
        void action();
    }

    private TouchAction touchAction;

    protected final int DEFAULT_RADIUS;
    protected final Button button;
    protected final View background;

    private static final int DefaultBackgroundMarginTop = 3;
    private final int backgroundColor;
    private final int foregroundColor;
    private final String text;
    private final ColorStateList textColor;
    private final Drawable backgroundDrawable;
    private final boolean showShadow;
    private boolean disabled;
    private Drawable foreground;

    public RoundedButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Corner radius in dp, larger on screens of density 2.0 and above; createRoundShape
        // converts it to pixels.
        if (getResources().getDisplayMetrics().density < 2.0f) {
            DEFAULT_RADIUS = 25;
        } else {
            DEFAULT_RADIUS = 45;
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // This runs before a subclass constructor finishes, so an overriding getLayout must not
        // rely on subclass fields, and the layout must contain views with the ids button and
        // background.
        inflater.inflate(getLayout(), this);

        button = (Button) findViewById(R.id.button);
        background = findViewById(R.id.background);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable
                .RoundedButton, 0, 0);

        int androidAttrs[] = new int[] { android.R.attr.background,
                android.R.attr.text, android.R.attr.textColor };

        TypedArray b = context.obtainStyledAttributes(attrs, androidAttrs);

        // Values are read by position in the RoundedButton styleable and in androidAttrs;
        // recycling in finally frees both arrays even if a read throws.
        try {
            showShadow = a.getBoolean(0, false);
            foreground = a.getDrawable(2);
            backgroundColor = a.getColor(3, 0xFF000000);
            foregroundColor = a.getColor(4, 0xFFFFFFFF);
            disabled = a.getBoolean(5, false);
            backgroundDrawable = b.getDrawable(0);
            text = b.getString(1);
            textColor = b.getColorStateList(2);
        } finally {
            a.recycle();
            b.recycle();
        }

        setText(text);

        if (foreground != null) {
            button.setBackground(foreground);
        } else if (foregroundColor != 0xFFFFFFFF && !isInEditMode()) {
            button.setBackground(createRoundShape(DEFAULT_RADIUS, context, foregroundColor));
        }

        // The background view only gets a drawable when showShadow is true, and opaque black plays
        // the same unset role as white does above.
        if (showShadow) {
            if (backgroundDrawable != null) {
                background.setBackground(backgroundDrawable);
            } else if (backgroundColor != 0xFF000000 && !isInEditMode()) {
                background.setBackground(createRoundShape(DEFAULT_RADIUS, context, backgroundColor));
            }
        }

        setDisabled(disabled);

        // The View constructor also applies android:background to this layout; clearing it leaves
        // that drawable only on the inner background view.
        setBackground(null);
        setButtonTouchListener();
    }

    public void setText(String text) {
        // Null or empty text keeps the button's text from the layout, and textColor is applied
        // only together with new text.
        if (text != null && text.length() > 0) {
            button.setText(text);
            if (textColor != null) {
                button.setTextColor(textColor);
            }
        }
    }

    public void setDisabled(boolean disabled) {
        if (disabled) {
            button.setEnabled(false);
            button.setAlpha(0.45f);
            background.setAlpha(.45f);
        } else {
            button.setEnabled(true);
            button.setAlpha(1f);
            background.setAlpha(1f);
        }
    }

    /**
     * The dp radius is converted to pixels and used for all four corners, as eight x and y values;
     * the 100x100 intrinsic size gives the drawable a size of its own.
     */
    protected Drawable createRoundShape(float radius, Context context, int color) {
        radius = Tools.convertDpToPixel(radius, context);

        float[] outerR = new float[] { radius, radius, radius, radius, radius, radius, radius,
                radius };

        RoundRectShape rr = new RoundRectShape(outerR, null, null);
        ShapeDrawable shapeBg = new ShapeDrawable(rr);
        shapeBg.setIntrinsicHeight(100);
        shapeBg.setIntrinsicWidth(100);
        shapeBg.getPaint().setColor(color);
        return shapeBg;
    }

    private void setButtonTouchListener() {
        button.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        // A press shifts the button 3 dp down, and returning true keeps the up and
                        // cancel events coming to this listener.
                        ViewHelper.SetRelativeViewMargin(button, getContext(), 0,
                                DefaultBackgroundMarginTop, 0, 0);
                        return true;
                    }
                    // With no return here, a release runs the action and then falls into the
                    // cancel case, which resets the margin.
                    case MotionEvent.ACTION_UP: {
                        if (touchAction != null) {
                            touchAction.action();
                        }
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        ViewHelper.SetRelativeViewMargin(button, getContext(), 0, 0, 0, 0);
                        return false;
                    }
                }
                return false;
            }
        });
    }

    public View getButtonView() {
        return button;
    }

    public View getBackgroundView() {
        return background;
    }

    public void setForegroundColor(int color) {
        button.setBackground(createRoundShape(DEFAULT_RADIUS, getContext(), color));
    }

    @Override
    public void setBackgroundColor(int color) {
        background.setBackground(createRoundShape(DEFAULT_RADIUS, getContext(), color));
    }

    public void setForegroundImage(int resDrawable) {
        foreground = null;
        button.setBackgroundResource(resDrawable);
    }

    public void setForegroundImage(Drawable drawable) {
        foreground = drawable;
        button.setBackground(drawable);
    }

    public void setBackgroundImage(int resDrawable) {
        background.setBackgroundResource(resDrawable);
    }

    public void setBackgroundImage(Drawable drawable) {
        background.setBackground(drawable);
    }

    public void setOnTouchAction(TouchAction touchAction) {
        this.touchAction = touchAction;
    }

    public int getLayout() {
        return R.layout.rounded_button;
    }
}
