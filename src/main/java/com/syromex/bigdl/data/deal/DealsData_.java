/*
 * A single shared DealsData created on first use. init_ gives it a connectionClassReceiver, and
 * runRedeemInBg runs the inherited redeem logic on a BackgroundExecutor thread instead of the
 * caller's thread.
 */
package com.syromex.bigdl.data.deal;

import android.content.Context;
import android.support.annotation.NonNull;

import com.syromex.bigdl.core.app.ConnectionClassReceiver_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DealsData_ extends DealsData {
    private Context context_;

    private DealsData_(Context context) {
        context_ = context;
    }

    public static DealsData_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current notifier is set aside while the instance is built and restored
            // afterwards, so init_ does not register with whatever notifier was active.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is stored, so the shared instance holds no activity context.
            instance_ = new DealsData_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static DealsData_ instance_;

    private void init_() {
        connectionClassReceiver = ConnectionClassReceiver_.getInstance_(context_);
    }

    @Override
    public void runRedeemInBg(@NonNull final String couponId, final long tag) {
        // Tasks with the serial "redeeming" run one after another, not in parallel.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "redeeming") {
            @Override
            public void execute() {
                try {
                    DealsData_.super.runRedeemInBg(couponId, tag);
                } catch (Throwable exception) {
                    // A Throwable from the redeem is handed to the default uncaught-exception
                    // handler instead of ending silently on the executor thread.
                    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
                    handler.uncaughtException(Thread.currentThread(), exception);
                }
            }
        });
    }
}
