/*
 * Draws a vertical strip of prize icons and separators that repeats without end, moves it each
 * frame by a velocity in pixels per second, and can bring it to rest on a chosen prize. Touch
 * drags and downward swipes set the velocity or start a lottery. setWonPrize then names the
 * target, decelerateToPrize slows the strip onto a random point inside that prize's icon, and the
 * listener is told when the lottery starts and finishes. Each onDraw runs updateItemsPositions,
 * which advances and wraps spin, binds pooled ImageViews to the items in the viewport and posts
 * another invalidate so motion continues. A monochrome mode animates a saturation filter, and the
 * state, including the items, is kept through a SavedState parcel.
 */
package com.syromex.bigdl.view.wheel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.PrizeCategory;
import com.syromex.bigdl.core.utils.OnSwipeTouchListener;
import com.syromex.bigdl.core.utils.ParcelableUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * spin is a pixel offset in [0, totalWheelSpinPx] from the top of the first item, and the track's
 * viewport is centred on it. Positive velocity lowers spin, which moves the items up on screen.
 */
public class WheelView extends FrameLayout {

    // Should be 10 seconds
    private static final long MAX_SPIN_TIME_LENGTH = 10000;
    /**
     * Size of each prize view and of the Glide request that fills it, converted to pixels in init.
     */
    public static final int ICON_WIDTH_DP = 130;
    public static final int ICON_HEIGHT_DP = 130;
    private static final int SEPARATOR_HEIGHT_DP = 20;
    public static final float VELOCITY_STOPPED = 0;
    private static final boolean LOG = false;
    // Flag written first: 0 = null item, 1 = separator, 2 = prize item
    protected static final ParcelableUtils.WriterReader<WheelItem> WHEEL_ITEM_WRITER_READER = new ParcelableUtils.WriterReader<WheelItem>() {
        @Override
        public void writeValueToParcel(@NonNull Parcel dest, @Nullable WheelItem wheelItem) {
            // Flag 2 means a prize, 1 a separator and 0 null. readValueFromParcel must read fields
            // in exactly this order: the flag, then the category only for flag 2, then top and
            // bottom.
            dest.writeInt(wheelItem == null ? 0 : wheelItem.prizeCategory == null ? 1 : 2);
            if (wheelItem != null) {
                if (wheelItem.prizeCategory != null) {
                    dest.writeParcelable(wheelItem.prizeCategory, 0);
                }
                dest.writeFloat(wheelItem.top);
                dest.writeFloat(wheelItem.bottom);
            }
        }

        @Nullable
        @Override
        public WheelItem readValueFromParcel(@NonNull Parcel source) {
            int parcelInfo = source.readInt();
            // For flag 0 nothing else was written, so the reader returns null without reading any
            // more.
            WheelItem wheelItem = null;
            if (parcelInfo != 0) {
                wheelItem = new WheelItem();
                if (parcelInfo == 2) {
                    wheelItem.prizeCategory = source.readParcelable(PrizeCategory.class.getClassLoader());
                }
                wheelItem.top = source.readFloat();
                wheelItem.bottom = source.readFloat();
            }
            return wheelItem;
        }
    };
    private static final int SWIPE_DISTANCE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 200;
    /**
     * Also used as a plain number, with no dp conversion, as the divisor of the near-prize braking
     * factor in decelerateToPrize.
     */
    public static final float FREE_SPIN_VELOCITY_DP = 75f;
    private static final float MIN_VELOCITY_DP = 1f;
    /**
     * A velocity closer to zero than this counts as stopped for the early return in
     * updateItemsPositions.
     */
    private static final float COMPARE_EPSILON = 0.00001f;
    private static final int DECELERATE_FIRST_VELOCITY_THRESHOLD = 500;
    /**
     * This factor is applied once per frame, not per unit of time, so the braking depends on the
     * frame rate: 60 frames multiply velocity by about 0.656.
     */
    private static final float DECELERATE_FIRST_VELOCITY_FACTOR = 0.993f;
    private static final int DECELERATE_SECOND_VELOCITY_THRESHOLD = 25;
    private static final int DECELERATE_MIN_VELOCITY = 20;
    private static final int DECELERATE_DISTANCE_TO_PRIZE__THRESHOLD = 10;

