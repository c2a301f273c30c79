/*
 * Fills one deal list row from a Deal. initView looks the views up once and adds a pre-draw
 * listener that keeps shortInfo from ending above the image; render then clears every text field
 * and runs a fixed sequence of setters for distance, thumbnail, added/expiry line, type colours,
 * exclusive badge, background highlight and rich-reward price, followed by subheader, chain name
 * and title. The listener field and isClickable flag together decide whether the row is wired for
 * clicks, and render reapplies that state each time. The two public static helpers build the
 * relative "added … ago" and "expires …" text from a caller-supplied current time.
 */
package com.syromex.bigdl.view.deal.list;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.core.utils.ObjectsUtils;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.utils.rendering_adapter.InflatingItemRenderer;
import com.syromex.bigdl.core.view.views.DistanceCircleView;
import com.syromex.bigdl.data.deal.DealsData;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Seconds;
import org.joda.time.Weeks;
import org.joda.time.Years;

import timber.log.Timber;

/**
 * <p>
 * This is a renderer for a single deal element. It renders the deal image using Glide
 * </p>
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class DealItemRendererShared extends InflatingItemRenderer<Deal> {
    // Receives the deal and position the renderer last rendered, plus the renderer itself cast to
    // DealItemRenderer.
    public interface OnDealClickListener {
        void onDealClickListener(@NonNull Deal deal, int position, @NonNull DealItemRenderer dealItemRenderer);
    }

    public ImageView dealImage;
    public View dealImageContainer;
    public TextView promoText;
    public View promoColorIndicator;
    public TextView typeText;
    public TextView chainName;
    public TextView typeSubHeader;
    public TextView shortDescription;
    public TextView shortInfo;
    public DistanceCircleView distanceView;
    public View wholeItemClickable;

    // Hidden by clean and shown again only by setRichReward, for rich-reward deals with at least
    // one product.
    private TextView richRewardPrice;

    OnDealClickListener onDealClickListener;
    // Effective click state: true only if it was requested and a listener was present when
    // setWholeItemClickable last ran; render passes it back in, so a row stays unclickable until a
    // listener is set again.
    boolean isClickable = true;

    public DealItemRendererShared() {
        setViewResource(R.layout.item_deals_list);
    }

    // Setting a listener always re-enables clicking; passing null turns it off, because
    // setWholeItemClickable requires a non-null listener.
    public void setOnDealClickListener(@Nullable OnDealClickListener onDealClickListener) {
        this.onDealClickListener = onDealClickListener;
        setWholeItemClickable(true);
    }
    // Before initView has found the views, wholeItemClickable is null and only the flag changes;
    // render applies it to the view later.
    public void setWholeItemClickable(boolean onOff) {
        this.isClickable = onOff && onDealClickListener != null;
        if (wholeItemClickable != null) {
            if (isClickable) {
                wholeItemClickable.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fireOnDealClickEvent();
                    }
                });
            } else {
                wholeItemClickable.setOnClickListener(null);
            }
            wholeItemClickable.setClickable(isClickable);
        }
    }

    public void fireOnDealClickEvent() {
        if (onDealClickListener != null) {
            // The cast throws ClassCastException unless this instance is a DealItemRenderer, and
            // item and position are whatever was last rendered when the click happens.
            onDealClickListener.onDealClickListener(item, position, DealItemRenderer.class.cast(this));
        }
    }

    @Override
    protected void initView() {
        dealImage = (ImageView) findViewById(R.id.dealImage);
        dealImageContainer = findViewById(R.id.dealImageContainer);
        promoText = (TextView) findViewById(R.id.promotionText);
        promoColorIndicator = findViewById(R.id.promoColorIndicator);
        typeText = (TextView) findViewById(R.id.typeText);
        chainName = (TextView) findViewById(R.id.chainName);
        typeSubHeader = (TextView) findViewById(R.id.promoTypeSubHeader);
        shortDescription = (TextView) findViewById(R.id.shortDescription);
        shortInfo = (TextView) findViewById(R.id.shortInfo);
        distanceView = (DistanceCircleView) findViewById(R.id.distance_ring);
        wholeItemClickable = findViewById(R.id.whole_item_clickable);
        richRewardPrice = (TextView) findViewById(R.id.richRewardPriceTv);

        // The listener stays registered and runs before every draw; returning true lets each draw
        // go ahead.
        rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // push the short info down so it doesn't end above the bottom of the image view
                int[] locationOnScreen = new int[2];
                dealImage.getLocationInWindow(locationOnScreen);
                final int imageBottom = locationOnScreen[1] + dealImage.getMeasuredHeight();

                shortInfo.getLocationInWindow(locationOnScreen);
                int infoBottom = locationOnScreen[1] + shortInfo.getMeasuredHeight();
                // Removing the current translation gives the laid-out bottom, so repeated passes
                // don't pile offsets up: image bottom 300, info drawn at 300 with translation 40
                // gives 260, and the translation is set to 40 again.
                final int bottomOffset = (int) shortInfo.getTranslationY();
                infoBottom -= bottomOffset;

                if (infoBottom < imageBottom) {
                    shortInfo.setTranslationY((float) (imageBottom - infoBottom));
                }

                return true;
            }
        });
    }

    @Override
    protected void render() {
        // Clearing first stops a recycled row from keeping the previous deal's text, and resets
        // the visibilities that setRichReward may change further down.
        clean();
        // set values that are set by default
        setDealDistance(item);
        setDealImage(item);
        setDealRemainingTime(item);
        setType(item);
        setExclusive(item);
        setBackgroundColor(item);
        // Must follow clean and setDealRemainingTime, since it hides chainName and shortInfo,
        // which those calls make visible or fill.
        setRichReward(item);

        // set values that can also be null
        if (item.savingStructure != null) {
            typeSubHeader.setText(DealsData.getInstance().formatSavingStructure(item.savingStructure));
        } else {
            typeSubHeader.setText(null);
        }

        chainName.setText(item.chainName);

        // With a null title the description stays empty from clean.
        if (item.title != null) {
            shortDescription.setText(Html.fromHtml(item.title));
        }

        // Reapplies the click wiring after each render, using the flag's current value.
        setWholeItemClickable(isClickable);
    }

    public void clean() {
        // Set empty values
        promoText.setText("");
        typeText.setText("");
        chainName.setText("");
        typeSubHeader.setText("");
        shortDescription.setText("");
        shortInfo.setText("");
        richRewardPrice.setText("");
        // -1.0 is the same value setDealDistance uses when the deal has no distance.
        distanceView.setDistance(-1.0);

        chainName.setVisibility(View.VISIBLE);
        shortInfo.setVisibility(View.VISIBLE);
        richRewardPrice.setVisibility(View.GONE);
    }

    protected void setExclusive(@NonNull Deal item) {
        if (item.exclusive) {
            promoText.setText(R.string.exclusive);
            promoText.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the badge's space in the layout.
            promoText.setVisibility(View.INVISIBLE);
        }
    }

    protected void setBackgroundColor(@NonNull Deal item) {
        rootView.setBackgroundResource(resolveBackgroundColorRes(item));
    }

    // 0 stands for no resource; passing it to setBackgroundResource removes the row background, so
    // only promoted deals get the highlight.
    protected int resolveBackgroundColorRes(@NonNull Deal item) {
        int backgroundRes = 0;

        if (item.promoted) {
            backgroundRes = R.color.list_highlight;
        }

        return backgroundRes;
    }

    protected void setType(@NonNull Deal item) {
        final Context context = rootView.getContext();
        String typeString = Tools.translateDealType(item.type);
        typeText.setText(typeString);

        // Deal Type design
        int mainColor = ContextCompat.getColor(context, R.color.list_type_in_store);

        // The checks run independently, but a type string can equal at most one of them, so at
        // most one branch changes the colour and drawables.
        if ("coupon".equals(item.type)) {
            mainColor = ContextCompat.getColor(context, R.color.list_type_coupon);
            promoColorIndicator.setBackgroundResource(R.drawable.purple_rounded_left);
            promoText.setBackgroundResource(R.drawable.purple_rounded_right_bottom);
        }

        if ("in_store".equals(item.type)) {
            mainColor = ContextCompat.getColor(context, R.color.list_type_in_store);
            promoColorIndicator.setBackgroundResource(R.drawable.blue_rounded_left);
            promoText.setBackgroundResource(R.drawable.blue_rounded_right_bottom);
        }

        if ("web".equals(item.type)) {
            mainColor = ContextCompat.getColor(context, R.color.list_type_web);
            promoColorIndicator.setBackgroundResource(R.drawable.yellow_rounded_left);
            promoText.setBackgroundResource(R.drawable.yellow_rounded_right_bottom);
        }

        if ("event".equals(item.type)) {
            mainColor = ContextCompat.getColor(context, R.color.list_type_event);
            promoColorIndicator.setBackgroundResource(R.drawable.green_rounded_left);
            promoText.setBackgroundResource(R.drawable.green_rounded_right_bottom);
        }

        if ("web_in_store".equals(item.type)) {
            mainColor = ContextCompat.getColor(context, R.color.list_type_web_in_store);
            promoColorIndicator.setBackgroundResource(R.drawable.violet_rounded_left);
            promoText.setBackgroundResource(R.drawable.violet_rounded_right_bottom);
        }

        if ("rich_reward".equals(item.type)) {
            mainColor = ContextCompat.getColor(context, R.color.list_type_rich_reward);
            promoColorIndicator.setBackgroundResource(R.drawable.green_rounded_left);
            promoText.setBackgroundResource(R.drawable.rr_green_rounded_right_bottom);
        }

        //paint
        promoColorIndicator.setBackgroundColor(mainColor);
        typeText.setTextColor(mainColor);
    }

    protected void setDealDistance(@NonNull Deal item) {
        //set deal's distance
        if ("rich_reward".equals(item.type)) {
            // The type is checked first, so a rich-reward deal gets the rich-reward look even when
            // pureplay is set.
            distanceView.setIsRichReward();
        } else if (item.pureplay) {
            distanceView.setIsOnline();
        } else {
            // A missing distance becomes -1.
            double distanceInMiles = ObjectsUtils.nonNull(item.distanceInMiles, -1D);
            distanceView.setDistance(distanceInMiles);
        }
    }

    // Loads through the application context; the app icon shows while the image loads and replaces
    // it if loading fails.
    protected void setDealImage(@NonNull Deal item) {
        //set image
        Glide.with(dealImage.getContext().getApplicationContext())
                .load(item.thumbnailUrl)
                .placeholder(R.mipmap.icon)
                .crossFade().error(R.mipmap.icon)
                .into(dealImage);
    }

    protected void setDealRemainingTime(@NonNull Deal item) {
        final DateTime nowDateTime = new DateTime();
        SpannableStringBuilder shortDescriptionBuilder = new SpannableStringBuilder();

        // The separator is added only with a publication date, so without one the line holds just
        // the expiry text.
        if (item.publicationDate != null) {
            DateTime addedDate = new DateTime(item.publicationDate);
            shortDescriptionBuilder = appendAddedAgo(shortDescriptionBuilder, nowDateTime, addedDate);
            shortDescriptionBuilder.append(" ‧ "); // append separator
        }

        // validTo
        DateTime validToDate = new DateTime(item.validTo);
        // The helpers append to the builder and return it, so the added text and expiry text end
        // up in one spannable.
        shortDescriptionBuilder = appendValidTo(shortDescriptionBuilder, nowDateTime, validToDate);

        this.shortInfo.setText(shortDescriptionBuilder);
    }

    protected void setRichReward(@NonNull Deal item) {
        if ("rich_reward".equals(item.type)) {
            // Rich-reward rows hide the chain name and time line and show the price line instead.
            chainName.setVisibility(View.GONE);
            shortInfo.setVisibility(View.GONE);
            // A missing reward, missing product list or empty list leaves the price line GONE as
            // clean set it.
            if (item.richReward == null) {
                // do nothing
            } else if (item.richReward.products == null) {
                // do nothing
            } else if (item.richReward.products.size() <= 0) {
                // do nothing
            } else {
                // Only the first product is priced; Locale.UK fixes "." as the decimal mark. Price
                // 4.5 and rrp 6 give "£4.50 £6.00": bold on chars 0–5, smaller and struck through
                // on 6–11.
                String current_price = String.format(Locale.UK, "£%.2f", item.richReward.products.get(0).price);
                String old_price = String.format(Locale.UK, "£%.2f", item.richReward.products.get(0).rrp);
                String full = current_price + " " + old_price;
                Spannable spannable = new SpannableString(full);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, current_price.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new RelativeSizeSpan(0.6f), current_price.length() + 1, full.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StrikethroughSpan(), current_price.length() + 1, full.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                richRewardPrice.setText(spannable);
                richRewardPrice.setVisibility(View.VISIBLE);
            }
        }
    }

    // Picks one unit: a calendar-yesterday match first, then whole weeks, days, hours, minutes,
    // seconds. An addedDate equal to or after nowDateTime appends nothing.
    public static @NonNull
    SpannableStringBuilder appendAddedAgo(@NonNull SpannableStringBuilder shortDescriptionBuilder, @NonNull DateTime nowDateTime, @NonNull DateTime addedDate) {
        try {
            DateTime yesterDay = nowDateTime.minusDays(1);
            // Compares calendar days, not elapsed time, so something added at 23:50 reads
            // "yesterday" at 00:10.
            if (addedDate.withTimeAtStartOfDay().isEqual(yesterDay.withTimeAtStartOfDay())) {
                shortDescriptionBuilder.append("added yesterday");
            } else {

                int weeks = Weeks.weeksBetween(addedDate, nowDateTime).getWeeks();
                if (weeks > 0) {
                    shortDescriptionBuilder.append("added ").append(Integer.toString(weeks)).append(weeks > 1 ? " weeks" : " week").append(" ago");
                } else {

                    int days = Days.daysBetween(addedDate, nowDateTime).getDays();
                    if (days > 0) {
                        // The day count is raised by one, and weeks are caught above, so whole
                        // days 1–6 are shown as 2–7: 3 days 5 hours ago reads "added 4 days ago".
                        days++;
                        shortDescriptionBuilder.append("added ").append(Integer.toString(days)).append(days > 1 ? " days" : " day").append(" ago");
                    } else {

                        int hours = Hours.hoursBetween(addedDate, nowDateTime).getHours();
                        if (hours > 0) {
                            shortDescriptionBuilder.append("added ").append(Integer.toString(hours)).append(hours > 1 ? " hours" : " hour").append(" ago");
                        } else {

                            int minutes = Minutes.minutesBetween(addedDate, nowDateTime).getMinutes();
                            if (minutes > 0) {
                                shortDescriptionBuilder.append("added ").append(Integer.toString(minutes)).append(minutes > 1 ? " minutes" : " minute").append(" ago");
                            } else {

                                long seconds = Seconds.secondsBetween(addedDate, nowDateTime).getSeconds();
                                if (seconds > 0) {
                                    shortDescriptionBuilder.append("added ").append(Long.toString(seconds)).append(seconds > 1 ? " seconds" : " second").append(" ago");
                                }
                            }
                        }
                    }
                }
            }
        } catch (ArithmeticException ignore) {
            // The overflow comes from the get call before anything is appended, so the builder
            // comes back without an added part.
            Timber.e("Couldn't calculate when deal was added!");
        }

        return shortDescriptionBuilder;
    }

    // Each unit is measured separately, and an overflowing one stays 0 instead of failing the
    // whole text.
    public static @NonNull
    SpannableStringBuilder appendValidTo(@NonNull SpannableStringBuilder shortDescriptionBuilder, @NonNull DateTime nowDateTime, @NonNull DateTime validToDate) {
        // If validToDate is very large, a ArithmeticException is thrown
        int years = 0;
        try {
            years = Years.yearsBetween(nowDateTime, validToDate).getYears();
        } catch (ArithmeticException ignore) {
        }
        int months = 0;
        try {
            months = Months.monthsBetween(nowDateTime, validToDate).getMonths();
        } catch (ArithmeticException ignore) {
        }
        int days = 0;
        try {
            days = Days.daysBetween(nowDateTime, validToDate).getDays();
        } catch (ArithmeticException ignore) {
        }
        int hours = 0;
        try {
            hours = Hours.hoursBetween(nowDateTime, validToDate).getHours();
        } catch (ArithmeticException ignore) {
        }
        int minutes = 0;
        try {
            minutes = Minutes.minutesBetween(nowDateTime, validToDate).getMinutes();
        } catch (ArithmeticException ignore) {
        }

        // All five at zero or below means under one whole minute is left or the date has passed;
        // only the word "expired" gets the colour span.
        if (years <= 0 && months <= 0 && days <= 0 && hours <= 0 && minutes <= 0) {
            // expired
            int start = shortDescriptionBuilder.length();
            shortDescriptionBuilder.append("expired");
            int end = shortDescriptionBuilder.length();
            shortDescriptionBuilder.setSpan(new ForegroundColorSpan(0xffea6668), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // Still valid

            DateTime tomorrow = new DateTime().plusDays(1);

            // Same calendar day: 12 or more hours left reads "expires today", 1–11 hours give the
            // hour count (now 09:00, validTo 20:30 gives 11 hours), and less than an hour gives
            // minutes.
            if (nowDateTime.withTimeAtStartOfDay().isEqual(validToDate.withTimeAtStartOfDay())) {
                int start = shortDescriptionBuilder.length();

                // expires today
                if (hours >= 12) {
                    // expires today
                    shortDescriptionBuilder.append("expires today");
                } else if (hours >= 1 && hours < 12) {
                    // remaining hours
                    shortDescriptionBuilder.append("expires in ").append(Integer.toString(hours)).append(hours > 1 ? " hours" : " hour");
                } else if (hours < 1 && minutes > 0) {
                    // remaining minutes
                    shortDescriptionBuilder.append("expires in ").append(Integer.toString(minutes)).append(minutes > 1 ? " minutes" : " minute");
                }

                int end = shortDescriptionBuilder.length();
                // The span covers only the text this branch appended, starting at the length
                // recorded before it.
                shortDescriptionBuilder.setSpan(new ForegroundColorSpan(0xff8d0a31), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (tomorrow.withTimeAtStartOfDay().isEqual(validToDate.withTimeAtStartOfDay())) {
                // expires tomorrow
                shortDescriptionBuilder.append("expires tomorrow");
            } else {
                // expires in $remainingValue $remainingUnit
                shortDescriptionBuilder.append("expires in ");

                // The largest non-zero unit wins: 40 days left gives months 1 and "expires in 1
                // month".
                if (years > 0) {
                    shortDescriptionBuilder.append(Integer.toString(years)).append(years > 1 ? " years" : " year");
                } else if (months > 0) {
                    shortDescriptionBuilder.append(Integer.toString(months)).append(months > 1 ? " months" : " month");
                } else if (days > 0) {
                    shortDescriptionBuilder.append(Integer.toString(days)).append(days > 1 ? " days" : " day");
                }
            }
        }

        return shortDescriptionBuilder;
    }

}
