/*
 * Sends screen views and events to a Google Analytics tracker created once from the
 * google_analytics_id string resource. Callers name a screen by a string resource id, by a format
 * string, or by an object whose class carries GoogleAnalyticsScreen, and getScreenId turns that
 * into a name. Events are built with the nested Event builder and sent through the singleton. The
 * reporting methods resolve strings and call the tracker on the shared provider thread, so hits go
 * out in posting order, off the caller's thread.
 */
package com.syromex.bigdl.data.analytics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.data.BaseDataProvider;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class AnalyticsData extends BaseDataProvider {
    private static final boolean LOG = false;

    /**
     * Fluent description of one analytics event; fields left at 0 or null are skipped when the hit
     * is built.
     */
    public static class Event {
        /**
         * Anything getScreenId accepts: an Integer resource id, a CharSequence format, or an
         * annotated object.
         */
        final @NonNull
        Object screen;
        /**
         * Resource id for the action; 0 makes send() do nothing.
         */
        final @StringRes
        int eventName;

        @Nullable
        Object[] eventNameFmtParams;

        /**
         * Resource label; when it is non-zero it wins over labelString.
         */
        @StringRes
        int label;

        String labelString;

        @Nullable
        Object[] labelFmtParams;

        public Event(@NonNull Object screen, @StringRes int eventName) {
            this.screen = screen;
            this.eventName = eventName;
        }

        public Event setEventNameFmtParams(@Nullable Object... eventNameFmtParams) {
            this.eventNameFmtParams = eventNameFmtParams;
            return this;
        }

        public Event setLabel(@StringRes int label) {
            this.label = label;
            return this;
        }


        public Event setLabelString(String str) {
            this.labelString = str;
            return this;
        }

        public Event setLabelFmtParams(@Nullable Object... labelFmtParams) {
            this.labelFmtParams = labelFmtParams;
            return this;
        }

        /**
         * Goes through the singleton because this static class has no outer instance.
         */
        public void send() {
            getInstance().reportEventImpl(this);
        }
    }

    @App
    BaseApp app;

    /**
     * Set in afterInject; the reporting methods need it set first.
     */
    Tracker tracker;

    public static AnalyticsData getInstance() {
        return AnalyticsData_.getInstance_(BaseApp_.getInstance());
    }

    public void reportScreenView(final @NonNull Object screen) {
        reportScreenViewFmt(screen, (Object[]) null);
    }

    public void reportScreenViewFmt(final @NonNull Object screen, final Object... params) {
        runInThread(new Runnable() {
            @Override
            public void run() {
                // Params apply only to the CharSequence and annotation forms; an Integer screen is
                // resolved without them.
                final String screenId = getScreenId(screen, params);
                // An empty or unresolved name sends no hit.
                if (!TextUtils.isEmpty(screenId)) {
                    tracker.setScreenName(screenId);
                    // Send a screen view.
                    tracker.send(new HitBuilders.ScreenViewBuilder()
                            .build()
                    );
                }
            }
        });
    }

    public void reportScreenView(final @StringRes int screen) {
        reportScreenViewFmt2(screen, (Object[]) null);
    }

    public void reportScreenViewFmt2(final @StringRes int screen, final Object... params) {
        runInThread(new Runnable() {
            @Override
            public void run() {
                // Resolves the resource with its format arguments directly, without going through
                // getScreenId.
                final String screenId = app.getString(screen, params);
                if (!TextUtils.isEmpty(screenId)) {
                    tracker.setScreenName(screenId);
                    // Send a screen view.
                    tracker.send(new HitBuilders.ScreenViewBuilder()
                            .build()
                    );
                }
            }
        });
    }

    public Event eventBuilder(@NonNull Object screen, @StringRes int eventName) {
        return new Event(screen, eventName);
    }

    public void reportEvent(@NonNull Object screen, @StringRes int eventName) {
        new Event(screen, eventName).send();
    }

    public void reportEvent(@NonNull Object screen, @StringRes int eventName, Object... params) {
        new Event(screen, eventName)
                .setEventNameFmtParams(params)
                .send();
    }

    public void reportEvent(@NonNull Object screen, @StringRes int eventName, String label) {
        new Event(screen, eventName).setLabelString(label).send();
    }

    public void reportEvent(@NonNull Object screen, @StringRes int eventName, @StringRes int label) {
        new Event(screen, eventName)
                .setLabel(label)
                .send();
    }

    @AfterInject
    void afterInject() {
        // Throws when the singleton is created if the id is empty, so a build without it fails at
        // once.
        final String googleAnalyticsId = app.getString(R.string.google_analytics_id);

        if (TextUtils.isEmpty(googleAnalyticsId)) {
            throw new IllegalStateException("Please add an Id as the string resource 'google_analytics_id' in the keys.xml file, in proper flavors.");
        }

        final GoogleAnalytics analytics = GoogleAnalytics.getInstance(app);
        tracker = analytics.newTracker(googleAnalyticsId);
    }

    @Nullable
    String getScreenId(@NonNull Object screen, Object... params) {
        // An Integer is a resource id. A failing lookup is swallowed and the value falls through
        // to the class walk, where Integer carries no annotation, so the result is null.
        if (screen instanceof Integer) {
            try {
                final String screenId = BaseApp_.getInstance().getString(((Integer) screen).intValue());
                return TextUtils.isEmpty(screenId) ? null : screenId;
            } catch (Throwable ignore) {
            }
        }

        if (screen instanceof CharSequence) {
            final String screenId = screen.toString();
            // Format string: "Detail %s" with param "42" gives "Detail 42".
            return !TextUtils.isEmpty(screenId) ? String.format(screenId, params) : null;
        }

        // Walk up the class hierarchy looking for the screen annotation
        Class<?> clazz = screen.getClass();
        // Checks the object's own class first, then each superclass, so a subclass annotation
        // overrides its parent's; an annotation value of 0 stops the search with null.
        while (clazz != null) {
            if (clazz.isAnnotationPresent(GoogleAnalyticsScreen.class)) {
                final GoogleAnalyticsScreen annotation = clazz.getAnnotation(GoogleAnalyticsScreen.class);
                if (annotation != null) {
                    return annotation.value() == 0 ? null : app.getString(annotation.value(), params);
                }
            }

            clazz = clazz.getSuperclass();
        }

        return null;
    }

    void reportEventImpl(@NonNull final Event event) {
        // Events without a name are dropped before any work is queued.
        if (event.eventName != 0) {
            runInThread(new Runnable() {
                @Override
                public void run() {
                    final String eventName = app.getString(event.eventName, event.eventNameFmtParams);

                    if (!TextUtils.isEmpty(eventName)) {
                        // Resolved without format parameters, unlike the screen-view methods.
                        final String screenId = getScreenId(event.screen);

                        // The screen name is set even when it resolves to null, as an empty
                        // string, so an earlier screen name does not stick to this hit.
                        tracker.setScreenName(screenId == null ? "" : screenId);

                        final HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                                .setCategory("Android")
                                .setAction(app.getString(event.eventName, event.eventNameFmtParams));

                        // Label precedence: the resource id first, then the plain string,
                        // otherwise no label.
                        if (event.label != 0) {
                            eventBuilder.setLabel(app.getString(event.label, event.labelFmtParams));
                        } else if (event.labelString != null) {
                            eventBuilder.setLabel(event.labelString);
                        }

                        // Build and send an Event.
                        tracker.send(eventBuilder.build());
                    }
                }
            });
        }
    }
}