    /**
     * Item the wheel is steering to. It is null while free spinning, and while it is set
     * decelerateToPrize runs on every frame.
     */
    private WheelItem prizeWheelItem;
    private int iconWidthPx;
    private int iconHeightPx;
    private int separatorHeightPx;
    /**
     * The following fields are the dp constants above converted to pixels in init, so every
     * comparison with velocity or distance happens in pixels.
     */
    private float freeSpinVelocity;
    private float minVelocity;
    private float swipeDistanceThreshold;
    private float swipeVelocityThreshold;
    private float decelerateFirstVelocityThreshold;
    private float decelerateSecondVelocityThreshold;
    private float decelerateMinVelocity;
    private float decelerateDistanceToPrizeThreshold;

    private FrameLayout track;
    private ImageView flipper;
    private ImageView flipper_hole;
    private EventsListener eventsListener;
    /**
     * trackingY is the finger's y at touch down and lastMovedY its latest y; together they tell
     * whether a drag still moves downward.
     */
    private float trackingY;
    private float lastMovedY;

    /**
     * Timestamp of the last position update; the elapsed time since then, multiplied by velocity,
     * gives the step for the next frame.
     */
    private long lastUpdateMillis = 0L;
    private float velocity = 0f;
    /**
     * spin at touch down; a drag adds the finger's offset to this value.
     */
    private float trackingSpin = Float.NaN;
    /**
     * Target spin for the prize. NaN means decelerateToPrize has not computed it yet.
     */
    private float stopSpinValue;
    private float spin = 0f;
    /**
     * Fraction of the icon height at which the prize stops. startLottery sets it at random within
     * [0.15, 0.85).
     */
    private float lotteryStoppingPoint = 0.5f;
    private boolean isLocked = false;
    boolean isMonochrome = false;
    ColorMatrixColorFilter monochromeFilter;
    /**
     * Saturation level: 1 is full colour and 0 is greyscale. It also sets the alpha of the prize
     * icons.
     */
    float monochromeLevel = 1f;

    private boolean isLotteryInProgress = false;
    private boolean isFreeSpinning = false;
    /**
     * Forces one layout pass even when the wheel is stopped or locked; updateItemsPositions clears
     * it after placing the views.
     */
    private boolean wheelUpdateNeeded = true;
    private boolean arePrizesInitialized = false;

    /**
     * Items alternate prize, separator, prize, separator, so the list size is always twice the
     * number of prizes.
     */
    private final List<WheelItem> wheelItems = new ArrayList<>();
    private int totalWheelSpinPx;


    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setEventsListener(EventsListener eventsListener) {
        this.eventsListener = eventsListener;
    }

    /**
     * Rebuilds the item list and flags a layout pass; the next draw shows the new prizes at the
     * current spin.
     */
    public void setPrizes(@NonNull PrizeCategory[] prizeCategories) {
        buildItems(prizeCategories);
        arePrizesInitialized = true;
        wheelUpdateNeeded = true;
        invalidate();
    }

    /**
     * Returns the categories in wheel order and leaves out separators, which have no category.
     */
    public PrizeCategory[] getPrizes() {
        List<PrizeCategory> result = new ArrayList<>();
        for (int i = 0; i < wheelItems.size(); i= i+1) {
            if (wheelItems.get(i).prizeCategory != null) {
                result.add(wheelItems.get(i).prizeCategory);
            }
        }
        return result.toArray(new PrizeCategory[result.size()]);
    }

    public boolean arePrizesInitialized() {
        return arePrizesInitialized;
    }

    /**
     * A null prize switches to free spinning. Otherwise the item whose category id equals the
     * prize type becomes the target. If nothing matches, the target stays null and the current
     * motion goes on.
     */
    public void setWonPrize(@Nullable WheelPrize wheelPrize) {
        prizeWheelItem = null;
        wheelUpdateNeeded = true;
        if (wheelPrize == null) {
            velocity = freeSpinVelocity;
            isFreeSpinning = true;
            invalidate();
            return;
        }
        for (WheelItem wheelItem : wheelItems) {
            if (wheelItem.prizeCategory != null && TextUtils.equals(wheelPrize.type, wheelItem.prizeCategory.id)) {
                prizeWheelItem = wheelItem;
                isFreeSpinning = false;
                invalidate();
            }
        }
        // Clearing the stop value makes decelerateToPrize recompute it from the new target and the
        // current lotteryStoppingPoint.
        stopSpinValue = Float.NaN;
    }

    /**
     * Acts only when the lock state changes. Either way the wheel stops free spinning and any
     * lottery flag is dropped.
     */
    public void setLocked(boolean isLocked) {
        if (this.isLocked != isLocked) {
            this.isLocked = isLocked;
            isFreeSpinning = false;
            wheelUpdateNeeded = true;
            isLotteryInProgress = false;
            // Resetting the timestamp keeps the time spent locked from being turned into one large
            // spin step on the next frame.
            lastUpdateMillis = System.currentTimeMillis();
            invalidate();
        }
    }

