/*
 * Loads deal lists, coupon details and nearby-coupon availability from the server, and falls back
 * to a local database cache when there is no connection or a request fails. Results arrive
 * asynchronously as event objects such as DealsListResult and CouponDetailsResult; requestDeals
 * returns the Config's requestId so callers can match the result. Successful list downloads are
 * merged with the deals the caller already holds and cached under a per-stream key, which the
 * offline workers read back. While pending offline coupon redemptions are being sent, new requests
 * are queued in afterRedeemingPendingOfflineDeals and replayed once the redemption event reports
 * completion.
 */
package com.syromex.bigdl.data.deal;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.app.ConnectionClassReceiver;
import com.syromex.bigdl.core.dao.Db;
import com.syromex.bigdl.core.dao.generated.CouponDetailsEntity;
import com.syromex.bigdl.core.dao.generated.DealEntity;
import com.syromex.bigdl.core.dao.generated.DealsListEntity;
import com.syromex.bigdl.core.dao.generated.OfflineCouponDataEntity;
import com.syromex.bigdl.core.model.Coupon;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.core.model.DealsList;
import com.syromex.bigdl.core.model.RestParam;
import com.syromex.bigdl.core.model.SavingStructure;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;
import com.syromex.bigdl.core.utils.ObjectsUtils;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.utils.map.MapUtils;
import com.syromex.bigdl.data.BaseDataProvider;
import com.pgssoft.gimbus.Subscribe;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.concurrent.Immutable;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

import timber.log.Timber;

/**
 * Singleton scope makes AndroidAnnotations generate DealsData_ holding one shared instance, so the
 * request queue and the redemption flag below are shared by all callers.
 */
@EBean(scope = EBean.Scope.Singleton)
public class DealsData extends BaseDataProvider {

    /**
     * Returns the generated singleton, bound to the application context, so it can be used without
     * an injected field.
     */
    public static DealsData getInstance() {
        return DealsData_.getInstance_(BaseApp_.getInstance());
    }

    /**
     * Sort values become the "sort" query parameter in buildRequestParams; a value outside these
     * four sends no sort parameter at all.
     */
    public static final int SORT_DISTANCE = 1;
    public static final int SORT_PUBLICATION_DATE = 2;
    public static final int SORT_VALID_FROM = 3;
    public static final int SORT_VALID_TO = 4;

    /**
     * Order values become the "order" query parameter; any other value sends none.
     */
    public static final int ORDER_ASC = 1;
    public static final int ORDER_DESC = 2;

    /**
     * Stream type picks the download request in requestDeals and the cache key in
     * buildListDiscriminator; both nearby-coupon types use the coupon list request.
     */
    public static final int STREAM_GENERAL = 1;
    public static final int STREAM_PERSONALISED = 2;
    public static final int STREAM_COUPONS_NEARBY = 3;
    public static final int STREAM_RELATED_COUPONS_NEARBY = 4;

    @Bean
    protected ConnectionClassReceiver connectionClassReceiver;

    /**
     * Default page size in ConfigBuilder.
     */
    public static final int LIMIT_FIRST_PAGE = 25;
    /**
     * Integer division, so 25 / 2 gives 12.
     */
    public static final int LIMIT_NEXT_PAGE = LIMIT_FIRST_PAGE / 2;

