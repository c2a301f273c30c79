package com.syromex.bigdl.core.utils.rendering_adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.util.Predicate;

/**
 * Base class that integrates {@link android.support.v7.widget.RecyclerView} with {@link ItemRenderer}.
 * Contains common methods that all {@link RecyclerView.Adapter} should have.
 */
public abstract class AbstractRecyclerRenderingAdapter<T> extends RecyclerView.Adapter<AbstractRecyclerRenderingAdapter.ViewHolder> {
    /**
     * View holder which keeps the item renderer bound to the row view.
     */
    public static class ViewHolder<T> extends RecyclerView.ViewHolder {
        /**
         * Target render object.
         */
        public final @NonNull ItemRenderer<T> renderer;

        /**
         * Creates new view holder. Will set the view as root view of {@link ItemRenderer}.
         */
        public ViewHolder(@NonNull View itemView, @NonNull ItemRenderer<T> renderer) {
            // The holder always overwrites rootView with itemView. From onCreateViewHolder these
            // are the same view that createView returned.
            super(itemView);
            this.renderer = renderer;
            this.renderer.rootView = itemView;
        }
    }

    /*provider instance which creates appropriate item renderer instance
     *for desired item (view) type.
     */
    protected final @NonNull ItemRendererProvider<T> mProvider;

    /**
     * Creates new adapter. To be constructed view types should be defined inside
     * item model. Defining view type and constructing appropriate view holder should
     * be done by implementing appropriate for {@link #mProvider} instance which
     * responsible for these actions.
     *
     * @param provider Provider instance. Must be non-null.
     */
    public AbstractRecyclerRenderingAdapter(@NonNull ItemRendererProvider<T> provider) {
        this.mProvider = provider;
    }

    /**
     * Protected constructor, should be used only if creates factory instance
     * via overriding {@link #createItemRendererProvider()}.
     * Done to bypass super() call restriction.
     */
    protected AbstractRecyclerRenderingAdapter() {
        // This runs before any subclass field initializers or constructor body. An override must
        // therefore not read subclass instance fields.
        mProvider = createItemRendererProvider();
    }

    /**
     * Allows to lazily initialize item renderer provider.
     * Should provide non null value. Overriding is required only
     * in case empty constructor {@link #AbstractRecyclerRenderingAdapter()}
     * was used.
     *
     * @return Non null reference provider instance.
     */
    @NonNull
    protected ItemRendererProvider<T> createItemRendererProvider() {
        // Throwing here makes a subclass that uses the no-argument constructor without overriding
        // this method fail at construction rather than later.
        throw new IllegalStateException("Descendants must override if it is using protected constructor without factory!");
    }

    /**
     * Gets position of the item in data source.
     *
     * @param item Item which position is requested.
     *
     * @return Non-negative value if found, otherwise {@code -1}
     */
    public int getItemPosition(T item) {
        // Matches by identity (==), not equals(), so an equal but different instance is not found.
        for (int i = 0; i < getItemCount(); i++) {
            if (item == getItem(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds item among data according to provided finder logic.
     *
     * @param predicate Logic which will be applied to each item. Until return {@code true}
     *                  iteration will not be stopped and item will not be returned.
     *                  Must be non-null.
     *
     * @return Found item or {@code null} in case didn't find anything according to logic.
     */
    @SuppressWarnings("unchecked")
    public T find(@NonNull Predicate<T> predicate) {
        for (int i = 0; i < getItemCount(); i++) {
            T item = getItem(i);
            // Returns the first match. A matched null item and no match both give null.
            if (predicate.apply(item)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Creates ViewHolder for row.
     * Important note: please make sure that passed ViewHolder type corresponds with you parameterized type!
     *
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Recycler rows never request the drop-down variant. viewType comes from getItemViewType,
        // so the provider must accept every type that getRendererType returns.
        ItemRenderer<T> renderer = mProvider.createRenderer(false, viewType);
        return new ViewHolder<>(renderer.createView(parent), renderer);
    }

    /**
     * Binds ViewHolder by binding its renderer to the item at given position.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.renderer.bind(position, getItem(position));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemViewType(int position) {
        // The provider must map each item to the same type it uses in createRenderer, or a holder
        // gets a renderer of the wrong layout.
        return mProvider.getRendererType(getItem(position));
    }

    /**
     * Gets item at given position in data.
     *
     * @param position Position in data.
     * @return Item which should be rendered. Could be {@code null}.
     */
    @Nullable
    public abstract T getItem(int position);
}
