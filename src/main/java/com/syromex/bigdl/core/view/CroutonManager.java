/*
 * Shows short notification banners ("croutons") at the top of one activity, one queued message at
 * a time, with sticky banners that stay until replaced or removed. Callers on any thread queue a
 * crouton and post a message; every view change then happens in handleMessage on the main looper.
 * The chain runs DISPLAY_CROUTON, ADD_CROUTON_TO_VIEW (slide in, then a timed REMOVE_CROUTON),
 * REMOVE_CROUTON (slide out), REMOVE_CROUTON_FROM_VIEW (detach, then DISPLAY_CROUTON again for the
 * next one). The pendingCroutons queue is also the lock that guards it and stickyCrouton.
 */
package com.syromex.bigdl.core.view;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syromex.bigdl.R;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;

import javax.annotation.concurrent.Immutable;

/**
 * Utility class to create notifications in activities
 *
 */

public class CroutonManager extends Handler {

    /**
     * Message codes for the display chain; each stage posts the code of the next stage.
     */
    static final int ADD_CROUTON_TO_VIEW = 2;
    static final int DISPLAY_CROUTON = 1;
    static final int REMOVE_CROUTON = 3;
    static final int REMOVE_CROUTON_FROM_VIEW = 4;

    public static final Style STYLE_DEFAULT = new Style(Style.BACKGROUND_COLOR_DEFAULT, Style.DURATION_SHORT);

    public static final Style STYLE_ERROR = new Style(Style.BACKGROUND_COLOR_ERROR, Style.DURATION_LONG);

    public static final Style STYLE_CONFIRMATION = new Style(Style.BACKGROUND_COLOR_CONFIRMATION, Style.DURATION_SHORT);

    public static final Style STYLE_NO_INTERNET = new Style(Style.BACKGROUND_COLOR_ERROR, Style.DURATION_STICKY);

    /**
     * Created once on first use when the activity gives no container of its own, then reused for
     * later croutons.
     */
    FrameLayout activityOverlay;

    /**
     * The head is the non-sticky crouton being shown (its view is set) or the next one to show; it
     * stays queued until its view is detached.
     */
    final Queue<Crouton> pendingCroutons = new LinkedList<>();

    /**
     * Sticky croutons leave the queue as soon as they are shown, so they are tracked here until
     * replaced or removed.
     */
    Crouton stickyCrouton = null;

    /**
     * Weak so the manager does not keep a finished activity alive; every use must handle it being
     * cleared.
     */
    @NonNull
    final WeakReference<BaseActivity> baseActivityRef;

    public CroutonManager(@NonNull BaseActivity baseActivity) {
        // Bound to the main looper, so handleMessage and the view work run on the UI thread
        // whichever thread posts.
        super(Looper.getMainLooper());
        this.baseActivityRef = new WeakReference<BaseActivity>(baseActivity);
    }

    public void showCrouton(@NonNull CharSequence message, @NonNull Style style) {
        synchronized (pendingCroutons) {
            pendingCroutons.offer(new Crouton(message, style));
            sendMessage(obtainMessage(DISPLAY_CROUTON));
        }
    }

    /**
     * The field is cleared at once, while the animated removal runs later on the main thread.
     */
    public void removeStickyCrouton() {
        synchronized (pendingCroutons) {
            if (stickyCrouton != null) {
                sendMessage(obtainMessage(REMOVE_CROUTON, stickyCrouton));
                stickyCrouton = null;
            }
        }
    }

    public void clearAllCroutons() {
        synchronized (pendingCroutons) {
            // Dropping pending messages also cancels the timed REMOVE_CROUTON of the crouton on
            // screen, so the queue head is removed explicitly below.
            removeMessages(DISPLAY_CROUTON);
            removeMessages(ADD_CROUTON_TO_VIEW);
            removeMessages(REMOVE_CROUTON);
            removeMessages(REMOVE_CROUTON_FROM_VIEW);
            if (!pendingCroutons.isEmpty()) {
                // Only the head can have a view; the other queued croutons were never added, so
                // clearing the queue is enough for them.
                sendMessage(obtainMessage(REMOVE_CROUTON, pendingCroutons.peek()));
                pendingCroutons.clear();
            }
            removeStickyCrouton();
        }
    }

