/*
 * Holds the adapter's items in one list and uses that list as the lock for every read and write.
 * Reads return the size, one element or a copy while holding the lock. Each mutator changes the
 * list inside the lock and then notifies observers after leaving it. Calls that return a boolean
 * notify only when the list reports a change, the index-based ones always notify, and clear
 * signals invalidation instead. Rendering comes from the provider handed to the superclass.
 */
package com.syromex.bigdl.core.utils.rendering_adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RenderingAdapter <T> extends AbstractRenderingAdapter<T> {
    /**
     * Also the monitor for all synchronization here; being final keeps every method locking the
     * same object.
     */
    protected final ArrayList<T> mData = new ArrayList<>();

    protected RenderingAdapter() {
    }

    public RenderingAdapter(@NonNull ItemRendererProvider<T> provider) {
        super(provider);
    }

    @Override
    public int getCount() {
        synchronized (mData) {
            return mData.size();
        }
    }

    @Override
    @Nullable
    public T getItem(int position) {
        synchronized (mData) {
            // A position outside 0..size-1 throws IndexOutOfBoundsException, as ArrayList.get
            // does.
            return mData.get(position);
        }
    }

    @Override
    @NonNull
    public List<T> getAllItems() {
        synchronized (mData) {
            // The copy is made under the lock, so a caller can iterate it while other threads keep
            // editing mData.
            return new ArrayList<>(mData);
        }
    }

    @SuppressWarnings("unchecked")
    public void setData(@Nullable Collection<? extends T> newData) {
        // Clear and refill happen under one lock so no reader sees a half-replaced list; a null
        // collection just leaves it empty.
        synchronized (mData) {
            mData.clear();
            if (newData != null) {
                mData.addAll(newData);
            }
        }

        // Notifies even when the old and new contents are both empty.
        notifyDataSetChanged();
    }

    public boolean add(T object) {
        boolean result;
        synchronized (mData) {
            result = mData.add(object);
        }
        // ArrayList.add always returns true, so this branch always runs.
        if (result) {
            notifyDataSetChanged();
        }
        return result;
    }

    public void add(int location, T object) {
        synchronized (mData) {
            // location must lie in 0..size, otherwise the exception is thrown before any
            // notification.
            mData.add(location, object);
        }
        notifyDataSetChanged();
    }

    public boolean addAll(Collection<? extends T> collection) {
        boolean result;
        synchronized (mData) {
            // False for an empty collection, so nothing is notified.
            result = mData.addAll(collection);
        }
        if (result) {
            notifyDataSetChanged();
        }
        return result;
    }

    public boolean addAll(int location, Collection<? extends T> collection) {
        boolean result;
        synchronized (mData) {
            result = mData.addAll(location, collection);
        }
        if (result) {
            notifyDataSetChanged();
        }
        return result;
    }

    public void clear() {
        synchronized (mData) {
            mData.clear();
        }
        // Signals invalidation, whereas setData(null) also empties the list but notifies a plain
        // change.
        notifyDataSetInvalidated();
    }

    public boolean contains(T object) {
        synchronized (mData) {
            return mData.contains(object);
        }
    }

    public boolean containsAll(Collection<? extends T> collection) {
        synchronized (mData) {
            return mData.containsAll(collection);
        }
    }

    public T remove(int location) {
        T result;
        synchronized (mData) {
            result = mData.remove(location);
        }

        notifyDataSetChanged();
        return result;
    }

    public boolean remove(T object) {
        boolean result;
        synchronized (mData) {
            // Removes only the first element equal to object.
            result = mData.remove(object);
        }
        if (result) {
            notifyDataSetChanged();
        }
        return result;
    }

    public boolean removeAll(Collection<? extends T> collection) {
        boolean result;
        synchronized (mData) {
            // Unlike remove(T), drops every occurrence of each element of the collection.
            result = mData.removeAll(collection);
        }

        if (result) {
            notifyDataSetChanged();
        }
        return result;
    }

    public boolean retainAll(Collection<? extends T> collection) {
        boolean result;
        synchronized (mData) {
            result = mData.retainAll(collection);
        }

        if (result) {
            notifyDataSetChanged();
        }
        return result;
    }

    public boolean moveToPosition (T object, int newPosition) {
        synchronized (mData) {
            // Returns false without notifying when object is absent or already sits at
            // newPosition.
            int index = mData.indexOf(object);
            if (index == -1 || index == newPosition)
                return false;

            // newPosition is applied to the shortened list and clamped to 0..size. Example:
            // [a,b,c] with moveToPosition(a, 2) gives [b,c] and then inserts at min(2,2)=2, giving
            // [b,c,a]; newPosition 9 also lands at the end and -1 lands at the front.
            mData.remove(object);
            // keep the target inside the list bounds
            mData.add(Math.max(0, Math.min(newPosition, mData.size())), object);
        }
        notifyDataSetChanged();
        return true;
    }
}
