/*
 * Shows a single item inside a FrameLayout through at most one child view made by a renderer.
 * Setting the renderer drops the current child so that the next render builds one from the new
 * renderer; setting the item re-renders. render removes the child while the item or the renderer
 * is null. Otherwise it creates and adds a match-parent child once and binds the item at position
 * 0.
 */
package com.syromex.bigdl.core.utils.rendering_adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SingleItemRenderingView extends FrameLayout {
    /**
     * Child made by renderer.createView; null until render runs with both item and renderer set.
     */
    protected View rendererView;

    protected ItemRenderer renderer;
    protected Object item;

    public SingleItemRenderingView(Context context) {
        super(context);
    }

    public SingleItemRenderingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SingleItemRenderingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SingleItemRenderingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @SuppressWarnings("unchecked")
    public <T> ItemRenderer<T> getRenderer() {
        // Unchecked: the raw renderer comes back typed as whatever T the caller asks for, so a
        // wrong T fails only when it is used.
        return renderer;
    }

    public <T> void setRenderer(@Nullable ItemRenderer<T> renderer) {
        // The old child belongs to the previous renderer, so it is removed even if the same
        // renderer is set again.
        if (rendererView != null) {
            removeView(rendererView);
            rendererView = null;
        }

        this.renderer = renderer;
        render();
    }

    @SuppressWarnings("unchecked")
    public <T> T getItem() {
        return (T) item;
    }

    public <T> void setItem(@Nullable T item) {
        this.item = item;
        render();
    }

    public void render() {
        if (item == null || renderer == null) {
            if (rendererView != null) {
                removeView(rendererView);
                rendererView = null;
            }
            return;
        }

        if (rendererView == null) {
            // Made once per renderer; later items reuse this view and are only rebound.
            rendererView = renderer.createView(this);
            addView(rendererView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        // Position is always 0 because this view shows exactly one item.
        renderer.bind(0, item);
    }
}
