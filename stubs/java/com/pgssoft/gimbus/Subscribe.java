// Stand-in for com.pgssoft.gimbus.Subscribe from gimBUS (com.pgs-soft:gimbus). This is a stand-in: the
// real library is not served by any registry here.
package com.pgssoft.gimbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a one-argument method as an event handler. Read at run time by {@link EventBus#register}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {

    /**
     * Delivery thread: 0 the subscriber's own thread (the thread it registered on, or the one that
     * last called {@link EventBus#assignThreadForSubscriber}; background when that thread has no
     * Looper), 1 the UI thread, 2 a background executor thread, 3 the dispatcher thread.
     */
    int value() default 0;
}
