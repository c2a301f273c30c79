/*
 * Runs coupon redemption as a started service. Its commands are queued as messages on one
 * background HandlerThread, so commands, redemption results and the watchdog all run in order on
 * that thread. Each redeem is kept in an in-memory map mirrored to the database. A network result
 * comes back to the service as another command, and a watchdog switches attempts that take too
 * long to offline. Waiting coupons are retried on a repeating alarm or when connectivity returns.
 * The service stops itself once no command is queued and no attempt is in flight, saving the map
 * first.
 */
package com.syromex.bigdl.data.deal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.android.volley.VolleyError;
import com.syromex.bigdl.core.app.AppInit;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.app.ConnectionClassReceiver_;
import com.syromex.bigdl.core.app.ConnectionStateReceiver;
import com.syromex.bigdl.core.dao.Db;
import com.syromex.bigdl.core.dao.generated.OfflineCouponEntity;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.data.location.LocationData;
import com.pgssoft.gimbus.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.SystemService;

import timber.log.Timber;

/**
 * This service is responsible for redeeming the coupon deals.
 * It tries to redeem the coupon online right away, but in case of absence of internet connection or inability to
 * contact the backend it saves the coupon offline and uses {@link AlarmManager}
 * scheduling to redeem it later.
 * Coupon states: 1 - redeeming, 2 - retrying, 3 - awaiting offline redeem, 4 - redeemed,
 * 5 - rejected by the server, 6 - server could not be contacted.
 */
@EService
public class CouponRedeemingService extends Service {


    /**
     * Coupons by id, filled from the database in onCreate before any command runs and afterwards
     * read and changed only by code on the service thread.
     */
    private Map<Long, OfflineCouponDeal> offline_Deals = new HashMap<>();

    private static final boolean LOG = false;

    /**
     * Max time that a coupon redeem can take.
     */
    private static final long OFFLINE_REDEEM_TIMEOUT = TimeUnit.SECONDS.toMillis(1);

    @SystemService
    protected AlarmManager alarmManager;

    @SystemService
    protected PowerManager powerManager;

    protected PowerManager.WakeLock wakeLock;

    /**
     * Interval between watchdog checks; with the one-second redeem limit a new coupon is checked
     * at about 400, 800 and 1200 ms and switched to offline on the third check.
     */
    private static final long WATCHDOG_TIMEOUT = TimeUnit.MILLISECONDS.toMillis(400);

    /**
     * Waiting coupons older than this are dropped instead of retried.
     */
    private static final long MAXIMUM_OFFLINE_COUPON_AGE = TimeUnit.DAYS.toMillis(1);

    private static final long ALARM_WAKEUP_TIMEOUT = TimeUnit.MINUTES.toMillis(5);

    @Bean
    protected DealsData dealsData;

    @Bean
    protected LocationData locationData;

    private static final String ACTION_REDEEM_COUPON = "data.deal.CouponRedeemingService.ACTION_REDEEM_COUPON";

    private static final String ACTION_REDEEMING_RESULT = "data.deal.CouponRedeemingService.ACTION_REDEEMING_RESULT";

    private static final String ACTION_REDEEM_AWAITING_COUPONS = "data.deal.CouponRedeemingService.ACTION_REDEEM_AWAITING_COUPONS";

    private static final String ALARM_MANAGER_ALARM = "data.deal.CouponRedeemingService.ALARM_MANAGER_ALARM";


    private static final String COUPON_DEAL_ID_EXTRA = "COUPON_DEAL_ID";

    private static final String REDEEMING_RESULT_EXTRA = "REDEEMING_RESULT";

    private static final String COUPON_ID_EXTRA = "COUPON_ID";

    private static final String TAG_EXTRA = "TAG";

    private volatile ServiceHandler serviceHandler;

    private volatile Looper serviceLooper;

    /**
     * Commands received but not yet handled; guarded by this object's lock because onStartCommand
     * runs on the main thread and onHandleIntent on the service thread.
     */
    private int pendingCommandsCount = 0;

    /**
     * Registered below as a startup task. When the connection changes to connected and not poor,
     * it starts a retry of the waiting coupons. The anonymous object registers itself, so its
     * subscriber method receives the events.
     */
    static Runnable eventBusHelper = new Runnable() {
        @Override
        public void run() {
            BaseApp.eventBus.register(this);
        }

        @Subscribe
        void onConnectionStateChangedEvent(ConnectionStateReceiver.ConnectionStateChangedEvent event){
            if(Tools.isConnectedToInternet() &&
                    !ConnectionClassReceiver_.getInstance_(BaseApp_.getInstance()).isConnectionPoor()) {
                redeemPendingOfflineDeals();}
        }
    };

