package com.syromex.bigdl.core.view.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syromex.bigdl.core.utils.Tools;

/**
 * Draws a receipt-style card: a rounded blue outline, the main text split into lines near the top
 * left, and optional grey secondary text near the bottom. Both paints are set up once in the
 * constructor; setAlpha and setColorFilter apply to both.
 */
public class ReceiptBackgroundDrawable extends Drawable {
    public static final int MAIN_COLOR = 0xff4aacdd;
    public static final int BORDER_CORNER_ROUND_DP = 6;
    public static final int BORDER_STROKE_WIDTH_DP = 2;
    public static final int SECONDARY_COLOR = 0x60939497;
    public static final int SECONDARY_TEXT_SIZE_SP = 16;
    public static final int MAIN_TEXT_SIZE_SP = 22;

    private Rect textBound = new Rect();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint secondaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float cornerRound;
    private final String mainText;
    private final String secondText;

    public ReceiptBackgroundDrawable(@NonNull Context context, @NonNull String mainText, @Nullable String secondText) {
        // Text sizes in sp are scaled by scaledDensity, so they follow the user's font scale
        // setting.
        paint.setTextSize(context.getResources().getDisplayMetrics().scaledDensity * MAIN_TEXT_SIZE_SP);
        paint.setColor(MAIN_COLOR);
        paint.setStrokeWidth(Tools.convertDpToPixel(BORDER_STROKE_WIDTH_DP, context));

        secondaryPaint.setColor(SECONDARY_COLOR);
        secondaryPaint.setStyle(Paint.Style.FILL);
        secondaryPaint.setTextSize(context.getResources().getDisplayMetrics().scaledDensity * SECONDARY_TEXT_SIZE_SP);

        cornerRound = Tools.convertDpToPixel(BORDER_CORNER_ROUND_DP,context);
        this.mainText = mainText;
        this.secondText = secondText;
    }

    @Override
    public void draw(Canvas canvas) {
        // One paint is used for both the outline and the main text, so its style is switched on
        // every draw.
        paint.setStyle(Paint.Style.STROKE);
        // Inset by the full stroke width on each side; with a 2 dp stroke drawn centred on the
        // path, the outer edge sits about 1 dp inside the canvas.
        RectF border = new RectF(paint.getStrokeWidth(),
                paint.getStrokeWidth(),
                canvas.getWidth() - paint.getStrokeWidth(),
                canvas.getHeight() - paint.getStrokeWidth());
        canvas.drawRoundRect(border, cornerRound, cornerRound, paint);

        paint.setStyle(Paint.Style.FILL);
        // Bounds are measured over the whole main text, not per line, and that height sets the
        // line spacing below.
        paint.getTextBounds(mainText, 0, mainText.length(), textBound);
        int lineOffset = 0;
        for (String sign : mainText.split("\n")) {
            // Each line starts at 10% of the width; baselines step by 1.1 × the measured height,
            // e.g. with a 30 px height they fall at 20% of the height, then 33 px and 66 px lower.
            canvas.drawText(sign, canvas.getWidth() * 0.1f, canvas.getHeight() * 0.2f + lineOffset++ * 1.1f * textBound.height(), paint);
        }

        if (secondText!=null) {
            secondaryPaint.getTextBounds(secondText, 0, secondText.length(), textBound);
            // The baseline is placed one text height above 95% of the canvas height, keeping the
            // text clear of the bottom border.
            canvas.drawText(secondText,  canvas.getWidth() * 0.1f, canvas.getHeight() * 0.95f - textBound.height(), secondaryPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        secondaryPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
        secondaryPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return 0;
    }
}
