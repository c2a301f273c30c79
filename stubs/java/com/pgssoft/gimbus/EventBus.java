// Stand-in for com.pgssoft.gimbus.EventBus from gimBUS (com.pgs-soft:gimbus 1.x). This is a stand-in:
// the real library is not served by any registry here.
package com.pgssoft.gimbus;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Event bus with a delivery thread per handler (see {@link Subscribe#value()}). Events reach the
 * handlers of their class, superclasses and interfaces. Subscribers are held weakly, so a
 * forgotten unregister does not leak a screen. A handler that throws is logged and skipped.
 */
public class EventBus {

    private static final String TAG = "EventBus";

    /** Runs post(), postTo() and postDelayed() dispatches, in order. */
    private final Handler dispatcher;
    private final Executor background;

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();
    /** Last event sent with sendSticky, per exact event class. */
    private final Map<Class<?>, Object> stickyEvents = new ConcurrentHashMap<>();

    public EventBus() {
        HandlerThread thread = new HandlerThread("EventBus.Dispatcher");
        thread.setDaemon(true);
        thread.start();
        dispatcher = new Handler(thread.getLooper());
        final AtomicInteger count = new AtomicInteger(1);
        ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "EventBus.Executor #" + count.getAndIncrement());
                t.setDaemon(true);
                return t;
            }
        });
        executor.allowCoreThreadTimeOut(true);
        background = executor;
    }

    /**
     * Registers every {@code @Subscribe} method of the subscriber's class and its superclasses,
     * assigns the calling thread as its default thread, then sends it the sticky events it
     * handles.
     */
    public void register(Object subscriber) {
        Registration registration = find(subscriber);
        if (registration == null) {
            registration = new Registration(subscriber, findHandlers(subscriber.getClass()));
            registrations.add(registration);
        }
        registration.thread = currentThreadHandler();
        for (Object sticky : stickyEvents.values()) {
            if (registration.handles(sticky.getClass())) {
                dispatch(sticky, subscriber);
            }
        }
    }

    public void unregister(Object subscriber) {
        for (Registration registration : registrations) {
            Object registered = registration.subscriber.get();
            if (registered == null || registered == subscriber) {
                registration.active = false;
                registrations.remove(registration);
            }
        }
    }

    /**
     * Makes the calling thread the default delivery thread of an already registered subscriber.
     * A thread without a Looper means background delivery.
     */
    public void assignThreadForSubscriber(Object subscriber) {
        Registration registration = find(subscriber);
        if (registration != null) {
            registration.thread = currentThreadHandler();
        }
    }

    /** Dispatches on the dispatcher thread; returns at once. */
    public void post(final Object event) {
        dispatcher.post(dispatchRunnable(event, null));
    }

    /** Like {@link #post(Object)}, but only to the handlers of one registered subscriber. */
    public void postTo(final Object event, final Object subscriber) {
        dispatcher.post(dispatchRunnable(event, subscriber));
    }

    /** Dispatches after the delay to the subscribers registered at that time. */
    public void postDelayed(final Object event, long milliseconds) {
        dispatcher.postDelayed(dispatchRunnable(event, null), milliseconds);
    }

    /**
     * Dispatches on the calling thread before returning, and keeps the event so that subscribers
     * registering later receive it too. A newer sticky event of the same class replaces it.
     */
    public void sendSticky(Object event) {
        stickyEvents.put(event.getClass(), event);
        dispatch(event, null);
    }

    public void removeStickyEvent(Class<?> eventClass) {
        stickyEvents.remove(eventClass);
    }

    private Runnable dispatchRunnable(final Object event, final Object subscriber) {
        if (event == null) {
            throw new NullPointerException("event");
        }
        return new Runnable() {
            @Override
            public void run() {
                dispatch(event, subscriber);
            }
        };
    }

    /** Hands the event to each matching handler on that handler's delivery thread. */
    private void dispatch(Object event, Object onlySubscriber) {
        Set<Class<?>> types = eventTypes(event.getClass());
        for (Registration registration : registrations) {
            Object subscriber = registration.subscriber.get();
            if (subscriber == null) {
                registrations.remove(registration);
                continue;
            }
            if (onlySubscriber != null && subscriber != onlySubscriber) {
                continue;
            }
            for (HandlerMethod handler : registration.handlers) {
                if (types.contains(handler.eventType)) {
                    deliver(registration, handler, event);
                }
            }
        }
    }

    private void deliver(final Registration registration, final HandlerMethod handler, final Object event) {
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                invoke(registration, handler, event);
            }
        };
        switch (handler.thread) {
            case 0:
                Handler thread = registration.thread;
                if (thread != null) {
                    thread.post(delivery);
                } else {
                    background.execute(delivery);
                }
                break;
            case 1:
                // Through a Handler on the main Looper, so Robolectric tests can idle it.
                new Handler(Looper.getMainLooper()).post(delivery);
                break;
            case 2:
                background.execute(delivery);
                break;
            default:
                delivery.run();
                break;
        }
    }

    /** A subscriber unregistered while the event was on its way does not receive it. */
    private static void invoke(Registration registration, HandlerMethod handler, Object event) {
        Object subscriber = registration.subscriber.get();
        if (subscriber == null || !registration.active) {
            return;
        }
        try {
            handler.method.invoke(subscriber, event);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Handler " + handler.method + " threw", e.getCause());
        } catch (Exception e) {
            Log.e(TAG, "Could not call " + handler.method, e);
        }
    }

    private Registration find(Object subscriber) {
        for (Registration registration : registrations) {
            if (registration.subscriber.get() == subscriber) {
                return registration;
            }
        }
        return null;
    }

    private static Handler currentThreadHandler() {
        Looper looper = Looper.myLooper();
        return looper == null ? null : new Handler(looper);
    }

    /** The class, all its superclasses and every interface any of them implements. */
    private static Set<Class<?>> eventTypes(Class<?> eventClass) {
        Set<Class<?>> types = new HashSet<>();
        List<Class<?>> pending = new ArrayList<>();
        pending.add(eventClass);
        while (!pending.isEmpty()) {
            Class<?> type = pending.remove(pending.size() - 1);
            if (types.add(type)) {
                if (type.getSuperclass() != null) {
                    pending.add(type.getSuperclass());
                }
                Collections.addAll(pending, type.getInterfaces());
            }
        }
        return types;
    }

    /**
     * Declared methods of every class level, of any visibility. An overridden handler is taken
     * once: calling it reaches the override anyway.
     */
    private static List<HandlerMethod> findHandlers(Class<?> subscriberClass) {
        List<HandlerMethod> handlers = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (Class<?> type = subscriberClass; type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                Subscribe annotation = method.getAnnotation(Subscribe.class);
                if (annotation == null || method.isBridge() || Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                Class<?>[] parameters = method.getParameterTypes();
                if (parameters.length != 1) {
                    throw new IllegalStateException("Method " + method + " has @Subscribe annotation but requires "
                            + parameters.length + " arguments. Method must require a single argument.");
                }
                boolean isPrivate = Modifier.isPrivate(method.getModifiers());
                String signature = method.getName() + "(" + parameters[0].getName() + ")";
                if (!isPrivate && !seen.add(signature)) {
                    continue;
                }
                method.setAccessible(true);
                handlers.add(new HandlerMethod(method, parameters[0], annotation.value()));
            }
        }
        return handlers;
    }

    private static final class Registration {
        final WeakReference<Object> subscriber;
        final List<HandlerMethod> handlers;
        /** Default delivery thread; null means background. */
        volatile Handler thread;
        volatile boolean active = true;

        Registration(Object subscriber, List<HandlerMethod> handlers) {
            this.subscriber = new WeakReference<>(subscriber);
            this.handlers = handlers;
        }

        boolean handles(Class<?> eventClass) {
            Set<Class<?>> types = eventTypes(eventClass);
            for (HandlerMethod handler : handlers) {
                if (types.contains(handler.eventType)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static final class HandlerMethod {
        final Method method;
        final Class<?> eventType;
        final int thread;

        HandlerMethod(Method method, Class<?> eventType, int thread) {
            this.method = method;
            this.eventType = eventType;
            this.thread = thread;
        }
    }
}