    /**
     * SOURCE retention means these IntDefs only let lint check arguments at build time; at runtime
     * they are plain ints and any value is accepted.
     */
    @IntDef({STREAM_GENERAL, STREAM_PERSONALISED, STREAM_COUPONS_NEARBY, STREAM_RELATED_COUPONS_NEARBY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface StreamType {
    }

    @IntDef({SORT_DISTANCE, SORT_PUBLICATION_DATE, SORT_VALID_FROM, SORT_VALID_TO})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SortMode {
    }

    @IntDef({ORDER_ASC, ORDER_DESC})
    @Retention(RetentionPolicy.SOURCE)
    public @interface OrderMode {
    }

    /**
     * Overload that assumes a logged-in user, which only matters for the coupon streams, where it
     * selects the member request over the anonymous one.
     */
    public long requestDeals(@NonNull Config config) {
        return requestDeals(config,true);
    }

    /**
     * Starts loading one page for config and returns config.requestId at once; the list is posted
     * later as a DealsListResult that carries the same Config.
     */
    public long requestDeals(@NonNull Config config, boolean  isUserLogged) {
        // Without connectivity the cached list for this stream is posted and no server call is
        // made.
        if (!Tools.isConnectedToInternet()) {
            handler.post(new GetOfflineDealsListWorker(config));
        } else {
            // The queue doubles as the lock for redeemingPendingOfflineDeals, so checking the flag
            // and enqueueing cannot interleave with onRedeemingPendingOfflineDeals draining the
            // queue.
            synchronized (afterRedeemingPendingOfflineDeals) {
                if (redeemingPendingOfflineDeals) {
                    afterRedeemingPendingOfflineDeals.add(new Runnable() {
                        @Override
                        public void run() {
                            // The replay calls the whole method again, so connectivity and the
                            // redemption flag are checked anew when it runs.
                            requestDeals(config,isUserLogged);
                        }
                    });
                    // The same requestId is returned even when deferred, so the caller still
                    // matches the result posted after the replay.
                    return config.requestId;
                }
            }

            switch (config.streamType) {
                case STREAM_GENERAL:
                    downloadAndPostGeneralDealsList(config);
                    break;
                case STREAM_PERSONALISED:
                    downloadAndPostPersonalisedDealsList(config);
                    break;
                case STREAM_COUPONS_NEARBY:
                case STREAM_RELATED_COUPONS_NEARBY:
                    downloadAndPostCouponsNearbyDealsList(config,isUserLogged);
                    break;
                // Unknown stream types start nothing online, so no result event is posted for
                // them.
                default:
                    break;
            }
        }
        return config.requestId;
    }

    /**
     * Always reads the cache; the posted CouponDetailsResult has a null coupon if no details are
     * stored.
     */
    public void requestCouponOffline(@Nullable Object tag, @NonNull String dealId) {
        handler.post(new GetOfflineCouponDetailsWorker(tag, dealId));
    }


    /**
     * There is no connectivity check here; when offline, the download's failure callback posts the
     * cached details instead.
     */
    public void requestCouponDetails(@Nullable final Object tag, @NonNull final String dealId) {
        synchronized (afterRedeemingPendingOfflineDeals) {
            if (redeemingPendingOfflineDeals) {
                afterRedeemingPendingOfflineDeals.add(new Runnable() {
                    @Override
                    public void run() {
                        requestCouponDetails(tag, dealId);
                    }
                });
                return;
            }
        }
        downloadAndPostCouponDetails(tag, dealId);
    }

    /**
     * Reports through NearbyCouponsAvailabilityResult whether coupons exist near location; online,
     * a positive answer also starts loading the nearby coupon list.
     */
    public void requestNearbyCouponsAvailability(@Nullable final Object tag, @NonNull final LatLng location, final boolean isLogged) {
        if (!Tools.isConnectedToInternet()) {
            handler.post(new GetOfflineNearbyCouponsAvailabilityWorker(tag, location));
        } else {
            synchronized (afterRedeemingPendingOfflineDeals) {
                if (redeemingPendingOfflineDeals) {
                    afterRedeemingPendingOfflineDeals.add(new Runnable() {
                        @Override
                        public void run() {
                            requestNearbyCouponsAvailability(tag, location,isLogged);
                        }
                    });
                    return;
                }
            }
            downloadAndPostNearbyCouponsAvailabilityDetails(tag, location, isLogged);
        }
    }

    /**
     * Offline, failure is reported immediately and the removal is not queued for later.
     */
    public void requestRemoveDealFromPersonalizedList(@Nullable final Object tag, @NonNull final String dealId) {
        if (!Tools.isConnectedToInternet()) {
            postEvent(new RemoveDealFromPersonalizedListResult(tag, dealId, false));
        } else {
            BaseAuthenticatedRequest<String> request = new BaseAuthenticatedRequest<String>(
                    "members/me/profile/deals/removed/" + dealId,
                    null,
                    2,
                    String.class) {
                @Override
                protected void success(String result) {
                    super.success(result);
                    postEvent(new RemoveDealFromPersonalizedListResult(tag, dealId, true));
                }

                @Override
                protected void failure() {
                    super.failure();
                    postEvent(new RemoveDealFromPersonalizedListResult(tag, dealId, false));
                }

                @Override
                public void start() {
                    super.start();
                }
            };
            // The request is started before the action is logged; the log entry records the call
            // as a PUT to the same path.
            request.start();
            BaseApp_.getInstance().logEventAction(
                    Tools.getLogEntry("/members/me/profile/deals/removed/" + dealId, "PUT"),
                    false);
        }
    }

    public String formatSavingStructure(SavingStructure savingStructure) {
        return SavingStructureFormatter.formatSavingStructure(savingStructure);
    }

    /**
     * Tags come from a static counter, so the first redemption in a process gets 1, the next 2,
     * and so on; the tag is returned before the background work runs so the caller can match later
     * redemption events.
     */
    public long redeemCoupon(@NonNull final String couponId) {
        final long tag = couponRedeemingTagGenerator.incrementAndGet();

        runRedeemInBg(couponId, tag);

        return tag;
    }

    /**
     * AndroidAnnotations runs this on a background thread, and the "redeeming" serial makes these
     * calls run one at a time in call order.
     */
    @Background(serial = "redeeming")
    void runRedeemInBg(@NonNull final String couponId, final long tag) {
        synchronized (afterRedeemingPendingOfflineDeals) {
            if (redeemingPendingOfflineDeals) {
                // A deferred redemption keeps its tag, so the caller's pending tag still matches
                // when it finally runs.
                afterRedeemingPendingOfflineDeals.add(new Runnable() {
                    @Override
                    public void run() {
                        CouponRedeemingService.redeemCoupon(tag, couponId);
                    }
                });
                return;
            }
        }
        CouponRedeemingService.redeemCoupon(tag, couponId);
    }

    /**
     * Decides from cached data alone whether a coupon can still be redeemed without the server. It
     * returns true when no deal is cached for the id or when the coupon type is none of the three
     * handled here.
     */
    public boolean couponIsOfflineRedeemable(@NonNull final String couponDealId) {
        OfflineCouponDataEntity data = Db.getOfflineCouponDataEntityByDealId(couponDealId);

        // A coupon never redeemed locally has no OfflineCouponDataEntity, so its count starts at
        // zero.
        int usageCount = 0;
        if(data != null){
            usageCount = data.getUsageCount();
        }

        DealEntity dealEntity = Db.getDealEntityByDealId(couponDealId);
        if(dealEntity != null){
            Deal deal = Deal.PERSIST_HELPER.restoreFromEntity(dealEntity);

            switch(deal.coupon.type){
                case "open_ended":

                    // With memberAmountRestriction 3, a usage count of 3 or more blocks
                    // redemption; a null restriction means no per-member limit.
                    if(deal.coupon.memberAmountRestriction != null &&
                            usageCount >= deal.coupon.memberAmountRestriction){
                        return false;
                    }

                    break;
                case "amount_restriction":

                    if(deal.coupon.memberAmountRestriction != null &&
                            usageCount >= deal.coupon.memberAmountRestriction){
                        return false;
                    }

                    // Beyond the member limit, the cached coupon details must show the coupon
                    // available with at least one left; couponsLeft passes through
                    // ObjectsUtils.nonNull with fallback 1. With no cached details this check is
                    // skipped.
                    CouponDetailsEntity entity = Db.getCouponDetailsEntityByDealId(couponDealId);

                    if(entity != null){
                        Coupon coupon = Coupon.PERSIST_HELPER.restoreFromEntity(entity);

                        if(!coupon.available || ObjectsUtils.nonNull(coupon.couponsLeft , 1) <= 0){
                            return false;
                        }
                    }


                    break;
                case "date_restriction":

                    // dateRestriction is compared with System.currentTimeMillis, so it is read as
                    // epoch milliseconds; a restriction already in the past blocks redemption.
                    if(deal.coupon.dateRestriction != null &&
                            deal.coupon.dateRestriction < System.currentTimeMillis()){
                        return false;
                    }

                    if(deal.coupon.memberAmountRestriction != null &&
                            usageCount >= deal.coupon.memberAmountRestriction){
                        return false;
                    }

                    break;
                default:
                    break;
            }

        }

        return true;
    }

    /**
     * Records a redemption locally so offline checks reflect it before the server does, then asks
     * the server for fresh details.
     */
    public void couponWasRedeemed(@NonNull String couponDealId) {
        Timber.d("couponWasRedeemed()");

        OfflineCouponDataEntity data =  Db.getOfflineCouponDataEntityByDealId(couponDealId);

        // The first local redemption creates the record at zero so that the increment below makes
        // it 1.
        if(data == null){

            data = new OfflineCouponDataEntity();
            data.setDealId(couponDealId);
            data.setUsageCount(0);

            Timber.d("couponWasRedeemed() : make new entity");
        }


        data.setUsageCount(data.getUsageCount() + 1);

        // Must be stored before couponIsOfflineRedeemable runs below, since that method reads the
        // count back from the database.
        Db.getOfflineCouponDataEntityDao().insertOrReplace(data);

        Timber.d("couponWasRedeemed() usage count: " + data.getUsageCount());


        CouponDetailsEntity couponDetailsEntity = Db.getCouponDetailsEntityByDealId(couponDealId);
        Coupon coupon;
        if(couponDetailsEntity != null){
            coupon = Coupon.PERSIST_HELPER.restoreFromEntity(couponDetailsEntity);
            // A null couponsLeft is set to Integer.MAX_VALUE, so decrementing it cannot reach
            // zero; with no cached details, an available coupon is built the same way.
            if (coupon.couponsLeft == null){
                coupon.couponsLeft = Integer.MAX_VALUE;
            }
        } else {
            coupon = new Coupon();
            coupon.dealId = couponDealId;
            coupon.available = true;
            coupon.couponsLeft = Integer.MAX_VALUE;
        }

        Integer couponsLeft = coupon.couponsLeft;
        // For example, 5 left becomes 4, and MAX_VALUE becomes MAX_VALUE - 1.
        coupon.couponsLeft = coupon.couponsLeft - 1;

        // Stored before the check so it reads the decremented count; an amount_restriction coupon
        // going from 1 left to 0 then fails the check.
        Coupon.PERSIST_HELPER.storeToDb(coupon);

        // When the new counts exhaust the coupon, it is stored again as unavailable, and
        // cleanUpOfflineDeals then drops it from cached coupon lists.
        if(!couponIsOfflineRedeemable(couponDealId)){
            coupon.available = false;
            Coupon.PERSIST_HELPER.storeToDb(coupon);
        }

        // Server details later overwrite these local values through
        // PostProcessOnlineCouponDetailsWorker; if redemptions are pending, this request is queued
        // like any other.
        requestCouponDetails(null, couponDealId);
    }

    /* package */ boolean redeemingPendingOfflineDeals = false;
    private static AtomicLong couponRedeemingTagGenerator = new AtomicLong(0);
    /**
     * Requests deferred while pending offline redemptions run; synchronizing on this list also
     * guards redeemingPendingOfflineDeals.
     */
    final List<Runnable> afterRedeemingPendingOfflineDeals = new ArrayList<>();

    /**
     * Tracks redemption progress reported by CouponRedeemingService. Queued work is released only
     * on a true-to-false change; a false event while nothing was running, or a repeated true
     * event, leaves the queue untouched.
     */
    @Subscribe
    /* package */ void onRedeemingPendingOfflineDeals(CouponRedeemingService.RedeemingPendingOfflineDeals event) {

        synchronized (afterRedeemingPendingOfflineDeals) {
            final boolean redeemingPendingOfflineDealsFinished = redeemingPendingOfflineDeals && !event.inProgress;

            redeemingPendingOfflineDeals = event.inProgress;

            if (redeemingPendingOfflineDealsFinished) {
                for (Runnable r : afterRedeemingPendingOfflineDeals) {
                    // Posted to handler rather than run inline, so no replay runs inside this
                    // lock; by the time one takes the lock, the flag is already false.
                    handler.post(r);
                }
                // Cleared under the same lock, so nothing can be added between posting and
                // clearing.
                afterRedeemingPendingOfflineDeals.clear();
            }
        }
    }

    /**
     * Builds the cache key for a stream's list, shared by the writer (PostProcessOnlineListWorker)
     * and the offline readers. Related nearby coupons get one key per chain, so chainId "7" gives
     * "relatedCouponsNearby:7". Other streams have a single key whatever the location, filter or
     * offset, so each save replaces that stream's one cached list.
     */
    @NonNull
    /* package */ String buildListDiscriminator(@NonNull Config config) {
        String prefix;
        switch (config.streamType) {
            case STREAM_GENERAL:
                prefix = "general";
                break;
            case STREAM_PERSONALISED:
                prefix = "personalized";
                break;
            case STREAM_COUPONS_NEARBY:
                prefix = "couponsNearby";
                break;
            case STREAM_RELATED_COUPONS_NEARBY:
                prefix = "relatedCouponsNearby:" + config.chainId;
                break;
            default:
                // Any stream type outside the four constants throws, also when called from the
                // offline workers.
                throw new IllegalStateException();
        }
        return prefix;
    }

    /**
     * With builder defaults this yields offset=0, limit=25, sort=validFrom and order=desc; unknown
     * sort or order values are left out.
     */
    @NonNull
    /* package */ ArrayList<RestParam> buildRequestParams(@NonNull Config config) {
        ArrayList<RestParam> params = new ArrayList<>();
        params.add(new RestParam("offset", "" + config.offset));
        params.add(new RestParam("limit", "" + config.limit));
        switch (config.sort) {
            case SORT_DISTANCE:
                params.add(new RestParam("sort", "distance"));
                break;
            case SORT_PUBLICATION_DATE:
                params.add(new RestParam("sort", "publicationDate"));
                break;
            case SORT_VALID_FROM:
                params.add(new RestParam("sort", "validFrom"));
                break;
            case SORT_VALID_TO:
                params.add(new RestParam("sort", "validTo"));
                break;
            default:
                break;
        }
        switch (config.order) {
            case ORDER_ASC:
                params.add(new RestParam("order", "asc"));
                break;
            case ORDER_DESC:
                params.add(new RestParam("order", "desc"));
                break;
            default:
                break;
        }
        // Location filtering is sent only when both location and distance are set, and
        // location-name only together with them.
        if (config.location != null && config.distance != null) {
            params.add(new RestParam("location", MapUtils.locationToString(config.location)));
            if (!TextUtils.isEmpty(config.locationName))
                params.add(new RestParam("location-name", config.locationName));

            params.add(new RestParam("distance", Integer.toString(config.distance)));
        }

        // TextUtils.isEmpty skips both null and empty strings.
        if (!TextUtils.isEmpty(config.filter)) {
            params.add(new RestParam("filters", config.filter));
        }

        if (!TextUtils.isEmpty(config.keyword)) {
            params.add(new RestParam("keyword", config.keyword));
        }

        return params;
    }

    /* package */ void downloadAndPostGeneralDealsList(@NonNull final Config config) {
        // Either callback leads to a DealsListResult: success merges and caches the download, and
        // failure posts the cached list.
        DealListRequest request = new DealListRequest(buildRequestParams(config)) {
            @Override
            public void success(List<Deal> results) {
                handler.post(new PostProcessOnlineListWorker(config, results));
            }

            @Override
            public void failure() {
                handler.post(new GetOfflineDealsListWorker(config));
            }
        };
        request.start();

    }

    /* package */ void downloadAndPostPersonalisedDealsList(@NonNull final Config config) {
        DealsPersonalisedRequest request = new DealsPersonalisedRequest(buildRequestParams(config)) {
            @Override
            public void success(DealsList response) {
                // A null body is handled as a failure, so the cache is used.
                if (response == null)
                    failure();
                else
                    handler.post(new PostProcessOnlineListWorker(config, response.results));
            }

            @Override
            public void failure() {
                handler.post(new GetOfflineDealsListWorker(config));
            }
        };
        request.start();
    }

    /* package */ void downloadAndPostCouponsNearbyDealsList(@NonNull final Config config, boolean logged) {

        // Both branches post PostProcessOnlineListWorker on success and fall back to the cached
        // list for this config on failure.
        Timber.w("Download COUPONS, isLogged: [" + logged + "]");
        if(logged) {
            // The chain filter is sent only for the related stream; a chainId on other streams is
            // ignored.
            final String chainId = (config.streamType == STREAM_RELATED_COUPONS_NEARBY) ? config.chainId : null;
            CouponDealsListRequest request = new CouponDealsListRequest(config.location, chainId) {
                @Override
                protected void success(DealsList response) {
                    if (response == null)
                        failure();
                    else
                        handler.post(new PostProcessOnlineListWorker(config, response.results));
                }

                @Override
                protected void failure() {
                    handler.post(new GetOfflineDealsListWorker(config));
                }
            };
            request.start();
        }else{
            // The anonymous request sends only the location, so any chainId is dropped, though the
            // result is still cached under the config's key.
            AnonCouponsListRequest request = new AnonCouponsListRequest(config.location) {
                @Override
                void success(List<Deal> result) {
                    if(result == null){
                        // A null list goes through error so it takes the same cache fallback; the
                        // message is not used by this override.
                        error("Error loading coupons. Try again later.");
                    }else {
                        handler.post(new PostProcessOnlineListWorker(config, result));
                    }
                }

                @Override
                void error(String temp) {
                    handler.post(new GetOfflineDealsListWorker(config));
                }
            };

            request.start();
        }
    }

    /* package */ void downloadAndPostCouponDetails(@Nullable final Object tag, @NonNull final String dealId) {
        // Success posts and caches the fresh coupon; failure posts the cached details, which may
        // be null.
        DealCouponMemberRequest request = new DealCouponMemberRequest(dealId) {
            @Override
            public void success(Coupon coupon) {
                handler.post(new PostProcessOnlineCouponDetailsWorker(tag, dealId, coupon));
            }

            @Override
            public void failure() {
                handler.post(new GetOfflineCouponDetailsWorker(tag, dealId));
            }
        };
        request.start();
    }

    /* package */ void downloadAndPostNearbyCouponsAvailabilityDetails(@Nullable final Object tag, @NonNull final LatLng location,
                                                                       final boolean isLogged) {
        CouponsNearbyRequest request = new CouponsNearbyRequest(location) {
            @Override
            protected void success(CouponsAvailability result) {
                // The availability event is posted before the list download starts.
                postEvent(new NearbyCouponsAvailabilityResult(tag, result.available));
                if (result.available) {
                    // Aside from stream and location, the prefetch uses builder defaults (offset
                    // 0, limit 25, no original deals). Its result arrives as a separate
                    // DealsListResult with a new random requestId and refreshes the couponsNearby
                    // cache that the offline availability check reads.
                    downloadAndPostCouponsNearbyDealsList(new ConfigBuilder()
                            .setStreamType(STREAM_COUPONS_NEARBY)
                            .setLocation(location)
                            .build(),isLogged);
                }
            }

            @Override
            protected void failure() {
                // On failure the answer comes from how fresh the cached nearby list is.
                handler.post(new GetOfflineNearbyCouponsAvailabilityWorker(tag, location));
            }
        };
        request.start();
    }

    /**
     * Mutates and returns newDeal. Fresh data wins, except that when the server omits
     * closestStore, the previously known store and its distance are kept.
     */
    Deal mergeDealData(@NonNull Deal oldDeal, @NonNull Deal newDeal) {
        if (newDeal.closestStore == null && oldDeal.closestStore != null) {
            newDeal.closestStore = oldDeal.closestStore;
            newDeal.distanceInMiles = newDeal.closestStore.distance;
        }
        return newDeal;
    }

    /**
     * Runs on handler after a successful download: it merges the page into the caller's existing
     * deals, posts the result, then caches the whole merged list.
     */
    class PostProcessOnlineListWorker implements Runnable {

        @NonNull
        final Config config;
        @NonNull
        final List<Deal> results;

        public PostProcessOnlineListWorker(@NonNull Config config, @NonNull List<Deal> results) {
            this.config = config;
            // Copied into a LinkedList because matched deals are removed from it during the merge,
            // leaving only deals that are new.
            this.results = new LinkedList<>(results);
        }

        @Override
        public void run() {
            // Keeps the order of originalDeals, replacing each with its refreshed copy, then
            // appends unmatched new deals; original [A, B] and results [B2, C] give [A, merge(B,
            // B2), C].
            List<Deal> mergedDeals = new ArrayList<>();
            for (Deal oldDeal : config.originalDeals) {
                Deal newDealWithSameID = findDeal(results, oldDeal);

                if (newDealWithSameID != null) {
                    mergedDeals.add(mergeDealData(oldDeal, newDealWithSameID));
                    results.remove(newDealWithSameID);
                } else {
                    mergedDeals.add(oldDeal);
                }
            }

            mergedDeals.addAll(results);

            // Snapshot used for caching, separate from the list handed to subscribers.
            List<Deal> dealsToCache = new ArrayList<>(mergedDeals);

            // Posted before the database writes, so subscribers get the list without waiting on
            // them.
            postEvent(new DealsListResult(config, mergedDeals, extractMegaDeal(config, mergedDeals)));

            List<String> listOfIds = new ArrayList<>();

            for (Deal deal : dealsToCache) {
                listOfIds.add(deal.id);
            }

            // The saved id list replaces any earlier one under this key, so the cache holds the
            // latest merged list across all loaded pages.
            String listDiscriminator = buildListDiscriminator(config);

            // The id list and the deals are written in one transaction that is marked successful
            // only after every write; endTransaction runs in finally either way.
            Db.getDb().beginTransaction();
            try {
                DealsListEntity entity = Db.getDealsListsEntityByDiscriminator(listDiscriminator);
                if (entity == null) entity = new DealsListEntity();

                entity.setLastUpdate(System.currentTimeMillis());
                entity.setDiscriminator(listDiscriminator);
                // Ids joined with "|" are split back on the same character in
                // GetOfflineDealsListWorker.
                entity.setDealsList(TextUtils.join(DEALS_LIST_DELIMITER2, listOfIds));
                Db.getDealsListEntityDao().insertOrReplace(entity);

                for (Deal deal : dealsToCache) {
                    Deal.PERSIST_HELPER.storeToDb(deal);
                }
                Db.getDb().setTransactionSuccessful();
            } finally {
                Db.getDb().endTransaction();
            }
        }

        @Nullable
        Deal findDeal(@NonNull List<Deal> deals, @NonNull Deal theDeal) {
            for (Deal deal : deals) {
                if (TextUtils.equals(deal.id, theDeal.id)) {
                    return deal;
                }
            }
            return null;
        }
    }


    /**
     * Rebuilds the cached list for a config's stream and posts it as a DealsListResult, with an
     * empty list when nothing is cached.
     */
    class GetOfflineDealsListWorker implements Runnable {

        @NonNull
        final Config config;

        GetOfflineDealsListWorker(@NonNull Config config) {
            this.config = config;
        }

        @Override
        public void run() {
            List<Deal> offlineDeals = new ArrayList<>();

            // Offset and limit are not applied here; the whole cached list for the key is
            // returned.
            DealsListEntity entityLoad = Db.getDealsListsEntityByDiscriminator(buildListDiscriminator(config));
            if (entityLoad != null) {
                TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(DEALS_LIST_DELIMITER1);
                splitter.setString(entityLoad.getDealsList());
                // Empty segments are skipped and ids are trimmed; ids whose deal entity is no
                // longer stored are dropped.
                for (String dealId : splitter) {
                    if (!TextUtils.isEmpty(dealId)) {
                        DealEntity dealEntity = Db.getDealEntityByDealId(dealId.trim());
                        if (dealEntity != null) {
                            offlineDeals.add(Deal.PERSIST_HELPER.restoreFromEntity(dealEntity));
                        }
                    }
                }
            }

            offlineDeals = cleanUpOfflineDeals(config, offlineDeals);

            postEvent(new DealsListResult(config, offlineDeals, extractMegaDeal(config, offlineDeals)));
        }

    }

    // if its coupon and it's disabled remove it from list
    @NonNull
    protected static List<Deal> cleanUpOfflineDeals(@NonNull Config config, @NonNull Collection<Deal> deals) {
        // Order is kept; deals on other streams pass through unchanged, and a coupon with no
        // cached details is kept.
        List<Deal> output = new ArrayList<>();

        for (Deal deal : deals) {
            if ((config.streamType == STREAM_COUPONS_NEARBY
                    || config.streamType == STREAM_RELATED_COUPONS_NEARBY)
                    && "coupon".equals(deal.type)) {

                CouponDetailsEntity entity = Db.getCouponDetailsEntityByDealId(deal.id);
                if (entity != null && !entity.getAvailable()) {
                    continue;//remove it
                }
            }

            output.add(deal);
        }
        return output;
    }

    Deal extractMegaDeal(@NonNull Config config, Collection<Deal> mergedDeals) {
        return null;
    }

    /**
     * Posts cached details for dealId, with couponDetails null when none are stored.
     */
    class GetOfflineCouponDetailsWorker implements Runnable {

        @Nullable
        final Object tag;
        @NonNull
        final String dealId;

        GetOfflineCouponDetailsWorker(@Nullable Object tag, @NonNull String dealId) {
            this.tag = tag;
            this.dealId = dealId;
        }

        @Override
        public void run() {
            Coupon coupon = null;
            CouponDetailsEntity entityLoad = Db.getCouponDetailsEntityByDealId(dealId);
            if (entityLoad != null) {
                coupon = Coupon.PERSIST_HELPER.restoreFromEntity(entityLoad);
            }

            postEvent(new CouponDetailsResult(tag, dealId, coupon));
        }
    }

    class PostProcessOnlineCouponDetailsWorker implements Runnable {

        @Nullable
        final Object tag;
        @NonNull
        final String dealId;
        @NonNull
        final Coupon couponDetails;

        public PostProcessOnlineCouponDetailsWorker(@Nullable Object tag, @NonNull String dealId, @NonNull Coupon couponDetails) {
            this.tag = tag;
            this.dealId = dealId;
            this.couponDetails = couponDetails;
        }

        @Override
        public void run() {
            // Posted first, then stored, which overwrites the couponsLeft and available values
            // that couponWasRedeemed set locally.
            postEvent(new CouponDetailsResult(tag, dealId, couponDetails));
            Coupon.PERSIST_HELPER.storeToDb(couponDetails);

            Timber.d("PostProcessOnlineCouponDetailsWorker: couponDetails.available: " + couponDetails.available +
                    "  couponDetails.couponsLeft: " + couponDetails.couponsLeft);

        }
    }

    class GetOfflineNearbyCouponsAvailabilityWorker implements Runnable {

        @Nullable
        final Object tag;
        @NonNull
        final LatLng location;

        GetOfflineNearbyCouponsAvailabilityWorker(@Nullable Object tag, @NonNull LatLng location) {
            this.tag = tag;
            this.location = location;
        }

        @Override
        public void run() {
            Config config = new ConfigBuilder()
                    .setStreamType(STREAM_COUPONS_NEARBY)
                    .setLocation(location)
                    .build();

            // Nearby coupons count as available offline only if the couponsNearby list was saved
            // within the last 30 minutes; saved 20 minutes ago gives true, 31 minutes ago false.
            // The key does not depend on location.
            DealsListEntity entity = Db.getDealsListsEntityByDiscriminator(buildListDiscriminator(config));
            boolean available = entity != null
                    && entity.getLastUpdate() > System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(30);

            postEvent(new NearbyCouponsAvailabilityResult(tag, available));
        }
    }

    /**
     * Delivered through postEvent; requestId inside config ties it to the requestDeals call.
     */
    public static class DealsListResult {

        @NonNull
        public final Config config;
        @Nullable
        public final Deal megaDeal;
        @NonNull
        public final List<Deal> deals;

        protected DealsListResult(@NonNull Config config, @NonNull List<Deal> deals, @Nullable Deal megaDeal) {
            this.config = config;
            this.megaDeal = megaDeal;
            // An unmodifiable view, so subscribers cannot change the list.
            this.deals = Collections.unmodifiableList(deals);
        }
    }

    public static class CouponDetailsResult {

        @Nullable
        public final Object tag;
        @NonNull
        public final String dealId;
        @Nullable
        public final Coupon couponDetails;

        public CouponDetailsResult(@Nullable Object tag, @NonNull String dealId, @Nullable Coupon couponDetails) {
            this.tag = tag;
            this.dealId = dealId;
            this.couponDetails = couponDetails;
        }
    }

    public static class NearbyCouponsAvailabilityResult {

        @Nullable
        public final Object tag;
        public final boolean available;

        public NearbyCouponsAvailabilityResult(@Nullable Object tag, boolean available) {
            this.tag = tag;
            this.available = available;
        }
    }

    public static class RemoveDealFromPersonalizedListResult {

        @Nullable
        public final Object tag;
        @NonNull
        public final String dealId;
        public final boolean succeed;

        public RemoveDealFromPersonalizedListResult(@Nullable Object tag, @NonNull String dealId, boolean succeed) {
            this.tag = tag;
            this.dealId = dealId;
            this.succeed = succeed;
        }
    }

    /**
     * One separator in two forms: the char for SimpleStringSplitter and the String for
     * TextUtils.join. They must stay equal or cached lists will not split back into ids.
     */
    static final char DEALS_LIST_DELIMITER1 = '|';
    static final String DEALS_LIST_DELIMITER2 = "|";

    /**
     * Fields start at defaults: general stream, first page of 25 deals, sorted by validFrom in
     * descending order.
     */
    public static class ConfigBuilder {

        /**
         * One Random shared by all builders, used only for requestId.
         */
        static final Random random = new Random();

        int streamType = STREAM_GENERAL;
        int offset = 0;
        int limit = LIMIT_FIRST_PAGE;
        int sort = SORT_VALID_FROM;
        int order = ORDER_DESC;
        @Nullable
        LatLng location = null;
        @Nullable
        String locationName;
        @Nullable
        Integer distance = null;
        @Nullable
        String filter;
        @Nullable
        String keyword;
        @Nullable
        String chainId;
        @Nullable
        Deal megaDeal;

        final List<Deal> originalDeals = new ArrayList<>();
        /**
         * Drawn once when the builder is created, so every Config built from the same builder has
         * the same requestId.
         */
        final long requestId = random.nextLong();

        protected ConfigBuilder() {
        }

        public ConfigBuilder setStreamType(@StreamType int streamType) {
            this.streamType = streamType;
            return this;
        }

        public ConfigBuilder setOffset(int offset) {
            this.offset = offset;
            return this;
        }

        public ConfigBuilder setLimit(int limit) {
            this.limit = limit;
            return this;
        }

        public ConfigBuilder setSort(@SortMode int sort) {
            this.sort = sort;
            return this;
        }

        public ConfigBuilder setOrder(@OrderMode int order) {
            this.order = order;
            return this;
        }

        public ConfigBuilder setLocation(@Nullable LatLng location) {
            this.location = location;
            return this;
        }

        public ConfigBuilder setLocationName(@Nullable String locationName) {
            this.locationName = locationName;
            return this;
        }

        public ConfigBuilder setDistance(@Nullable Integer distance) {
            this.distance = distance;
            return this;
        }

        public ConfigBuilder setFilter(@Nullable String filter) {
            this.filter = filter;
            return this;
        }

        public ConfigBuilder setKeyword(@Nullable String keyword) {
            this.keyword = keyword;
            return this;
        }

        public ConfigBuilder setChainId(@Nullable String chainId) {
            this.chainId = chainId;
            return this;
        }

        /**
         * Copies the given list, and null just clears it.
         */
        public ConfigBuilder setDeals(@Nullable List<Deal> originalDeals) {
            this.originalDeals.clear();
            if (originalDeals != null) {
                this.originalDeals.addAll(originalDeals);
            }
            return this;
        }

        /**
         * Not kept as a field in Config; build places it at the front of originalDeals.
         */
        public ConfigBuilder setMegaDeal(@Nullable Deal megaDeal) {
            this.megaDeal = megaDeal;
            return this;
        }

        @NonNull
        public final Config build() {
            return new Config(this);
        }

    }

    @Immutable
    public static class Config {

        public final int streamType;
        public final int offset;
        public final int limit;
        public final int sort;
        public final int order;
        @Nullable
        public final LatLng location;
        @Nullable
        public final String locationName;
        @Nullable
        public final Integer distance;
        @Nullable
        public final String filter;
        @Nullable
        public final String keyword;
        @Nullable
        public final String chainId;
        /**
         * Deals the caller already shows, which PostProcessOnlineListWorker merges with a new page
         * to keep their order.
         */
        public final List<Deal> originalDeals;

        public final long requestId;

        protected Config(ConfigBuilder builder) {
            this.requestId = builder.requestId;
            this.streamType = builder.streamType;
            this.offset = builder.offset;
            this.limit = builder.limit;
            this.sort = builder.sort;
            this.order = builder.order;
            this.location = builder.location;
            this.locationName = builder.locationName;
            this.distance = builder.distance;
            this.filter = builder.filter;
            this.keyword = builder.keyword;
            this.chainId = builder.chainId;
            // Copied so later changes to the builder do not reach this Config.
            this.originalDeals = new ArrayList<>(builder.originalDeals);

            // For example, megaDeal M with deals [A, B] gives [M, A, B].
            if (builder.megaDeal != null) {
                this.originalDeals.add(0, builder.megaDeal);
            }
        }

        @NonNull
        public static ConfigBuilder builder() {
            return new ConfigBuilder();
        }
    }
}
