/*
 * Event with no data, posted as one shared instance on the app-wide event bus.
 */
package com.syromex.bigdl.core.events;

import com.syromex.bigdl.core.app.BaseApp_;

public class RefreshMenuEvent {

    public static final RefreshMenuEvent INSTANCE = new RefreshMenuEvent();

    public static void post() {
        BaseApp_.eventBus.post(INSTANCE);
    }
}
