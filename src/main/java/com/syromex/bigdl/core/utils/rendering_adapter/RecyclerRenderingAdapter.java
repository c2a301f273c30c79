package com.syromex.bigdl.core.utils.rendering_adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.internal.util.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Special version of {@link AbstractRecyclerRenderingAdapter}
 * that has database-like logic of adding new, removing, replacing logic
 * in form of operation with one single data array.
 */
public class RecyclerRenderingAdapter<T> extends AbstractRecyclerRenderingAdapter<T> {
    /**
     * R/W lock for collection.
     */
    protected ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Root array in which all logic will be performed.
     */
    protected final ArrayList<T> items = new ArrayList<>();

    /**
     * Protected constructor, should be used only if creates factory instance
     * via overriding {@link #createItemRendererProvider()}.
     * Done to bypass super() call restriction.
     */
    protected RecyclerRenderingAdapter() {
        super();
    }

    /**
     * Creates new adapter. To be constructed view types should be defined inside
     * item model. Defining view type and constructing appropriate view holder should
     * be done by implementing appropriate for {@link #mProvider} instance which
     * responsible for these actions.
     *
     * @param provider Provider instance. Must be non-null.
     */
    public RecyclerRenderingAdapter(@NonNull ItemRendererProvider<T> provider) {
        super(provider);
    }

