package com.syromex.bigdl.extra.badges;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.util.TypedValue;

import it.sephiroth.android.library.bottomnavigation.BadgeProvider;
import it.sephiroth.android.library.bottomnavigation.BottomNavigation;

import java.util.HashMap;
import java.util.Map;

/**
 * Badge provider that draws a number (for example the spins left) instead of the library's plain
 * dot. The bottom bar creates it by reflection from its bbn_badgeProvider attribute, which is why
 * the one-argument constructor must stay public.
 */
public class AmountBadgeProvider extends BadgeProvider {

    private static final String AMOUNTS_KEY = "amounts";

    /**
     * Diameter of the badge circle. A digit needs more room than the library's 8dp dot.
     */
    private static final int BADGE_SIZE_DP = 18;

    /**
     * Amount shown per menu item id. Items not in here draw no badge.
     */
    private final SparseIntArray amounts = new SparseIntArray();
    private final int badgeSize;
    private final float textSize;

    public AmountBadgeProvider(BottomNavigation navigation) {
        super(navigation);
        float density = navigation.getResources().getDisplayMetrics().density;
        badgeSize = Math.round(BADGE_SIZE_DP * density);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, navigation.getResources().getDisplayMetrics());
    }

    /**
     * Shows the badge with the given amount. Calling it again with another amount redraws the
     * badge, because the bar asks for a new drawable on every invalidation.
     */
    public void show(int menuItemId, int amount) {
        amounts.put(menuItemId, amount);
        show(menuItemId);
    }

    @Override
    public void remove(int menuItemId) {
        amounts.delete(menuItemId);
        super.remove(menuItemId);
    }

    @Override
    protected Drawable newDrawable(int menuItemId, int color) {
        return new AmountDrawable(color, badgeSize, textSize, amounts.get(menuItemId));
    }

    /**
     * The library saves only which items have a badge; the amounts are saved next to them so a
     * restored bar does not draw zeros.
     */
    @Override
    protected Bundle save() {
        Bundle bundle = super.save();
        HashMap<Integer, Integer> saved = new HashMap<>();
        for (int i = 0; i < amounts.size(); i++) {
            saved.put(amounts.keyAt(i), amounts.valueAt(i));
        }
        bundle.putSerializable(AMOUNTS_KEY, saved);
        return bundle;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void restore(Bundle bundle) {
        super.restore(bundle);
        Object saved = bundle.getSerializable(AMOUNTS_KEY);
        if (saved instanceof HashMap) {
            for (Map.Entry<Integer, Integer> entry : ((HashMap<Integer, Integer>) saved).entrySet()) {
                amounts.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * A filled circle with the amount in white. The bar places a badge so that its bounds end at
     * the icon's top right corner, so the circle is centred on that corner, as the library's own
     * dot is. Amounts above 99 read "99+".
     */
    static class AmountDrawable extends Drawable {
        private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect textBounds = new Rect();
        private final int size;
        private final String text;

        AmountDrawable(int color, int size, float textSize, int amount) {
            this.size = size;
            this.text = amount > 99 ? "99+" : String.valueOf(amount);
            circlePaint.setColor(color);
            textPaint.setColor(0xFFFFFFFF);
            textPaint.setTextSize(textSize);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            float cx = bounds.right;
            float cy = bounds.top;
            canvas.drawCircle(cx, cy, bounds.width() / 2f, circlePaint);
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            // Baseline shifted by half the glyph height so the digits sit in the middle.
            canvas.drawText(text, cx, cy + textBounds.height() / 2f, textPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            circlePaint.setAlpha(alpha);
            textPaint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
            circlePaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }
    }
}
