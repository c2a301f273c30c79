package com.syromex.bigdl.core.utils.rendering_adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Provider for {@link ItemRenderer}
 */
public interface ItemRendererProvider<T> {
    /**
     * Creates renderer for view item of provided type.
     *
     * @param forDropDown Flag which indicates that rendering for drop down.
     *                    Note: return same resource layout if no difference present from sources.
     *                    i.e. for drop down uses drop down layouts etc.
     *
     * @param type View type.
     *
     * @return Initialized renderer instance.
     */
    @NonNull ItemRenderer<T> createRenderer(boolean forDropDown, int type);

    /**
     * Gets renderers count. Used for underlying data adapter representation,
     * i.e. {@link AbstractRecyclerRenderingAdapter} or {@link AbstractRenderingAdapter}.
     *
     * @return Total count of individual renderers.
     */
    int getRendererCount();

    /**
     * Gets view type for provided item. If can return same type for
     * every call. Important thing that value returned here must correspond with view type
     * returned after {@link #createRenderer(boolean, int)}.
     *
     * @param item Target item. Nullable.
     * @return View type of providing renderer.
     */
    int getRendererType(@Nullable T item);
}
