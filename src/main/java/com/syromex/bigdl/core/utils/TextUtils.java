package com.syromex.bigdl.core.utils;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.syromex.bigdl.R;

import java.util.Locale;

/**
 * Text formatting shared by the rich reward screens (product details, checkout form, order), so
 * the saving, expiry, epoints bonus and prices read the same everywhere. Each method fills the
 * given TextView and hides it when there is nothing to show.
 */
public final class TextUtils {

    private TextUtils() { }

    /**
     * "Save 25%". The percentage is rounded to a whole number; null or no saving hides the view.
     * Taken as a Number because the models keep it as float or as a boxed, nullable value.
     */
    public static void formatSaving(@NonNull TextView view, @Nullable Number percentSaving) {
        int percent = percentSaving != null ? Math.round(percentSaving.floatValue()) : 0;
        if (percent <= 0) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setText(view.getContext().getString(R.string.rich_reward_saving_format, percent));
        view.setVisibility(View.VISIBLE);
    }

    /**
     * "Expires 05 Mar 18", or "Expired ..." once the date has passed. The date is epoch
     * milliseconds in the same short form as elsewhere (Tools.formateDateTimestamp); 0 means no
     * date was sent and hides the view.
     */
    public static void formatExpiration(@NonNull TextView view, long expiryDate) {
        if (expiryDate <= 0) {
            view.setVisibility(View.GONE);
            return;
        }
        int format = expiryDate > System.currentTimeMillis()
                ? R.string.rich_reward_expires_format : R.string.rich_reward_expired_format;
        view.setText(view.getContext().getString(format, Tools.formateDateTimestamp(expiryDate)));
        view.setVisibility(View.VISIBLE);
    }

    /**
     * "+150 epoints". Orders send the bonus as a nullable number; null or 0 hides the view.
     */
    public static void formatEpointsBonus(@NonNull TextView view, @Nullable Integer epoints) {
        if (epoints == null || epoints <= 0) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setText(view.getContext().getString(R.string.rich_reward_epoints_bonus_format, epoints));
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Current price, and the recommended retail price struck through beside it. The old price is
     * hidden when it is not above the current one, since there is no reduction to show.
     * Locale.UK keeps the decimal point whatever the device locale: 12.5 shows as "£12.50".
     */
    public static void formatOldCurrentPrices(@NonNull TextView oldPrice, @NonNull TextView currentPrice,
                                              float price, float rrp) {
        Context context = currentPrice.getContext();
        String format = context.getString(R.string.rich_reward_price_format);
        currentPrice.setText(String.format(Locale.UK, format, price));

        if (rrp > price) {
            oldPrice.setText(String.format(Locale.UK, format, rrp));
            // OR'd in so the view's other paint flags are kept.
            oldPrice.setPaintFlags(oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            oldPrice.setVisibility(View.VISIBLE);
        } else {
            oldPrice.setVisibility(View.GONE);
        }
    }

    /**
     * Product descriptions come as HTML, lists included (see ListTagHandler). Links stay
     * URLSpans for TextViewLinkHandler. Null gives an empty text.
     */
    @NonNull
    @SuppressWarnings("deprecation")
    public static CharSequence fromHtml(@Nullable String html) {
        if (html == null) {
            return "";
        }
        Spanned spanned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, null, new ListTagHandler());
        } else {
            spanned = Html.fromHtml(html, null, new ListTagHandler());
        }
        // A closing paragraph or list leaves blank lines at the end, which would pad the view.
        int end = spanned.length();
        while (end > 0 && Character.isWhitespace(spanned.charAt(end - 1))) {
            end--;
        }
        return end == spanned.length() ? spanned : spanned.subSequence(0, end);
    }
}
