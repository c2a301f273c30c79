/*
 * Base for singleton data providers: a shared background looper thread named DataProviders runs
 * their work, and a generic key/value cache stores JSON-serialised objects in the database. Each
 * instance registers on the app event bus when it is built and then, from the background thread,
 * asks the bus to assign a thread for it. Subclasses queue work through runInThread, so tasks from
 * every provider run one at a time, in posting order, on that one thread. The InThread cache
 * variants rely on this to keep their writes in order.
 */
package com.syromex.bigdl.data;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.dao.Db;
import com.syromex.bigdl.core.dao.generated.GenericCacheEntity;

/**
 * All data providers should be an EBean annotated class inheriting this class.
 */
@SuppressWarnings("unused")
public abstract class BaseDataProvider {
    /**
     * Shared by every subclass and created once when the class loads.
     */
    protected static final HandlerThread thread;
    protected static final Handler handler;
    protected static final Handler uiThread;

    static {
        // start() must come before getLooper(), which gives no looper for a thread that has not
        // started.
        thread = new HandlerThread("DataProviders");
        thread.start();
        handler = new Handler(thread.getLooper());
        // Handler for posting results back to the main thread.
        uiThread = new Handler(Looper.getMainLooper());
    }

    protected BaseDataProvider() {
        BaseApp.eventBus.register(this);
        // Posted rather than called directly, so the bus call runs on the DataProviders thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                BaseApp.eventBus.assignThreadForSubscriber(BaseDataProvider.this);
            }
        });
    }

    /** Drops the provider's user state; BaseApp.clearUserData calls it. */
    public void clear() {}

    protected void postEvent(@NonNull Object event) {
        BaseApp_.eventBus.post(event);
    }

    protected void runInThread(@NonNull Runnable runnable) {
        // Already on the provider thread: the task runs at once, in step with the work that called
        // it, instead of queueing behind later posts.
        if (Looper.myLooper() == handler.getLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    @Nullable
    protected <T> T getGenericCachedObject(@NonNull Class<T> clazz, @NonNull String key) {
        T result;
        // When no entity exists for the key, the result is null without reading any stored value.
        final GenericCacheEntity entity = Db.findCacheEntity(key);

        if (entity != null) {
            result = Db.StorageHelpers.restoreNullableJSONObject(null, entity.getValue(), clazz);
        } else {
            result = null;
        }

        return result;
    }

    protected <T> void putGenericCachedObject(@NonNull T jsonSerializableObject,
                                              @NonNull String key) {
        // Reusing the found entity makes insertOrReplace overwrite that row rather than add a
        // second row for the same key.
        GenericCacheEntity entity = Db.findCacheEntity(key);
        if (entity == null) {
            entity = new GenericCacheEntity();
        }

        // Timestamp of this write, in epoch milliseconds.
        entity.setLastUpdate(System.currentTimeMillis());
        entity.setKey(key);
        entity.setValue(Db.StorageHelpers.storeNullableJSONObject(null, jsonSerializableObject));
        Db.getGenericCacheEntityDao().insertOrReplace(entity);
    }

    protected <T> void putGenericCachedObjectInThread(@NonNull final T jsonSerializableObject,
                                                      @NonNull final String key) {
        runInThread(new Runnable() {
            @Override
            public void run() {
                putGenericCachedObject(jsonSerializableObject, key);
            }
        });
    }

    protected <T> void removeGenericCachedObject(@NonNull String key) {
        final GenericCacheEntity entity = Db.findCacheEntity(key);
        // A missing key is a no-op.
        if (entity != null) {
            Db.getGenericCacheEntityDao().delete(entity);
        }
    }

    protected <T> void removeGenericCachedObjectInThread(@NonNull final String key) {
        runInThread(new Runnable() {
            @Override
            public void run() {
                removeGenericCachedObject(key);
            }
        });
    }

}
