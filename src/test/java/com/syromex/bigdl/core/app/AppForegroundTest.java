/*
 * Checks that BaseApp's foreground flag and its event bus posts follow one screen's lifecycle. A
 * Listener registered on BaseApp.eventBus records each foreground and background event in arrival
 * order. The screen is started, recreated and stopped, and the recorded list must hold exactly one
 * event of each kind, in that order.
 */
package com.syromex.bigdl.core.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.pgssoft.gimbus.Subscribe;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.view.deal.detail.ImageDetailActivity;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app counts as in the foreground while one of its screens is started; location updates
 * stop and start on the events it posts, so a screen turned with the device posts none.
 */
@RunWith(RobolectricTestRunner.class)
public class AppForegroundTest {

    static class Listener {
        /**
         * A copy-on-write list lets the polling wait read it while events are added, without a
         * ConcurrentModificationException.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        @Subscribe
        void onForeground(BaseApp.AppWentForegroundEvent event) {
            events.add("foreground");
        }

        @Subscribe
        void onBackground(BaseApp.AppWentBackgroundEvent event) {
            events.add("background");
        }
    }

    @Test
    public void aScreenStartedBringsTheAppForwardAndItsStopSendsItBackNotATurn() throws Exception {
        BaseApp app = BaseApp_.getInstance();
        final Listener listener = new Listener();
        BaseApp.eventBus.register(listener);
        assertFalse(app.isForeground());

        ActivityController<ImageDetailActivity> screen = Robolectric.buildActivity(ImageDetailActivity.class,
                new Intent(app, ImageDetailActivity.class).putExtra(ImageDetailActivity.EXTRA_IMAGE, "http://localhost/a.png"))
                .setup();
        assertTrue(app.isForeground());
        // Recreating the screen stands for turning the device; the flag must stay true throughout.
        screen.recreate();
        assertTrue(app.isForeground());
        screen.pause().stop();
        assertFalse(app.isForeground());

        Jobs.waitFor("the events", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listener.events.size() >= 2;
            }
        });
        // After two events arrive, the pause lets any extra pair caused by the recreate show up in
        // the exact-list check.
        Jobs.settle(300);
        assertEquals(Arrays.asList("foreground", "background"), listener.events);
        BaseApp.eventBus.unregister(listener);
    }
}