    @Override
    public void handleMessage(Message message) {
        // Messages carrying no crouton are ignored, not failed.
        switch (message.what) {
            default:
                super.handleMessage(message);
                return;

            case DISPLAY_CROUTON:
                displayCrouton();
                return;

            case ADD_CROUTON_TO_VIEW:
                if (message.obj != null)
                    addCroutonToView((Crouton) message.obj);
                return;

            case REMOVE_CROUTON:
                if (message.obj != null)
                    removeCrouton((Crouton) message.obj);
                return;

            case REMOVE_CROUTON_FROM_VIEW:
                if (message.obj != null)
                    removeCroutonFromView((Crouton) message.obj);
                return;
        }
    }

    /**
     * Calling this again while the head is already on screen does nothing, because its view is
     * set; this keeps one non-sticky crouton visible at a time.
     */
    void displayCrouton() {
        synchronized (pendingCroutons) {
            Crouton crouton = pendingCroutons.peek();
            if (crouton != null) {
                // Any duration at or below DURATION_STICKY (-1) counts as sticky; a duration of 0
                // is treated as a timed crouton.
                if (crouton.style.duration <= Style.DURATION_STICKY) {
                    if (stickyCrouton != null) {
                        // A new sticky crouton replaces the previous one, which is animated out.
                        sendMessage(obtainMessage(REMOVE_CROUTON, stickyCrouton));
                    }
                    stickyCrouton = crouton;
                    pendingCroutons.poll();
                    assert crouton.view == null;
                }
                // After polling a sticky one, this still refers to it, so it is added to the view
                // too.
                if (crouton.view == null) {
                    sendMessage(obtainMessage(ADD_CROUTON_TO_VIEW, crouton));
                }
            }
        }
    }