    /**
     * @return Count of data set.
     */
    @Override
    public int getItemCount() {
        // The lock is reentrant. The inherited getItemPosition and find call this and getItem
        // while already holding the read lock.
        lock.readLock().lock();
        try {
            return items.size();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Gets item from data set.
     *
     * @param position Item position in data set.
     *
     * @return Item on set position in data set.
     */
    @Nullable
    @Override
    public T getItem(int position) {
        lock.readLock().lock();
        try {
            // An out-of-range position throws IndexOutOfBoundsException.
            return items.get(position);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Provides new copy of item list
     */
    @NonNull
    public List<T> getItems() {
        lock.readLock().lock();
        try {
            // A copy is returned, so callers can iterate it without holding the lock.
            return new ArrayList<>(items);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemPosition(T item) {
        lock.readLock().lock();
        try {
            return super.getItemPosition(item);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T find(@NonNull Predicate<T> predicate) {
        lock.readLock().lock();
        try {
            return super.find(predicate);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Sets current items to passed new one.
     * Notifies data set of change.
     *
     * @param newData New data set.
     */
    public void setItems(@Nullable Collection<? extends T> newData) {
        lock.writeLock().lock();
        try {
            // A null argument clears the list. Listeners are notified even when nothing changed.
            items.clear();
            if (newData != null) {
                items.addAll(newData);
            }
            // Mutators notify while the write lock is held. A write-lock holder may also take the
            // read lock, so reads on the same thread during notification do not block.
            this.notifyDataSetChanged();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
    * Adds item to data set. Notifies data set of change.
    *
    * @param item Item to add to data set.
    *
    * @return {@code true} if successfully, {@code false} if failure
    */
    public boolean add(T item) {
        lock.writeLock().lock();
        try {
            // ArrayList.add always returns true, so this method always notifies.
            if (!items.add(item)) {
                return false;
            }

            this.notifyDataSetChanged();
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Inserts item to data set in specified position. Notifies data set of change.
     *
     * @param location Position to insert to.
     * @param item Item to add to data set.
     */
    public void add(int location, T item) {
        lock.writeLock().lock();
        try {
            items.add(location, item);
            this.notifyDataSetChanged();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Inserts whole collection to end of set. Notifies data set of change.
     *
     * @param collection Collection of items which will be added to data set.
     *                   Must be non-null.
     *
     * @return {@code true} if successfully added all items
     */
    public boolean addAll(Collection<? extends T> collection) {
        lock.writeLock().lock();
        try {
            // New items are appended at the current end of the list.
            return addAll(items.size(), collection);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Inserts whole collection to specified position in set. Notifies data set of change.
     *
     * @param location   Position to insert to.
     * @param collection Collection of items which will be added to data set. Must be non-null.
     */
    public boolean addAll(int location, Collection<? extends T> collection) {
        lock.writeLock().lock();
        try {
            // An empty collection returns false and no notification is sent.
            if (!items.addAll(location, collection)) {
                return false;
            }
            this.notifyDataSetChanged();
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Removes all items from data set. Notifies data set of change.
     */
    public void clear() {
        lock.writeLock().lock();
        try {
            items.clear();
        } finally {
            lock.writeLock().unlock();
        }

        // Unlike the other mutators, clear() notifies after the lock is released.
        this.notifyDataSetChanged();
    }

    /**
     * Checks if an item is in data set
     *
     * @param object Item to look for.
     */
    public boolean contains(T object) {
        lock.writeLock().lock();
        try {
            return items.contains(object);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns if collection is a subset of this collection.
     *
     * @param collection The collection to check for.
     */
    public boolean containsAll(Collection<? extends T> collection) {
        lock.writeLock().lock();
        try {
            return items.containsAll(collection);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Removes item in position. Notifies data set of change.
     *
     * @param location Position in data.
     */
    public T remove(int location) {
        lock.writeLock().lock();
        try {
            // Returns the removed item. An invalid index throws before any notification.
            T last = items.remove(location);
            this.notifyDataSetChanged();
            return last;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Removes item out of data set by it's object. Notifies data set of change.
     *
     * @param object Item which should be removed from data set.
     */
    public boolean remove(T object) {
        lock.writeLock().lock();
        try {
            // Only the first item equal to object is removed.
            if (!items.remove(object)) {
                return false;
            }

            this.notifyDataSetChanged();
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Removes items out of data set by filtering using provided logic.
     * Notifies data set of change if something have been removed.
     *
     * @param predicate Predicate according to which filtering will be performed.
     *
     * @return {@code true} if set was successfully changed (i.e. items had been removed)
     */
    public boolean remove(@NonNull Predicate<T> predicate) {
        lock.writeLock().lock();
        try {
            List<T> toRemove = new ArrayList<>();
            for (T item : items) {
                if (predicate.apply(item)) {
                    toRemove.add(item);
                }
            }

            // Nested write locking is allowed because the lock is reentrant. Items are collected
            // first so the list is not changed while it is being iterated.
            return removeAll(toRemove);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Removes items out of data set. Notifies data set of change.
     *
     * @param collection The items to remove.
     */
    public boolean removeAll(Collection<? extends T> collection) {
        lock.writeLock().lock();
        try {
            // Every element equal to any member of the collection is removed, duplicates included.
            if (!items.removeAll(collection)) {
                return false;
            }

            this.notifyDataSetChanged();
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Retains items in data set
     *
     * @param collection The items to retain.
     */
    public boolean retainAll(Collection<? extends T> collection) {
        lock.writeLock().lock();
        try {
            // An empty collection removes everything.
            if (items.retainAll(collection)) {
                this.notifyDataSetChanged();
                return true;
            }

            return false;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Keeps only items matching provided logic in data set.
     * Notifies data set of change if something have been removed.
     *
     * @param predicate Predicate according to which filtering will be performed.
     *
     * @return {@code true} if set was successfully changed (i.e. items had been removed)
     */
    public boolean retain(@NonNull Predicate<T> predicate) {
        lock.writeLock().lock();
        try {
            List<T> toRemove = new ArrayList<>();
            for (T item : items) {
                // Items that match the predicate are the ones kept. Because retainAll compares
                // with equals(), a non-matching item that is equal to a matching one is also kept.
                if (predicate.apply(item)) {
                    toRemove.add(item);
                }
            }

            return retainAll(toRemove);
        } finally {
            lock.writeLock().unlock();
        }
    }
}
