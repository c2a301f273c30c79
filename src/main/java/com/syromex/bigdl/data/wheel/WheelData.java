/*
 * Caches the logged-in member's wheel spin count and the wheel's prize categories, fetches them
 * with network requests, and reports results as events sent through postEvent
 * (requestOldPrizesList uses a callback instead). Each broadcast of the spin count also refreshes
 * the midnight countdown and the launcher icon badge. Prize lists pass through
 * onPreloadImagesEvent, which waits for Glide to cache every image, so a PrizesListEvent arrives
 * only after the images load, fail or time out. requestSpinTheWheel posts a WheelSpunPrizeEvent,
 * and when the spin request fails it looks the prize up by correlation id. clear resets all cached
 * state.
 */
package com.syromex.bigdl.data.wheel;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.PrizeCategory;
import com.syromex.bigdl.core.model.PrizeList;
import com.syromex.bigdl.core.model.SpinCount;
import com.syromex.bigdl.data.BaseDataProvider;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.view.wheel.WheelPrize;
import com.pgssoft.gimbus.Subscribe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import rx.Observable;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class WheelData extends BaseDataProvider {

    private static final boolean LOG = false;
    /**
     * Upper bound of 10,000 ms on how long onPreloadImagesEvent waits for prize images before it
     * posts a failed PrizesListEvent.
     */
    private static final long WHEEL_DATA_LOAD_TIMEOUT = TimeUnit.SECONDS.toMillis(10l);

    @Bean
    AnalyticsData analyticsData;

    /**
     * Last spin count from the server, or null before the first successful fetch and after clear;
     * its totalSpinsLeft is forced to 0 when canPlay is false.
     */
    private SpinCount spinCountData;
    /**
     * Wall-clock millis of the last successful spin count fetch; requestSpinData fetches again
     * once this is more than an hour old.
     */
    private long lastSpinCountDataUpdate;
    /**
     * Set only after onPreloadImagesEvent sees every image load; together with a non-null
     * prizesList it lets requestAvailablePrizesData post the list at once.
     */
    private boolean prizeImagesPrecached;

    /**
     * Only preloadPrizesAndImages stores categories here; the field is null until that succeeds
     * and again after clear.
     */
    @Nullable
    private PrizeCategory[] prizesList;

    /**
     * Returns the single WheelData_ instance, created with the application as its context.
     */
    public static WheelData getInstance() {
        return WheelData_.getInstance_(BaseApp_.getInstance());
    }

    protected WheelData() {
        // Clears any launcher badge left over when nobody is logged in at creation.
        if (!MemberData.getInstance().isUserLogged()) {
            updateAppIconBadge(0);
        }
    }

	/*=========
     * Public methods
     */

    /**
     * Always reports the wheel data as ready.
     */
    public Observable<Boolean> isWheelDataReady() {
        return Observable.just(true);
    }

    @Override
    public void clear() {
        // Zeroing these makes the next requestSpinData fetch again, and makes the next prize
        // request fetch the list and preload its images again.
        lastSpinCountDataUpdate = 0;
        spinCountData = null;
        prizesList = null;
        prizeImagesPrecached = false;
    }

    public void requestSpinData(@Nullable final Object tag, boolean forceUpdate) {
        // Nothing is posted at all when no member is logged in.
        if (MemberData.getInstance().isUserLogged()) {
            // Example: with the last fetch 61 minutes ago and forceUpdate false, needsData is
            // false and stale is true, so a request is made; at 59 minutes the cached data is
            // broadcast instead.
            boolean needsData = forceUpdate || spinCountData == null;
            boolean stale = !needsData && (System.currentTimeMillis() - lastSpinCountDataUpdate) > TimeUnit.HOURS.toMillis(1);
            final boolean shouldMakeRequest = needsData || stale;

            if (shouldMakeRequest) {
                // A refreshing event with no data goes out before the fetch so listeners can tell
                // that one is under way.
                postEvent(new SpinCountDataEvent(tag, true, null));

                new WheelSpinCountRequest() {
                    @Override
                    protected void success(SpinCount data) {
                        spinCountData = data;
                        // A member who can't play is treated as having no spins, which keeps
                        // getSpinCount and the badge at 0.
                        spinCountData.totalSpinsLeft = spinCountData.canPlay ? spinCountData.totalSpinsLeft : 0;

                        lastSpinCountDataUpdate = System.currentTimeMillis();

                        broadcastSpinCountData(tag);
                    }

                    @Override
                    protected void failure() {
                        // On failure the previously cached data is broadcast with the same tag; if
                        // that cache is null, it is reported as zeros.
                        broadcastSpinCountData(tag);
                    }

                }.start();
            } else {
                broadcastSpinCountData(tag);
            }
        }
    }

    /**
     * Posts the cached data with refreshing false, restarts or stops the countdown through
     * updateCounter, then sets the badge from getSpinCount; a null cache gives a false/0/null
     * event and removes the badge.
     */
    public void broadcastSpinCountData(@Nullable Object tag) {
        postEvent(new SpinCountDataEvent(tag, false, spinCountData));
        updateCounter();
        updateAppIconBadge(getSpinCount());
    }


    public int getSpinCount() {
        // Also returns 0 when the stored profile preference says logged out, even if data is
        // cached.
        return spinCountData == null || !BaseApp_.getInstance().profilePrefs.isLogged().get() ? 0 : spinCountData.totalSpinsLeft;
    }


    public boolean haveDataPrecached() {
        return prizesList != null && prizeImagesPrecached;
    }


    public boolean canPlay() {
        return spinCountData != null && BaseApp_.getInstance().profilePrefs.isLogged().get() && spinCountData.canPlay;
    }


    public boolean shared() {
        return spinCountData != null && BaseApp_.getInstance().profilePrefs.isLogged().get() && spinCountData.shared;
    }


    public boolean cheatDetected() {
        // True when the server sent a non-empty message along with the spin count.
        return spinCountData != null && BaseApp_.getInstance().profilePrefs.isLogged().get() &&
                !TextUtils.isEmpty(spinCountData.message);
    }


    public boolean haveCachedSpinCountData() {
        // Unlike getSpinCount and canPlay, this ignores the logged-in preference.
        return spinCountData != null;
    }


    public void preloadPrizesAndImages() {
        new AvailablePrizesRequest() {

            @Override
            protected void success(PrizeCategory[] prizeCategories) {
                prizesList = prizeCategories;
                DisplayMetrics displayMetrics = BaseApp_.getInstance().getResources().getDisplayMetrics();
                // Converts 130 dp to pixels for the current density, e.g. 260 px at a density of
                // 2.0; the result is truncated to an int.
                int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, displayMetrics);
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, displayMetrics);
                // Hands the categories to onPreloadImagesEvent through the event bus with no tag,
                // so the resulting PrizesListEvent is untagged.
                BaseApp_.eventBus.postTo(new PreloadImagesEvent(null, prizeCategories, width, height), WheelData.this);
            }

            @Override
            protected void failure() {
                postEvent(new PrizesListEvent(null, null));
            }
        }.start();
    }


    public void requestAvailablePrizesData(@Nullable final Object tag, final int width, final int height) {
        // Three paths: a cached list whose images are done is posted at once; a cached list
        // without preloaded images is preloaded again at the caller's size; with no list, it is
        // fetched first.
        if (prizesList != null) {
            if (prizeImagesPrecached) {
                postEvent(new PrizesListEvent(tag, prizesList));
            } else {
                BaseApp_.eventBus.postTo(new PreloadImagesEvent(tag, prizesList, width, height), WheelData.this);
            }
        } else {
            new AvailablePrizesRequest() {

                @Override
                protected void success(PrizeCategory[] prizeCategories) {
                    // Unlike preloadPrizesAndImages, this path does not store the categories in
                    // prizesList, so later calls fetch again until that method has run.
                    BaseApp_.eventBus.postTo(new PreloadImagesEvent(tag, prizeCategories, width, height), WheelData.this);
                }

                @Override
                protected void failure() {
                    postEvent(new PrizesListEvent(tag, null));
                }
            }.start();
        }
    }

    /**
     * tag is the correlation id sent with the spin and later used to find the prize in the prize
     * list; prizes are the categories drawn on the wheel, and the won prize is checked against
     * them.
     */
    public void requestSpinTheWheel(@NonNull final String tag, @Nullable final LatLng geoPoint, final PrizeCategory[] prizes) {
        Timber.d("correlationid for prize %s", tag);

        new SpinTheWheelRequest(geoPoint, tag) {
            @Override
            protected void success(WheelPrize wonPrize) {
                // A prize that is not on the wheel is shown as the fake prize
                if (!checkWheelPrize(wonPrize, prizes)) {
                    PrizeCategory fakePrizeCategory = PrizeCategory.buildFakePrizeCategory();
                    // Only the type is replaced with the fake category's id; the prize's other
                    // fields are kept.
                    wonPrize.type = fakePrizeCategory.id;
                }

                postSuccessEvent(wonPrize);
            }

            @Override
            protected boolean handleVolleyError(VolleyError volleyError) {
                // Returns true for errors the base class handles, for any status of 401 or more,
                // and for a 400 whose JSON body has a message; it returns false for anything else.
                if (!super.handleVolleyError(volleyError)) {
                    if (isHttpUnrecoverableError(volleyError)) {
                        postFailureEvent();
                    } else {
                        NetworkResponse response = volleyError.networkResponse;
                        // Example: a 400 whose body is a JSON object with a message field posts a
                        // failure carrying that text; a 400 with no body, an unparsable body or no
                        // message key falls through to false.
                        if (response != null && response.statusCode == 400) {
                            if (response.data != null) {
                                JsonParser jsonParser = new JsonParser();
                                JsonElement jsonElement = null;
                                try {
                                    // Decodes the body with the platform default charset; a parse
                                    // failure is only logged and leaves jsonElement null.
                                    jsonElement = jsonParser.parse(new String(response.data));
                                } catch (JsonParseException e) {
                                    Timber.w(e, "Unreadable error body");
                                }
                                JsonObject jsonObject = jsonElement != null && jsonElement.isJsonObject() ? jsonElement.getAsJsonObject() : null;
                                if (jsonObject != null && jsonObject.has("message")) {
                                    postFailureEvent(jsonObject.get("message").getAsString());
                                    return true;
                                }
                            }
                        }
                        // Reached for statuses below 400, for a 400 without a usable message, and
                        // for errors with no network response.
                        return false;
                    }
                }
                return true;
            }

            @Override
            protected void failure() {
                // Look the prize up in the prize list after a short delay
                WheelData.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // One second after the spin request fails, this fetches the prize list for
                        // this tag so a prize recorded under it can still be reported.
                        new ListPrizeRequest(tag) {
                            @Override
                            protected void success(PrizeList newPrizeList) {
                                WheelPrize wheelPrize = null;
                                // A single result is accepted only if its correlation id equals
                                // tag; zero or several results go through findNewWheelPrize, so an
                                // empty list ends in a failure event.
                                if (newPrizeList.results.size() == 1) {
                                    WheelPrize tmpWheelPrize = newPrizeList.results.get(0);
                                    if (TextUtils.equals(tmpWheelPrize.correlationId, tag)) {
                                        wheelPrize = tmpWheelPrize;
                                    }
                                } else {//find the new prize amongst all prizes
                                    wheelPrize = findNewWheelPrize(tag, newPrizeList);
                                }
                                if (wheelPrize != null) {
                                    // A prize that is not on the wheel is shown as the fake prize
                                    if (!checkWheelPrize(wheelPrize, prizes)) {
                                        PrizeCategory fakePrizeCategory = PrizeCategory.buildFakePrizeCategory();
                                        wheelPrize.type = fakePrizeCategory.id;
                                    }

                                    postSuccessEvent(wheelPrize);
                                } else {
                                    postFailureEvent();
                                }
                            }

                            @Override
                            protected void failure() {
                                postFailureEvent();
                            }
                        }.start();
                    }
                }, 1000);
            }

            // Linear search by category id; an empty prizes array returns false, so the prize is
            // then shown as the fake prize.
            boolean checkWheelPrize(WheelPrize wheelPrize, PrizeCategory[] prizes) {
                boolean found = false;
                for (PrizeCategory prizeCategory : prizes) {
                    if (prizeCategory.id.equals(wheelPrize.type)) {
                        found = true;
                        break;
                    }
                }
                return found;
            }


            // A null wonPrize is how listeners tell failure from success.
            void postFailureEvent() {
                postEvent(new WheelSpunPrizeEvent(tag, null));

            }

            void postFailureEvent(String message) {
                postEvent(new WheelSpunPrizeEvent(tag, null, message));
            }

            void postSuccessEvent(WheelPrize wheelPrize) {
                postEvent(new WheelSpunPrizeEvent(tag, wheelPrize));
            }

            // Removes every result whose correlationId differs, changing the passed list itself,
            // and returns the first one left; null results give null. Example: results A(x),
            // B(tag), C(tag) leave B and C, and B is returned.
            WheelPrize findNewWheelPrize(@NonNull final String correlationId, @NonNull PrizeList newPrizeList) {
                WheelPrize newWheelPrize = null;
                if (newPrizeList.results != null && correlationId != null) {
                    for (Iterator<WheelPrize> i = newPrizeList.results.iterator(); i.hasNext(); ) {
                        WheelPrize prize = i.next();
                        if (!TextUtils.equals(correlationId, prize.correlationId)) {
                            i.remove();
                        }
                    }
                    if (!newPrizeList.results.isEmpty()) {
                        newWheelPrize = newPrizeList.results.get(0);
                    }
                }
                return newWheelPrize;
            }

            boolean isHttpUnrecoverableError(VolleyError volleyError) {
                // Any status from 401 upward, such as 401, 404 or 500, counts as unrecoverable;
                // 400 does not.
                return volleyError.networkResponse != null && volleyError.networkResponse.statusCode >= 401;
            }
        }.start();
    }


    /**
     * Receives the result of requestOldPrizesList; tag is passed back unchanged.
     */
    public interface OldPrizeListCallback {

        void onListLoaded(Object tag, PrizeList prizeListData);

        void onError(Object tag);
    }


    public void requestOldPrizesList(@Nullable final Object tag, final OldPrizeListCallback callback) {
        new ListPrizeRequest() {
            @Override
            protected void success(PrizeList prizeList) {
                // With a null callback the request still runs and its result is discarded.
                if (callback != null) {
                    callback.onListLoaded(tag, prizeList);
                }
            }

            @Override
            protected void failure() {
                if (callback != null) {
                    callback.onError(tag);
                }
            }
        }.start();
    }

    /**
     * Recomputes and posts the current WheelCounterEvent, and restarts the per-second tick when a
     * countdown applies.
     */
    public void requestCounterEvents() {
        updateCounter();
    }

    /*=========
     * Private methods
     */

    Runnable updateCounterRunnable = new Runnable() {
        @Override
        public void run() {
            // The tick reschedules itself only while the app is in the foreground; in the
            // background it stops until updateCounter is called again.
            if (BaseApp_.getInstance().isForeground()) {
                updateCounter();
            }
        }
    };

    void updateCounter() {
        // A countdown runs only for a logged-in member who can't play or has no spins left;
        // otherwise NO_COUNTDOWN is posted, and since the runnable then takes this branch and
        // reschedules nothing, the ticking stops.
        if (MemberData.getInstance().isUserLogged() && (!canPlay() || getSpinCount() <= 0)) {
            // Removing the runnable first keeps repeated calls from stacking several pending
            // ticks.
            uiThread.removeCallbacks(updateCounterRunnable);
            long current = new DateTime().getMillis();
            // Aligns the next tick to the next whole second: at current 12,345,678 ms, next is
            // 12,346,000 and the delay is 322 ms; exactly on a second the delay is 0.
            long next = (long) (Math.ceil(current / 1000.0) * 1000);
            uiThread.postDelayed(updateCounterRunnable, next - current);

            // The countdown targets the next midnight in UTC, not local time: at 23:00 UTC,
            // leftTimeMillis is 3,600,000.
            long midnightTimeInMillis = new DateTime(DateTimeZone.UTC).withTimeAtStartOfDay().plusDays(1).getMillis();
            long leftTimeMillis = midnightTimeInMillis - current;
            postEvent(new WheelCounterEvent(leftTimeMillis));
        } else {
            postEvent(new WheelCounterEvent(WheelCounterEvent.NO_COUNTDOWN));
        }
    }

    void updateAppIconBadge(int count) {
        ShortcutBadger shortcutBadger = ShortcutBadger.with(BaseApp_.getInstance());
        // A count of 0 removes the badge instead of showing zero.
        if (count == 0) {
            shortcutBadger.remove();
        } else {
            shortcutBadger.count(count);
        }
    }

    @Subscribe(2)
    void onPreloadImagesEvent(final PreloadImagesEvent event) {
        // URLs still loading, held in a set so that each duplicate URL is loaded once; it is also
        // the lock guarding both collections between the Glide callbacks and this polling thread.
        final Set<String> pending = new HashSet<>();
        final List<Exception> exception = new ArrayList<>(1);
        for (PrizeCategory category : event.prizeCategories) {
            // Fake image url signals that this is only fake prize, we shouldn't preload image
            if (!category.imageUrl.contentEquals("fake_prize")) {
                pending.add(category.imageUrl);
            }
        }

        for (final String imageUrl : pending) {
            // Glide loads are started on the main thread
            uiThread.post(new Runnable() {
                @Override
                public void run() {
                    Glide.with(BaseApp_.getInstance())
                            .load(imageUrl)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .dontAnimate()
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    synchronized (pending) {
                                        // A failed URL stays in pending, so the polling loop below
                                        // sees a non-empty set and reports the recorded error.
                                        exception.add(e);
                                    }
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    synchronized (pending) {
                                        pending.remove(imageUrl);
                                    }
                                    return false;
                                }
                            }).into(event.width, event.height);
                }
            });
        }
        // Polls every 300 ms: success once pending is empty, failure on the first recorded error,
        // and failure after 10 s otherwise; with no URLs to load, success follows the first sleep.
        final long timeLimit = System.currentTimeMillis() + WHEEL_DATA_LOAD_TIMEOUT;
        while (true) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // Ignore
            }
            synchronized (pending) {
                if (pending.isEmpty()) {
                    break;
                } else if (!exception.isEmpty()) {
                    // At least one exception, pick first and just display error
                    Timber.e(exception.get(0), "Wheel image preload failed");
                    postEvent(new PrizesListEvent(event.tag, null));
                    return;
                }
            }
            // Checked outside the lock after each poll, so a timeout can be noticed up to about
            // 300 ms late.
            if (System.currentTimeMillis() > timeLimit) {
                postEvent(new PrizesListEvent(event.tag, null));
                return;
            }
        }
        postEvent(new PrizesListEvent(event.tag, event.prizeCategories));
        // Set after the event is posted, whether or not prizesList holds these categories.
        prizeImagesPrecached = true;
    }

    /**
     * Carries the categories to preload and the target pixel size to onPreloadImagesEvent, plus
     * the caller's tag, which is echoed in the resulting PrizesListEvent.
     */
    protected static class PreloadImagesEvent {
        @Nullable
        final Object tag;
        @NonNull
        final PrizeCategory[] prizeCategories;
        final int width;
        final int height;


        public PreloadImagesEvent(@Nullable Object tag, @NonNull PrizeCategory[] prizeCategories, int width, int height) {
            this.tag = tag;
            this.prizeCategories = prizeCategories;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Snapshot of a SpinCount for listeners; a null SpinCount gives canPlay false, zero spins,
     * shared false and a null message, and refreshing is true only for the event posted before a
     * fetch.
     */
    public static class SpinCountDataEvent {
        @Nullable
        public final Object tag;
        public final boolean refreshing;
        public final boolean canPlay;
        public final int totalSpinsLeft;
        public final boolean shared;
        public final String message;


        public SpinCountDataEvent(@Nullable Object tag, boolean refreshing, @Nullable SpinCount spinCountData) {
            this.tag = tag;
            this.refreshing = refreshing;
            this.canPlay = spinCountData != null && spinCountData.canPlay;
            this.totalSpinsLeft = spinCountData == null ? 0 : spinCountData.totalSpinsLeft;
            this.shared = spinCountData != null && spinCountData.shared;
            this.message = spinCountData == null ? null : spinCountData.message;
        }
    }

    /**
     * A null prizesList means fetching the list or preloading its images failed.
     */
    public static class PrizesListEvent {
        @Nullable
        public final Object tag;
        @Nullable
        public final PrizeCategory[] prizesList;


        public PrizesListEvent(@Nullable Object tag, @Nullable PrizeCategory[] prizesList) {
            this.tag = tag;
            this.prizesList = prizesList;
        }
    }

    /**
     * wonPrize is null on failure; message is set only by the three-argument constructor, which
     * carries the message from a 400 response.
     */
    public static class WheelSpunPrizeEvent {
        @Nullable
        public final Object tag;
        @Nullable
        public final WheelPrize wonPrize;
        @Nullable
        public String message;


        public WheelSpunPrizeEvent(@Nullable Object tag, @Nullable WheelPrize wonPrize) {
            this.tag = tag;
            this.wonPrize = wonPrize;
        }


        public WheelSpunPrizeEvent(@Nullable Object tag, @Nullable WheelPrize wonPrize, @Nullable String message) {
            this.message = message;
            this.wonPrize = wonPrize;
            this.tag = tag;
        }
    }

    public static class WheelCounterEvent {
        /**
         * Sentinel of -1 meaning no countdown; any other millisUntilFinished is the time left
         * until the next UTC midnight.
         */
        public static final long NO_COUNTDOWN = -1;
        public long millisUntilFinished;


        public WheelCounterEvent(long millisUntilFinished) {
            this.millisUntilFinished = millisUntilFinished;
        }
    }
}