    /**
     * Returns true only when the mode actually changed. The flipper image is hidden in monochrome
     * and the hole image is shown in colour.
     */
    public boolean setMonochrome(boolean isMonochrome) {
        boolean monochromeChanged = false;
        if (this.isMonochrome != isMonochrome) {
            if (flipper != null) {
                flipper.setVisibility(isMonochrome ? GONE : VISIBLE);
            }
            if (flipper_hole != null) {
                flipper_hole.setVisibility(!isMonochrome ? VISIBLE : GONE);
            }
            // When switching to monochrome, the level runs from 1 down to 0; otherwise it runs
            // from 0 up to 1.
            final boolean reverseAnimation = !this.isMonochrome;
            this.isMonochrome = isMonochrome;
            monochromeChanged = true;
            clearAnimation();
            // The view animation changes no property. Its interpolator is used as a per-frame hook
            // that sets monochromeLevel, rebuilds the filter and redraws.
            animate().setDuration(300).setInterpolator(new Interpolator() {
                Interpolator interpolator = new AccelerateDecelerateInterpolator();

                @Override
                public float getInterpolation(float x) {
                    final float interpolation = interpolator.getInterpolation(x);
                    monochromeLevel = reverseAnimation ? 1f - interpolation : interpolation;
                    applyMonochromeLevel();
                    invalidate();
                    return interpolation;
                }
            }).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // At the end the level is set to exactly 0 or 1, so the last frame does not
                    // depend on the final interpolated value.
                    monochromeLevel = WheelView.this.isMonochrome ? 0f : 1f;
                    applyMonochromeLevel();
                    invalidate();
                }
            }).start();
        }
        return monochromeChanged;
    }

    /**
     * Takes dp per second and stores pixels per second, the unit updateItemsPositions uses.
     */
    public void setVelocity(float velocityDp) {
        velocity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, velocityDp, getContext().getResources().getDisplayMetrics());
        wheelUpdateNeeded = true;
        invalidate();
    }

    /**
     * Takes dp and stores pixels. Values outside one turn are wrapped on the next frame.
     */
    public void setSpin(float spinDp) {
        spin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spinDp, getContext().getResources().getDisplayMetrics());
        wheelUpdateNeeded = true;
        invalidate();
    }

    /**
     * Drops any target prize. The timestamp reset keeps idle time out of the first step.
     */
    public void freeSpin() {
        prizeWheelItem = null;
        velocity = freeSpinVelocity;
        isFreeSpinning = true;
        wheelUpdateNeeded = true;
        lastUpdateMillis = System.currentTimeMillis();
        invalidate();
    }

    public boolean isLotteryInProgress() {
        return isLotteryInProgress;
    }

    public int getIconWidthPx() {
        return iconWidthPx;
    }

    public int getIconHeightPx() {
        return iconHeightPx;
    }

    /**
     * Converts all dp constants with the current display metrics, builds the track, flipper hole,
     * flipper and foreground, and installs the touch handling. The wheel starts free spinning at
     * freeSpinVelocity.
     */
    @SuppressLint("RtlHardcoded")
    private void init(@NonNull final Context context) {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        iconWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ICON_WIDTH_DP, displayMetrics);
        iconHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ICON_HEIGHT_DP, displayMetrics);
        separatorHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SEPARATOR_HEIGHT_DP, displayMetrics);

        freeSpinVelocity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, FREE_SPIN_VELOCITY_DP, displayMetrics);
        minVelocity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MIN_VELOCITY_DP, displayMetrics);
        swipeDistanceThreshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SWIPE_DISTANCE_THRESHOLD, displayMetrics);
        swipeVelocityThreshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SWIPE_VELOCITY_THRESHOLD, displayMetrics);
        decelerateFirstVelocityThreshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DECELERATE_FIRST_VELOCITY_THRESHOLD, displayMetrics);
        decelerateSecondVelocityThreshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DECELERATE_SECOND_VELOCITY_THRESHOLD, displayMetrics);
        decelerateMinVelocity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DECELERATE_MIN_VELOCITY, displayMetrics);
        decelerateDistanceToPrizeThreshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DECELERATE_DISTANCE_TO_PRIZE__THRESHOLD, displayMetrics);

        velocity = freeSpinVelocity;
        isFreeSpinning = true;

        track = new FrameLayout(context);
        track.setBackground(ContextCompat.getDrawable(context, R.drawable.wheel_background));
        FrameLayout.LayoutParams trackLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        addView(track, trackLayoutParams);

        flipper_hole = new ImageView(context);
        flipper_hole.setImageResource(R.drawable.wheel_flipper_hole);
        FrameLayout.LayoutParams flipper_holeLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flipper_holeLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        // The flipper images are offset by half the track background's padding.
        flipper_holeLayoutParams.bottomMargin = track.getPaddingBottom() / 2;
        flipper_holeLayoutParams.topMargin = track.getPaddingTop() / 2;

        addView(flipper_hole, flipper_holeLayoutParams);

        flipper = new ImageView(context);
        flipper.setImageResource(R.drawable.wheel_flipper);
        FrameLayout.LayoutParams flipperLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flipperLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        flipperLayoutParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, displayMetrics);
        flipperLayoutParams.bottomMargin = track.getPaddingBottom() / 2;
        flipperLayoutParams.topMargin = track.getPaddingTop() / 2;

        addView(flipper, flipperLayoutParams);
        setForeground(ContextCompat.getDrawable(context, R.drawable.wheel_foreground));

        // Touch handling is not installed in the layout editor.
        if (!isInEditMode()) {
            // The listener is set through super because this class's own setOnTouchListener
            // throws.
            super.setOnTouchListener(new OnSwipeTouchListener(context) {
                @Override
                protected boolean onTouchDown(float x, float y) {
                    // Touch is ignored while locked or during a lottery. Otherwise a touch down
                    // stops the wheel and records where the drag starts.
                    if (touchAllowed()) {
                        trackingY = y;
                        lastMovedY = y;
                        trackingSpin = spin;
                        velocity = 0;
                        isFreeSpinning = false;
                        wheelUpdateNeeded = true;
                        invalidate();
                    }
                    return super.onTouchDown(x, y);
                }

                @Override
                protected void onTouchMove(float x, float y) {
                    if (touchAllowed()) {
                        // Moving up, or not moving below the start or the last point, ends the
                        // drag as a touch up, so the wheel can only be dragged downward.
                        if (trackingY >= y || lastMovedY >= y) {
                            onTouchUp(x, y);
                            return;
                        }
                        // Example: trackingSpin 200, trackingY 50 and y 90 give spin 160; a lower
                        // spin moves the items down with the finger.
                        spin = trackingSpin - y + trackingY;
                        lastMovedY = y;
                        wheelUpdateNeeded = true;
                        invalidate();
                    }
                }

                @Override
                protected void onTouchUp(float x, float y) {
                    if (touchAllowed()) {
                        // Letting go always resumes free spinning at the base velocity;
                        // onSwipeBottom may replace this velocity afterwards.
                        velocity = freeSpinVelocity;
                        isFreeSpinning = true;
                        wheelUpdateNeeded = true;
                        invalidate();
                    }
                }

                @Override
                protected void onSwipeTop(float distanceY, float velocityY) {
                }

                @Override
                protected void onSwipeBottom(float distanceY, float velocityY) {
                    // Upward swipes and blocked states are ignored; swipes up are handled by the
                    // empty onSwipeTop.
                    if (velocityY < 0 || !touchAllowed()) return;
                    // A swipe that is both fast enough and long enough starts the lottery with the
                    // swipe's velocity.
                    if (velocityY > swipeVelocityThreshold && distanceY > swipeDistanceThreshold) {
                        startLottery(velocityY);
                    } else {
                        // A shorter swipe still starts the lottery when its velocity is more than
                        // five times the distance threshold's pixel value.
                        if (velocityY > swipeDistanceThreshold * 5) {
                            startLottery(velocityY);
                        } else {
                            // Slower swipes free spin at the swipe velocity, which the 0.997
                            // factor per frame decays until it reaches freeSpinVelocity.
                            velocity = velocityY;
                            isFreeSpinning = true;
                        }
                    }
                }

                boolean touchAllowed() {
                    return !isLocked && !isLotteryInProgress;
                }
            });
        }
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        throw new RuntimeException("WheelView.setOnTouchListener() is not supported");
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A new size changes the viewport height, so the views must be placed again even when the
        // wheel is stopped.
        wheelUpdateNeeded = true;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Collects the bound views so that updateItemsPositions can hand each one back to the same
     * item; views left over afterwards are released.
     */
    private List<ImageView> gatherChildImageViewsToReuse() {
        List<ImageView> allVisibleChildImageViews = new ArrayList<>();
        for (int i = 0; i < track.getChildCount(); i = i + 1) {
            View view = track.getChildAt(i);
            if (view.getVisibility() == VISIBLE && view instanceof ImageView) {
                allVisibleChildImageViews.add((ImageView) view);
            }
        }
        return allVisibleChildImageViews;
    }

    @NonNull
    private ImageView findReusableOrCreateImageView(@NonNull List<ImageView> allVisibleChildImageViews, @NonNull WheelItem wheelItem) {
        for (ImageView view : allVisibleChildImageViews) {
            WheelLayoutParams layoutParams = (WheelLayoutParams) view.getLayoutParams();
            if (layoutParams.wheelItem == wheelItem) {
                // The method returns right after the removal, so the loop never continues over the
                // changed list.
                allVisibleChildImageViews.remove(view);
                return view;
            }
        }
        if (wheelItem.prizeCategory != null) {
            return getPrizeImageView(wheelItem);
        }
        return getSeparatorImageView(wheelItem);
    }

    /**
     * Unbound, hidden views with no drawable or background become free slots that getImageView can
     * pick again.
     */
    private void releaseUnusedImageViews(@NonNull List<ImageView> remainingViewsForDestroy) {
        for (ImageView view : remainingViewsForDestroy) {
            view.setVisibility(GONE);
            view.setImageDrawable(null);
            view.setBackground(null);
            // The view is also moved far above the viewport so that nothing is drawn at its old
            // place.
            view.setTranslationY(-10000);
            ((WheelLayoutParams) view.getLayoutParams()).wheelItem = null;
        }
        remainingViewsForDestroy.clear();
    }

    @NonNull
    private ImageView getImageView(boolean isSeparator) {
        ImageView imageView = null;
        for (int i = 0; i < track.getChildCount(); i++) {
            View view = track.getChildAt(i);
            WheelLayoutParams layoutParams = (WheelLayoutParams) view.getLayoutParams();
            // The kind is fixed when a view is created, so a separator view is never reused for a
            // prize or the other way round.
            if (view.getVisibility() == GONE && view instanceof ImageView && layoutParams.wheelItem == null && isSeparator == layoutParams.isSeparator) {
                imageView = (ImageView) view;
            }
        }
        if (imageView == null) {
            imageView = new ImageView(getContext());
            track.addView(imageView, new WheelLayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, isSeparator));
        }
        imageView.setVisibility(VISIBLE);
        return imageView;
    }

    @NonNull
    private ImageView getPrizeImageView(@NonNull WheelItem wheelItem) {
        ImageView imageView = getImageView(false);
        WheelLayoutParams layoutParams = (WheelLayoutParams) imageView.getLayoutParams();
        layoutParams.height = iconHeightPx;
        layoutParams.width = iconWidthPx;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.wheelItem = wheelItem;

        loadWheelItemImage(imageView, wheelItem);
        applyMonochromeLevel(imageView);
        return imageView;
    }

    /**
     * Alpha is 0.75 + level / 4: a level of 1 gives 1.0 and a level of 0 gives 0.75.
     */
    private void applyMonochromeLevel(@NonNull ImageView imageView) {
        imageView.setColorFilter(monochromeFilter);
        imageView.setAlpha(0.75f + monochromeLevel / 4f);
    }

    /**
     * Rebuilds the shared saturation filter and applies it to every visible prize view; separators
     * are skipped.
     */
    private void applyMonochromeLevel() {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(monochromeLevel);
        monochromeFilter = new ColorMatrixColorFilter(matrix);
        for (int i = 0; i < track.getChildCount(); i++) {
            View view = track.getChildAt(i);
            if(view.getVisibility() == VISIBLE && view instanceof ImageView) {
                ImageView imageView = (ImageView)view;
                WheelLayoutParams layoutParams = (WheelLayoutParams) imageView.getLayoutParams();
                if (layoutParams.wheelItem != null && layoutParams.wheelItem.prizeCategory != null) {
                    applyMonochromeLevel(imageView);
                }
            }
        }
        // The flipper gets the same filter and alpha even when it is hidden.
        applyMonochromeLevel(flipper);
    }

    private void loadWheelItemImage(@NonNull ImageView imageView, @NonNull WheelItem wheelItem) {
        if (wheelItem.prizeCategory != null) {
            try {
                String imageUrl = wheelItem.prizeCategory.imageUrl;

                // An imageUrl equal to "fake_prize" loads a bundled drawable. Any other value is
                // loaded by Glide at icon size, cached on disk and shown without a fade.
                Glide.with(getContext())
                        .load(imageUrl.equals("fake_prize") ? R.drawable.fake_prize : imageUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(iconWidthPx, iconHeightPx)
                        .dontAnimate()
                        .into(imageView);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    @NonNull
    private ImageView getSeparatorImageView(@NonNull WheelItem wheelItem) {
        ImageView imageView = getImageView(true);
        imageView.setBackgroundResource(R.drawable.wheel_separator);
        WheelLayoutParams layoutParams = (WheelLayoutParams) imageView.getLayoutParams();
        layoutParams.height = separatorHeightPx;
        layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        layoutParams.wheelItem = wheelItem;
        return imageView;
    }

    /**
     * Each category is followed by a separator. Item positions are then recomputed and the
     * timestamp reset.
     */
    private void buildItems(@NonNull PrizeCategory[] prizeCategories) {
        wheelItems.clear();
        for (PrizeCategory category : prizeCategories) {
            WheelItem item = new WheelItem();
            wheelItems.add(item);
            item.prizeCategory = category;
            wheelItems.add(new WheelItem());
        }
        calculateTotalWheelSpin();
        lastUpdateMillis = System.currentTimeMillis();
    }

    /**
     * Lays the items end to end from 0. Example at density 1 with two prizes: tops are 0, 130, 150
     * and 280, and totalWheelSpinPx is 300.
     */
    private void calculateTotalWheelSpin() {
        totalWheelSpinPx = 0;
        for (WheelItem wheelItem : wheelItems) {
            int height = wheelItem.prizeCategory == null ? separatorHeightPx : iconHeightPx;
            wheelItem.top = totalWheelSpinPx;
            wheelItem.bottom = wheelItem.top + height;
            totalWheelSpinPx += height;
        }
        lastUpdateMillis = System.currentTimeMillis();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Views are placed before the children draw, so each frame shows the positions computed
        // for that frame.
        updateItemsPositions();
        super.onDraw(canvas);
    }

    private void fireLotteryStart() {
        if (eventsListener != null) {
            eventsListener.onLotteryStart();
        }
    }

    private void fireLotteryFinished() {
        if (eventsListener != null) {
            eventsListener.onLotteryFinished();
        }
    }

    private void fireFlipperAndPinCollision() {
        if (eventsListener != null) {
            eventsListener.onFlipperAndPinCollision();
        }
    }

    /**
     * A lottery cannot start while locked or while one is already running. The stop point is drawn
     * from [0.15, 0.85) of the icon height.
     */
    private void startLottery(float velocity) {
        if (!isLocked && !isLotteryInProgress) {
            this.velocity = velocity;
            lotteryStoppingPoint = 0.15f + (new Random().nextFloat() * 0.7f);
            isLotteryInProgress = true;
            invalidate();
            fireLotteryStart();
        }
    }

    /**
     * Advances spin by velocity, wraps it into one turn and binds views to the items overlapping
     * the viewport. It returns early when there are no items, or when the wheel is stopped or
     * locked and no update is flagged.
     */
    private void updateItemsPositions() {
        if (wheelItems.size() == 0) return;
        if (Math.abs(VELOCITY_STOPPED - velocity) < COMPARE_EPSILON || isLocked) {
            if (!wheelUpdateNeeded) return;
        }
        // Restored or late-built lists may not have their total yet; the wrapping loops below need
        // a positive total.
        if (totalWheelSpinPx <= 0) calculateTotalWheelSpin();

        long now = System.currentTimeMillis();
        // Example: a 16 ms gap at 75 px/s lowers spin by 1.2 px.
        long millisDiff = now - lastUpdateMillis;
        lastUpdateMillis = now;

        if (prizeWheelItem != null) decelerateToPrize();

        // Free spinning faster than the base speed decays by 0.3% per frame; at or below the base
        // speed it keeps its velocity.
        if (isFreeSpinning && Math.abs(velocity) > freeSpinVelocity) {
            velocity *= 0.997;
        }
        // Velocities below one dp per second snap to zero and end free spinning.
        if (Math.abs(velocity) < minVelocity) {
            velocity = 0;
            isFreeSpinning = false;
        } else {
            spin = spin - (millisDiff * velocity / 1000);
        }

        // Example with a total of 300: spin -50 becomes 250 and spin 320 becomes 20.
        while (spin < 0) {
            spin = spin + totalWheelSpinPx;
        }
        while (spin > totalWheelSpinPx) {
            spin = spin - totalWheelSpinPx;
        }

        float viewPortHeight = track.getHeight() - track.getPaddingTop() - track.getPaddingBottom();
        // The viewport is centred on spin; spin is truncated to whole pixels first, so the views
        // do not shift by fractions of a pixel.
        float viewPortTop = (int) spin - viewPortHeight / 2;
        float viewPortBottom = viewPortTop + viewPortHeight;
        List<ImageView> allVisibleChildImageViews = gatherChildImageViewsToReuse();

        boolean firstPassDone = false;

        // Placement starts one turn higher. Each pass of the loop below lowers the viewport
        // coordinates by one turn, so the same items are laid out again as the next copy of the
        // strip.
        viewPortTop += totalWheelSpinPx;
        viewPortBottom += totalWheelSpinPx;

        boolean foundVisibleOverall = false;
        while (!foundVisibleOverall) {
            for (WheelItem wheelItem : wheelItems) {
                // Items before the first one that ends at or above the viewport top are skipped;
                // from then on every item is checked on all later passes.
                if (wheelItem.bottom <= viewPortTop) {
                    firstPassDone = true;
                }
                if (!firstPassDone) {
                    continue;
                }
                // Each item overlapping the viewport gets a view whose offset is measured from the
                // viewport top.
                if (wheelItem.bottom >= viewPortTop && wheelItem.top <= viewPortBottom) {
                    ImageView itemImageView = findReusableOrCreateImageView(allVisibleChildImageViews, wheelItem);
                    itemImageView.setId(generateViewId());
                    itemImageView.setTranslationY(wheelItem.top - viewPortTop);
                }
                // The scan stops at the first item that starts at or below the viewport bottom,
                // because all later items lie lower still.
                foundVisibleOverall = wheelItem.top >= viewPortBottom;
                if (foundVisibleOverall) {
                    break;
                }
            }
            if (!foundVisibleOverall) {
                viewPortTop -= totalWheelSpinPx;
                viewPortBottom -= totalWheelSpinPx;
            }
        }
        // Views not claimed this frame belonged to items that scrolled out and are returned to the
        // pool.
        releaseUnusedImageViews(allVisibleChildImageViews);

        wheelUpdateNeeded = false;
        // Requesting another draw keeps the animation running; once the wheel is stopped and
        // nothing is flagged, the next draw returns early.
        postInvalidate();
    }

    /**
     * The first phase brakes by a fixed factor per frame. Below the first threshold it computes a
     * wrapped stop position inside the prize icon and brakes by distance. Close to it and slow
     * enough, the wheel stops and any running lottery is finished 300 ms later.
     */
    private void decelerateToPrize() {
        if (prizeWheelItem != null) {
            isFreeSpinning = false;

            if (Math.abs(velocity) > decelerateFirstVelocityThreshold) {
                velocity *= DECELERATE_FIRST_VELOCITY_FACTOR;
            } else {
                if (Float.isNaN(stopSpinValue)) {
                    // Example: prize top 150, icon 130 px and stopping point 0.5 give 215, wrapped
                    // into [0, total].
                    stopSpinValue = prizeWheelItem.top + iconHeightPx * lotteryStoppingPoint;
                    while (stopSpinValue < 0) {
                        stopSpinValue = stopSpinValue + totalWheelSpinPx;
                    }
                    while (stopSpinValue > totalWheelSpinPx) {
                        stopSpinValue = stopSpinValue - totalWheelSpinPx;
                    }
                }
                // The distance is taken on the raw values without going around the wheel.
                float spinToStop = Math.abs(stopSpinValue - spin);

                if (spinToStop < iconHeightPx * 4 && velocity > decelerateMinVelocity) {
                    // Example with a 130 px icon: a distance of 260 px gives 1 - 0.5 / 75 ≈ 0.993.
                    // Below about 3.5 px the factor drops under 0.5 and velocity is set to zero.
                    float aSpin = 1 - (iconHeightPx / spinToStop) / FREE_SPIN_VELOCITY_DP;
                    if (aSpin > 0.5f) {
                        velocity *= aSpin;
                    } else {
                        velocity = 0;
                    }
                }

                // Within the distance threshold and under the second velocity threshold, the wheel
                // stops outright.
                if (spinToStop < decelerateDistanceToPrizeThreshold && Math.abs(velocity) < decelerateSecondVelocityThreshold) {
                    velocity = 0;
                    if (isLotteryInProgress) {
                        // The lottery flag stays set for the 300 ms delay, so touch stays blocked
                        // until the finish event has fired.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fireLotteryFinished();
                                isLotteryInProgress = false;
                            }
                        }, 300);
                    }
                }
            }
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.spin = spin;
        savedState.velocity = velocity;
        savedState.stopSpinValue = stopSpinValue;
        savedState.isLocked = isLocked;
        savedState.isMonochrome = isMonochrome;
        savedState.isLotteryInProgress = isLotteryInProgress;
        savedState.isFreeSpinning = isFreeSpinning;
        savedState.arePrizesInitialized = arePrizesInitialized;
        savedState.prizeWheelItem = prizeWheelItem;
        savedState.wheelItems = new ArrayList<>(wheelItems);
        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        spin = savedState.spin;
        velocity = savedState.velocity;
        stopSpinValue = savedState.stopSpinValue;
        isLocked = savedState.isLocked;
        isMonochrome = savedState.isMonochrome;
        // Monochrome is restored at its final level without animating, and the image visibility
        // and filters are set to match.
        monochromeLevel = isMonochrome ? 0 : 1;
        flipper.setVisibility(isMonochrome ? GONE : VISIBLE);
        flipper_hole.setVisibility(!isMonochrome ? VISIBLE : GONE);
        applyMonochromeLevel();
        isLotteryInProgress = savedState.isLotteryInProgress;
        isFreeSpinning = savedState.isFreeSpinning;
        arePrizesInitialized = savedState.arePrizesInitialized;
        // After a trip through a Parcel the target is a separate object from the list entries;
        // decelerateToPrize reads only its top, which was saved with it.
        prizeWheelItem = savedState.prizeWheelItem;
        wheelItems.clear();
        wheelItems.addAll(savedState.wheelItems);
        // Recomputing the item positions with the current pixel sizes replaces the saved top and
        // bottom values.
        calculateTotalWheelSpin();

        wheelUpdateNeeded = true;
        lastUpdateMillis = System.currentTimeMillis();
    }

    public interface EventsListener {
        void onLotteryStart();

        void onLotteryFinished();

        void onFlipperAndPinCollision();
    }

    /**
     * Marks a track child as a prize or separator slot, fixed at creation, and records the item it
     * currently shows; null means the slot is free.
     */
    public static class WheelLayoutParams extends LayoutParams {
        private final boolean isSeparator;
        private WheelItem wheelItem;

        public WheelLayoutParams(int width, int height, boolean isSeparator) {
            super(width, height);
            this.isSeparator = isSeparator;
        }
    }

    /**
     * Holds the item's vertical range in pixels from the wheel start. A null category means a
     * separator.
     */
    private static class WheelItem {
        float top;
        float bottom;
        PrizeCategory prizeCategory;
    }

    /**
     * Keeps the wheel's motion, flags and items across recreation; the fields are written and read
     * in the same fixed order.
     */
    public static class SavedState extends View.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        float spin;
        float velocity;
        float stopSpinValue;
        boolean isLocked;
        boolean isMonochrome;
        boolean isLotteryInProgress;
        boolean isFreeSpinning;
        boolean arePrizesInitialized;
        WheelItem prizeWheelItem;
        List<WheelItem> wheelItems = new ArrayList<>();

        /**
         * The reads must follow writeToParcel's order exactly: three floats, five booleans, the
         * target item, then the list.
         */
        private SavedState(Parcel in) {
            super(in);
            spin = in.readFloat();
            velocity = in.readFloat();
            stopSpinValue = in.readFloat();
            isLocked = ParcelableUtils.readBool(in);
            isMonochrome = ParcelableUtils.readBool(in);
            isLotteryInProgress = ParcelableUtils.readBool(in);
            isFreeSpinning = ParcelableUtils.readBool(in);
            arePrizesInitialized = ParcelableUtils.readBool(in);
            prizeWheelItem = WHEEL_ITEM_WRITER_READER.readValueFromParcel(in);
            ParcelableUtils.readList(in, wheelItems, WHEEL_ITEM_WRITER_READER);
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeFloat(spin);
            out.writeFloat(velocity);
            out.writeFloat(stopSpinValue);
            ParcelableUtils.writeBool(out, isLocked);
            ParcelableUtils.writeBool(out, isMonochrome);
            ParcelableUtils.writeBool(out, isLotteryInProgress);
            ParcelableUtils.writeBool(out, isFreeSpinning);
            ParcelableUtils.writeBool(out, arePrizesInitialized);
            WHEEL_ITEM_WRITER_READER.writeValueToParcel(out, prizeWheelItem);
            ParcelableUtils.writeList(out, wheelItems, WHEEL_ITEM_WRITER_READER);
        }
    }
}