    static {
        AppInit.addTask(210, eventBusHelper);
    }

    /**
     * Redeem the coupon
     *
     * @param tag        Tag to be attached to the coupon.
     * @param dealId ID of the deal whose coupon is redeemed.
     */
    static void redeemCoupon(long tag, @NonNull String dealId) {
        // Only queues a command; the service creates the coupon record and sends the request on
        // its own thread.
        CouponRedeemingService_
                .intent(BaseApp_.getInstance())
                .action(ACTION_REDEEM_COUPON)
                .extra(COUPON_DEAL_ID_EXTRA, dealId)
                .extra(TAG_EXTRA, tag)
                .start();
    }

    public static void redeemPendingOfflineDeals() {
        // Listeners hear inProgress true before the command starts; tryStopService later posts
        // false.
        BaseApp.eventBus.post(new RedeemingPendingOfflineDeals(true));
        CouponRedeemingService_
                .intent(BaseApp_.getInstance())
                .action(ACTION_REDEEM_AWAITING_COUPONS)
                .start();
    }

    public void onCreate() {
        super.onCreate();
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CouponRedeemingService");
        // Each command acquires the lock and stopping releases it once, so it is not counted.
        wakeLock.setReferenceCounted(false);
        // All commands run on this thread in arrival order, so the coupon map needs no locking.
        HandlerThread thread = new HandlerThread("CouponRedeemingService");
        thread.start();
        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);
        // Coupons saved by an earlier run come back as waiting, whatever state they were stored
        // in, so the next retry picks them up.
        final List<OfflineCouponEntity> all = Db.getOfflineCouponEntityDao().loadAll();
        for (OfflineCouponEntity e : all) {
            Timber.d("main thread=%b", Looper.getMainLooper() == Looper.myLooper());
            updateOfflineCouponDeal(OfflineCouponDeal.PERSIST_HELPER.restoreFromEntity(e).withState(OfflineCouponDeal.STATE_WAITING));
        }
    }

    public void onDestroy() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        serviceLooper.quit();
        super.onDestroy();
    }

    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        synchronized (this) {
            // Counted before the message is posted, so tryStopService on the service thread cannot
            // stop the service while this command still waits in the queue.
            ++pendingCommandsCount;
        }
        Message msg = serviceHandler.obtainMessage();
        msg.obj = intent;
        serviceHandler.sendMessage(msg);
        // START_STICKY lets the system restart the service after it is killed, possibly with a
        // null intent, which onHandleIntent accepts.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * A null intent runs no command, but still counts as handled.
     */
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            // The lock is not reference counted, so repeated acquires are undone by the single
            // release in tryStopService or onDestroy.
            wakeLock.acquire();
            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    case ACTION_REDEEM_COUPON:
                        onRedeemCoupon(intent.getStringExtra(COUPON_DEAL_ID_EXTRA), intent.getLongExtra(TAG_EXTRA, 0));
                        break;
                    case ACTION_REDEEMING_RESULT:
                        onRedeemingResult(intent.getLongExtra(COUPON_ID_EXTRA, -1),
                                intent.getIntExtra(REDEEMING_RESULT_EXTRA, -1));
                        break;
                    case ACTION_REDEEM_AWAITING_COUPONS:
                        onRedeemAwaitingOfflineCoupons();
                        break;
                }
            }
            if (offline_Deals.isEmpty()) {
                cancelScheduledAlarm();
            }
            AlarmReceiver.completeWakefulIntent(intent);
        }
        synchronized (this) {
            --pendingCommandsCount;
        }
        // Runs after every command, null ones included, so the count reaches zero and the service
        // can stop.
        tryStopService();
    }

    private void onRedeemCoupon(@NonNull String dealId, long tag) {
        // The coupon enters the map before the request starts, so its result command can find it
        // by id.
        final OfflineCouponDeal offlineCouponDeal = new OfflineCouponDeal(dealId, tag);
        offline_Deals.put(offlineCouponDeal.id, offlineCouponDeal);
        // The repeating alarm gives a later retry path, and the watchdog limits how long this
        // attempt stays in the redeeming state.
        scheduleAlarm();
        scheduleNextWatchdogRun();
        doRedeemCoupon(offlineCouponDeal);
    }

    private void doRedeemCoupon(@NonNull final OfflineCouponDeal offlineCouponDeal) {
        // Each Volley callback becomes a result command instead of being handled in place, so the
        // map only changes on the service thread: success means redeemed, failure means no more
        // coupons, error means network error.
        new UseCouponRequest(offlineCouponDeal.dealId, offlineCouponDeal.location) {
            @Override
            public void success(String response) {
                forwardToServiceThread(OfflineCouponDeal.STATE_REDEEMED);
            }

            @Override
            public void failure() {
                forwardToServiceThread(OfflineCouponDeal.STATE_NO_MORE_COUPONS);
            }

            @Override
            public void error(VolleyError error) {
                forwardToServiceThread(OfflineCouponDeal.STATE_NETWORK_ERROR);
            }

            void forwardToServiceThread(int redeemStatus) {
                CouponRedeemingService_
                        .intent(getBaseContext())
                        .action(ACTION_REDEEMING_RESULT)
                        .extra(COUPON_ID_EXTRA, offlineCouponDeal.id)
                        .extra(REDEEMING_RESULT_EXTRA, redeemStatus)
                        .start();
            }
        }.start();
    }

    private void onRedeemingResult(long couponId, final int status) {
        // An id no longer in the map, such as a coupon already removed, is ignored apart from the
        // stop check.
        final OfflineCouponDeal offlineCouponDeal = offline_Deals.get(couponId);
        if (offlineCouponDeal != null) {
            switch (status) {
                case OfflineCouponDeal.STATE_NO_MORE_COUPONS:
                case OfflineCouponDeal.STATE_REDEEMED:
                    removeOfflineCouponDeal(offlineCouponDeal);
                    sendNotification(offlineCouponDeal.withState(status));
                    // Only a redeem that succeeded while the map entry was still redeeming updates
                    // dealsData here; retried coupons are in the offline state and were already
                    // marked when queued below.
                    if (status == OfflineCouponDeal.STATE_REDEEMED && offlineCouponDeal.state == OfflineCouponDeal.STATE_REDEEMING) {
                        dealsData.couponWasRedeemed(offlineCouponDeal.dealId);
                    }
                    break;
                case OfflineCouponDeal.STATE_NETWORK_ERROR:
                    // If the deal allows offline redeeming, the coupon is kept as waiting for a
                    // later retry, shown to listeners as offline, and the deal is marked as used
                    // at once. Otherwise it is dropped and reported as having no coupons left.
                    if (dealsData.couponIsOfflineRedeemable(offlineCouponDeal.dealId)) {
                        updateOfflineCouponDeal(offlineCouponDeal.withState(OfflineCouponDeal.STATE_WAITING));
                        sendNotification(offlineCouponDeal.withState(OfflineCouponDeal.STATE_OFFLINE));
                        dealsData.couponWasRedeemed(offlineCouponDeal.dealId);
                    } else {
                        removeOfflineCouponDeal(offlineCouponDeal);
                        sendNotification(offlineCouponDeal.withState(OfflineCouponDeal.STATE_NO_MORE_COUPONS));
                    }
                    break;
            }
        }
        tryStopService();
    }

    private void onRedeemAwaitingOfflineCoupons() {
        // With no connection nothing is retried, and waiting coupons stay as they are until the
        // next alarm or connection event.
        if (Tools.isConnectedToInternet()) {
            // iterate over a copy, expired coupons are removed from the map
            for (OfflineCouponDeal next : new ArrayList<>(offline_Deals.values())) {
                if (next.state == OfflineCouponDeal.STATE_WAITING) {
                    if (next.getAge() > MAXIMUM_OFFLINE_COUPON_AGE) {
                        removeOfflineCouponDeal(next);
                    } else {
                        // Switching to offline before sending keeps the service running until the
                        // result arrives, since tryStopService returns early while any coupon is
                        // offline.
                        next = next.withState(OfflineCouponDeal.STATE_OFFLINE);
                        updateOfflineCouponDeal(next);
                        doRedeemCoupon(next);
                    }
                }
            }
        }
    }

    private void scheduleAlarm() {
        // Cancelling first means scheduling again replaces the alarm instead of adding one; the
        // first firing is now, then about every five minutes.
        cancelScheduledAlarm();
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), ALARM_WAKEUP_TIMEOUT, getAlarmPendingIntent());
    }

    private void cancelScheduledAlarm() {
        alarmManager.cancel(getAlarmPendingIntent());
    }

    private PendingIntent getAlarmPendingIntent() {
        // Request code 0 and the fixed action make every call describe the same alarm, which is
        // how cancelScheduledAlarm finds it.
        return PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(ALARM_MANAGER_ALARM),
            PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private void sendNotification(OfflineCouponDeal deal) {
        BaseApp_.eventBus.post(deal);
    }

    private void storeOfflineDealsToDatabase() {
        // All coupons are written in one transaction; if a write throws, the success mark is
        // skipped and the exception is only printed.
        Db.getDb().beginTransaction();
        try {
            for (final OfflineCouponDeal offlineDeal : offline_Deals.values()) {
                OfflineCouponDeal.PERSIST_HELPER.storeToDb(offlineDeal);
            }
            Db.getDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Db.getDb().endTransaction();
        }
    }

    private void tryStopService() {
        // Coupons in the redeeming or offline state have a request in flight whose result must
        // still be handled, so the service stays up; waiting coupons do not keep it running.
        for (OfflineCouponDeal couponDeal : offline_Deals.values()) {
            switch (couponDeal.state) {
                case OfflineCouponDeal.STATE_REDEEMING:
                case OfflineCouponDeal.STATE_OFFLINE:
                    return;
            }
        }
        synchronized (this) {
            if (pendingCommandsCount > 0) {
                return;
            }
        }
        // Saved before stopping so onCreate of the next start can restore the coupons.
        storeOfflineDealsToDatabase();
        BaseApp.eventBus.postDelayed(new RedeemingPendingOfflineDeals(false), 300);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        stopSelf();
    }

    /**
     * Stores the coupon in memory and in the database.
     */
    private void updateOfflineCouponDeal(@NonNull OfflineCouponDeal inCoupon) {
        // put replaces the entry under an existing id, which does not structurally change the
        // HashMap, so the watchdog can call this while iterating the values.
        offline_Deals.put(inCoupon.id, inCoupon);
        OfflineCouponDeal.PERSIST_HELPER.storeToDb(inCoupon);

    }

    private void removeOfflineCouponDeal(@NonNull OfflineCouponDeal inCoupon) {
        offline_Deals.remove(inCoupon.id);
        Db.getOfflineCouponEntityDao().deleteByKey(inCoupon.id);
    }

    private void scheduleNextWatchdogRun() {
        // Removing first leaves at most one watchdog queued.
        serviceHandler.removeCallbacks(watchdog);
        serviceHandler.postDelayed(watchdog, WATCHDOG_TIMEOUT);
    }

    /**
     * Runs on the service thread. An attempt still redeeming after OFFLINE_REDEEM_TIMEOUT is
     * stored and announced as offline, while a younger one causes another check in 400 ms. Once no
     * coupon is redeeming, the watchdog stops rescheduling.
     */
    private Runnable watchdog = new Runnable() {
        public void run() {
            boolean rescheduleWatchdog = false;

            for (OfflineCouponDeal coupon : offline_Deals.values()) {
                if (coupon.state == OfflineCouponDeal.STATE_REDEEMING) {
                    if (coupon.getAge() > OFFLINE_REDEEM_TIMEOUT) {
                        coupon = coupon.withState(OfflineCouponDeal.STATE_OFFLINE);
                        updateOfflineCouponDeal(coupon);
                        sendNotification(coupon);
                    } else {
                        rescheduleWatchdog = true;
                    }
                }
            }
            if (rescheduleWatchdog) {
                scheduleNextWatchdogRun();
            }
        }
    };

    private void dumpCouponsToLog(@NonNull String msg) {
        for (OfflineCouponDeal offlineCouponDeal : offline_Deals.values()) {
            Timber.d(msg + ": " + offlineCouponDeal.toString());
        }
    }

    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            onHandleIntent((Intent) msg.obj);
        }
    }

    public static class RedeemingPendingOfflineDeals {
        public final boolean inProgress;

        public RedeemingPendingOfflineDeals(final boolean inProgress) {
            this.inProgress = inProgress;
        }
    }

    /**
     * Receives the retry alarm and starts the service with the command that retries waiting
     * coupons.
     */
    public static class AlarmReceiver extends WakefulBroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            CouponRedeemingService_
                    .intent(context)
                    .action(ACTION_REDEEM_AWAITING_COUPONS)
                    .start();
        }
    }
}
