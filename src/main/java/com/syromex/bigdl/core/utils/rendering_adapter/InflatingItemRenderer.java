package com.syromex.bigdl.core.utils.rendering_adapter;

import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Extension of {@link ItemRenderer} which supports view inflating
 * from layout xml.
 */
public abstract class InflatingItemRenderer<T> extends ItemRenderer<T> {
    /**
     * Id of resource layout.
     */
    protected @LayoutRes int layoutResourceId = 0;

    /**
     * Cached inflater and parent instances.
     * For internal use.
     */
    protected LayoutInflater inflater = null;
    /**
     * Kept so that setViewResource can inflate again with the same inflater and parent after
     * createView.
     */
    protected ViewGroup parent = null;

    /**
     * Simplified wrapper of findViewById.
     * May be used only after the root view has been created!
     *
     * @param viewId Id of view to find
     * @param <V> Return type.
     *
     * @return View of desired id if exist and type, otherwise {@code null}.
     */
    @SuppressWarnings("unchecked")
    protected final <V extends View> V findViewById(@IdRes int viewId) {
        return (V) rootView.findViewById(viewId);
    }

    /**
     * Simplified wrapper of {@link #findViewById(int)}.
     * May be used only after the root view has been created!
     *
     * @param viewId Id of view to find.
     * @param clazz Class of cast type.
     * @param <V> Return type.
     *
     * @return View of desired id if exist and type, otherwise throws {@link ClassCastException}.
     */
    protected final <V extends View> V findViewById(@IdRes int viewId, Class<V> clazz) {
        return clazz.cast(rootView.findViewById(viewId));
    }

    /**
     * Sets current view resource to inflate from via layout.
     * Must be called before first render occurs for the proper work.
     * {@link #layoutResourceId} will be updated.
     *
     * @param resourceId Resource id of layout to inflate.
     */
    protected final void setViewResource(@LayoutRes int resourceId) {
        // The id is stored even when the inflater is not set yet. Called before createView it only
        // records the id, and called later it inflates at once, replacing rootView. Views already
        // handed to an adapter are not updated.
        if ((this.layoutResourceId = resourceId) > 0 && inflater != null) {
            // attachToRoot is false because the list adds the row itself. Passing parent still
            // gives the row proper layout params.
            rootView = inflater.inflate(resourceId, parent, false);
        }
    }

    /**
     * Initializes inflater instance and inflates root view.
     * If current value of {@link #layoutResourceId} greater then zero will inflates
     * layout from resource, else enables user to handle initialization by itself via
     * {@link #initView()}.
     * Implementation is provided to support work via layout resource from box.
     *
     * @param parent Root parent view group. See {@link #rootView} field members when working with layout resource.
     */
    @NonNull
    @Override
    protected final View createView(@NonNull ViewGroup parent) {
        inflater = LayoutInflater.from(parent.getContext());
        this.parent = parent;

        // Inflation happens before initView so that initView can look up children with
        // findViewById.
        if (layoutResourceId > 0) {
            setViewResource(layoutResourceId);
        }

        initView();

        if (rootView == null) {
            // With no layout id, initView must assign rootView. Otherwise the row cannot be
            // created.
            throw new RuntimeException("rootView is null!");
        }

        return rootView;
    }

    /**
     * This method will be called to provide view initialization.
     * If no layout resource was set, {@link ItemRenderer#rootView} must be
     * assigned here.
     * Will be called once at initialization step.
     */
    protected abstract void initView();
}