    void addCroutonToView(@NonNull final Crouton crouton) {
        if (crouton.view == null) {
            synchronized (pendingCroutons) {
                // The lock keeps another thread from changing the queue or sticky state while the
                // view is built and attached.
                ViewGroup croutonContainer = getCroutonContainer();
                crouton.view = createCroutonView(crouton, croutonContainer);
                croutonContainer.addView(crouton.view);

                crouton.view.requestLayout();
                ViewTreeObserver observer = crouton.view.getViewTreeObserver();
                if (observer != null) {
                    // The entry animation needs the measured height, which is only known after
                    // layout, so the work waits for the next layout pass.
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver
                            .OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            ViewTreeObserver observer = crouton.view.getViewTreeObserver();
                            if (observer != null) {
                                // Removed at once so the animation and the removal timer start
                                // only once.
                                observer.removeOnGlobalLayoutListener(this);
                            }
                            crouton.view.setTranslationY(-crouton.view.getMeasuredHeight());
                            crouton.view.setAlpha(0f);
                            crouton.view.animate().setDuration(Style.ANIM_DURATION).setInterpolator
                                    (Style.inInterpolator).translationY(0f).alpha(1f);
                            if (crouton.style.duration > Style.DURATION_STICKY) {
                                // The removal is posted for the shown time plus the entry
                                // animation; for DURATION_SHORT that is 3000 + 200 = 3200 ms after
                                // layout.
                                sendMessageDelayed(obtainMessage(REMOVE_CROUTON, crouton), crouton
                                        .style.duration + Style.ANIM_DURATION);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Only croutons that have a view are animated out; the animation waits for a layout pass
     * forced by requestLayout.
     */
    void removeCrouton(@NonNull final Crouton crouton) {
        if (crouton.view != null) {
            synchronized (pendingCroutons) {
                crouton.view.requestLayout();
                ViewTreeObserver observer = crouton.view.getViewTreeObserver();
                if (observer != null) {
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver
                            .OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            ViewTreeObserver observer = crouton.view.getViewTreeObserver();
                            if (observer != null) {
                                observer.removeOnGlobalLayoutListener(this);
                            }

                            crouton.view.animate().setDuration(Style.ANIM_DURATION)
                                    .setInterpolator(Style.outInterpolator).translationY(-crouton
                                    .view.getMeasuredHeight()).alpha(0f);

                            // Detaching is posted for when the 200 ms exit animation ends, so the
                            // view is not removed mid-animation.
                            sendMessageDelayed(obtainMessage(REMOVE_CROUTON_FROM_VIEW, crouton),
                                    Style.ANIM_DURATION);
                        }
                    });
                }
            }
        }
    }

    void removeCroutonFromView(@NonNull Crouton crouton) {
        synchronized (pendingCroutons) {
            if (crouton.view != null) {
                removeCroutonFromParent(crouton);
            }
            // Does nothing for a sticky crouton, which is no longer queued; the following
            // DISPLAY_CROUTON then shows the next queued crouton.
            pendingCroutons.remove(crouton);
            sendMessage(obtainMessage(DISPLAY_CROUTON));
        }
    }

    /**
     * Returns null once the activity has been collected.
     */
    View createCroutonView(@NonNull Crouton crouton, @NonNull ViewGroup croutonContainer) {
        BaseActivity baseActivity = baseActivityRef.get();
        if (baseActivity == null) {
            return null;
        }
        // Inflated against the container for its layout params but not attached; the caller adds
        // it, and the layout's root must be a TextView.
        TextView view = (TextView) LayoutInflater.from(baseActivity).inflate(R.layout.crouton, croutonContainer, false);
        view.setText(crouton.message);
        view.setBackgroundColor(baseActivity.getResources().getColor(crouton.style.backgroundColorRes));
        return view;
    }

    /**
     * The activity's own container wins; otherwise a full-width overlay pinned to the top centre
     * is added over the content.
     */
    @SuppressLint("InflateParams")
    ViewGroup getCroutonContainer() {
        BaseActivity baseActivity = baseActivityRef.get();
        if (baseActivity == null) {
            return null;
        }
        ViewGroup viewGroup = baseActivity.getViewForCroutonBind();
        if (viewGroup != null) {
            return viewGroup;
        }
        if (activityOverlay == null) {
            activityOverlay = (FrameLayout) LayoutInflater.from(baseActivity).inflate(R.layout.crouton_container, null);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            baseActivity.addContentView(activityOverlay, lp);
        }
        return activityOverlay;
    }

    void removeCroutonFromParent(@NonNull Crouton crouton) {
        if (crouton.view != null) {
            ViewGroup parent = (ViewGroup) crouton.view.getParent();
            if (parent != null) {
                parent.removeView(crouton.view);
            }
        }
    }

    /**
     * A single queued message; view stays null until it is added to the screen.
     */
    static class Crouton {

        View view;

        @NonNull
        final CharSequence message;

        @NonNull
        final Style style;

        Crouton(@NonNull CharSequence message, @NonNull Style style) {
            this.message = message;
            this.style = style;
        }

    }

    @Immutable
    public static final class Style {

        public static int BACKGROUND_COLOR_DEFAULT = R.color.crouton_default;
        public static int BACKGROUND_COLOR_ERROR = R.color.crouton_error;
        public static int BACKGROUND_COLOR_CONFIRMATION = R.color.crouton_confirmation;
        public static long DURATION_SHORT = 3000L;
        public static long DURATION_LONG = 5000L;
        /**
         * Sentinel for croutons that stay until removed; see the comparison in displayCrouton.
         */
        public static long DURATION_STICKY = -1;

        /**
         * Length in milliseconds of both the slide-in and slide-out animations, also added to the
         * removal delays.
         */
        static long ANIM_DURATION = 200;

        static Interpolator inInterpolator = new DecelerateInterpolator();
        static Interpolator outInterpolator = new AccelerateDecelerateInterpolator();

        @ColorRes
        final int backgroundColorRes;

        final long duration;

        public Style(int backgroundColorRes, long duration) {

            this.backgroundColorRes = backgroundColorRes;
            this.duration = duration;
        }

    }

}
