package com.syromex.bigdl.core.utils.rendering_adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class AbstractRenderingAdapter<T> extends BaseAdapter {
    protected final @NonNull ItemRendererProvider<T> mProvider;

    public AbstractRenderingAdapter(@NonNull ItemRendererProvider<T> provider) {
        this.mProvider = provider;
    }

    /**
     * Protected constructor, should be used only if creates factory instance
     * via overriding {@link #createItemRendererProvider()}.
     * Done to bypass super() call restriction.
     */
    protected AbstractRenderingAdapter() {
        mProvider = createItemRendererProvider();
    }

    /**
     * Allows to lazily initialize item renderer provider.
     * Should provide non null value. Overriding is required only
     * in case empty constructor {@link #AbstractRenderingAdapter()}
     * was used.
     *
     * @return Non null reference provider instance.
     */
    protected ItemRendererProvider<T> createItemRendererProvider() {
        // Throwing here makes a subclass that uses the no-argument constructor without overriding
        // this method fail at construction.
        throw new IllegalStateException("Descendants must override if it is using protected constructor without factory!");
    }

    /**
     * Traverses the view hierarchy up to given {@code topAncestor}.
     *
     * @param subView     View on which renderer should be resolved
     * @param topAncestor Top root ancestor to which
     *                    renderer should be traversed up
     *                    (excluded).
     * @return Item renderer object of given subview if exist, otherwise {@code null}.
     */
    @Nullable
    public ItemRenderer<T> itemRendererFromSubView(@Nullable View subView, @Nullable View topAncestor) {
        // The starting view is checked even if it equals topAncestor. If topAncestor is not an
        // ancestor, the walk goes on up to the root. Renderers are found through the tag that
        // getViewImpl sets on each row root.
        View subViewLoc = subView;
        while (subViewLoc != null) {
            //noinspection unchecked
            Object tag = subViewLoc.getTag();
            if (tag instanceof ItemRenderer) {
                return (ItemRenderer<T>) tag;
            }

            ViewParent vp = subViewLoc.getParent();
            subViewLoc = vp instanceof View ? (View) vp : null;
            // The ancestor is compared before its tag is read, so topAncestor itself is never
            // examined.
            if (subViewLoc == topAncestor) {
                break;
            }
        }

        return null;
    }

    /**
     * Gets position of the item in data source.
     *
     * @param item Item which position is requested.
     *
     * @return Non-negative value if found, otherwise {@code -1}
     */
    public int getItemPosition(@Nullable T item) {
        for (int i = 0; i < getCount(); i++) {
            if (item == getItem(i)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids are not stable when items are inserted or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // ListView requires this to lie in the range 0 to getViewTypeCount() - 1, and
        // getViewTypeCount is taken from the provider's renderer count.
        return mProvider.getRendererType(getItem(position));
    }

    @Override
    public int getViewTypeCount() {
        return mProvider.getRendererCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getViewImpl(false, position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getViewImpl(true, position, convertView, parent);
    }

    /**
     * Actual rendering runs here.
     */
    public View getViewImpl(boolean forDropDown, int position, View convertView, ViewGroup parent) {
        ItemRenderer<T> renderer = null;
        // ListView passes back only a convertView of the same view type, so the tagged renderer
        // matches the item's type.
        if (convertView != null) {
            //noinspection unchecked
            renderer = (ItemRenderer<T>) convertView.getTag();
        }

        //get real item
        T item = getItem(position);

        if (renderer == null) {
            renderer = mProvider.createRenderer(forDropDown, mProvider.getRendererType(item));
            renderer.rootView = renderer.createView(parent);
            // The tag links the view to its renderer for reuse here and for
            // itemRendererFromSubView.
            renderer.rootView.setTag(renderer);
        }

        // Every call binds, for new and recycled views alike, so render() must reset all view
        // state.
        renderer.bind(position, item);
        return renderer.rootView;
    }

    /**
     * Gets item at given position in data.
     *
     * @param position Position in data.
     * @return Item which should be rendered. Could be {@code null}.
     */
    @Nullable
    @Override
    public abstract T getItem(int position);

    /**
     * Returns all items.
     */
    @NonNull
    public abstract List<T> getAllItems();
}
