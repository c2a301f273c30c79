package com.syromex.bigdl.core.utils.rendering_adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base item renderer class. Provides all basic functionality for item renderer classes.
 * Holds and stores all necessary information about rendered item.
 *
 *
 * @param <T> Generic type of rendering item.
 */
public abstract class ItemRenderer<T> {
    /**
     * Currently rendering item which will be passed in render method.
     */
    protected T item;

    /**
     * Position of current item in adapter.
     */
    protected int position;

    /**
     * Root view of current ItemRenderer. Will be set when
     * {{@link #createView(ViewGroup)}} is finished.
     * If subclass doesn't use inflating via layout resource,
     * should be initialized inside mentioned method.
     */
    protected View rootView;

    /**
     * @return Initialized item view.
     */
    public final View getRootView() {
        return rootView;
    }

    /**
     * @return Position of current item.
     */
    public final int getPosition() {
        return position;
    }

    /**
     * @return Target for rendering item.
     */
    public final T getItem() {
        return item;
    }

    /**
     * @return Target item as needed type of it's descendant.
     */
    @SuppressWarnings("unchecked")
    public final <V extends T> V getItemAs() {
        // The cast is unchecked, so a wrong type surfaces as ClassCastException where the caller
        // assigns the result.
        return (V) item;
    }

    /**
     * Saves current item in {@link #item} and invokes all rendering logic
     * by calling {@link #render()}.
     *
     * @param position Position in data.
     * @param item Item which should be rendered.
     *             Could be {@code null} to indicate that all bindings
     *             should be removed.
     */
    final void bind(int position, @Nullable T item) {
        // position and item are set before render() so that render can read them. A null item asks
        // render to clear the bindings.
        this.position = position;
        this.item = item;
        render();
    }

    /**
     * Creates the root view of this renderer.
     * Note: if view was initialized not by layout resource, i.e. {{@link InflatingItemRenderer#layoutResourceId}},
     * should be initialized in this method and placed into {@link #rootView}.
     *
     * @param parent Root ViewGroup to which item should be attached,
     *               could be used for layout inflating as root parameter.
     *               Guaranteed to be non-null.
     */
    @NonNull
    protected abstract View createView(@NonNull ViewGroup parent);

    /**
     * Will be called on each bind to apply current item to the view.
     */
    protected abstract void render();
}
