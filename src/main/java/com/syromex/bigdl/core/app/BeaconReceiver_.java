/*
 * Runs BeaconReceiver's loadImageAndShowNotification as a BackgroundExecutor task, so the caller
 * returns at once.
 */
package com.syromex.bigdl.core.app;

import android.content.Context;

import com.syromex.bigdl.core.model.BeaconData;

import org.androidannotations.api.BackgroundExecutor;

public final class BeaconReceiver_
    extends BeaconReceiver
{

    @Override
    public void loadImageAndShowNotification(final Context context, final BeaconData data, final String beaconsUuid, final Integer major, final Integer minor) {
        {
            // Any Throwable from the inherited method goes to the default uncaught exception
            // handler, so it is not lost inside the executor task.
            BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
                @Override
                public void execute() {
                    try {
                        BeaconReceiver_.super.loadImageAndShowNotification(context, data, beaconsUuid, major, minor);
                    } catch (final Throwable e) {
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            });
        }
    }

}
