package com.syromex.bigdl.view.deal.detail;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.core.utils.rendering_adapter.ItemRenderer;
import com.syromex.bigdl.core.utils.rendering_adapter.ItemRendererProvider;
import com.syromex.bigdl.core.utils.rendering_adapter.RecyclerRenderingAdapter;
import com.syromex.bigdl.core.utils.rendering_adapter.SingleItemRendererProvider;
import com.syromex.bigdl.view.deal.list.DealItemRenderer;
import com.syromex.bigdl.view.deal.list.DealItemRendererShared;

import java.util.List;

/**
 * "More deals" strip on the deal detail screen: the same cards as the deals list, side by side in
 * a horizontal list. Pages are appended as DealDetailPresenter loads them.
 */
public class MoreDealsAdapter extends RecyclerRenderingAdapter<Deal> {

    /**
     * Share of the screen width one card takes, so the edge of the next card shows and hints that
     * the strip scrolls.
     */
    private static final float CARD_WIDTH_RATIO = 0.85f;

    public interface DealClickedListener {
        void dealClicked(View clickedView, Deal clickedDeal, int clickedPosition);
    }

    private final int cardWidth;

    public MoreDealsAdapter(@NonNull Context context, @NonNull DealClickedListener listener) {
        super(createProvider(listener));
        cardWidth = (int) (context.getResources().getDisplayMetrics().widthPixels * CARD_WIDTH_RATIO);
    }

    /**
     * Static because it runs before the constructor body; the listener is passed in rather than
     * read from a field.
     */
    private static ItemRendererProvider<Deal> createProvider(@NonNull final DealClickedListener listener) {
        final DealItemRendererShared.OnDealClickListener onDealClickListener = new DealItemRendererShared.OnDealClickListener() {
            @Override
            public void onDealClickListener(@NonNull Deal deal, int position, @NonNull DealItemRenderer renderer) {
                listener.dealClicked(renderer.getRootView(), deal, position);
            }
        };
        return new SingleItemRendererProvider<Deal>() {
            @NonNull
            @Override
            public ItemRenderer<Deal> createRenderer(boolean forDropDown, int type) {
                DealItemRenderer renderer = new DealItemRenderer();
                renderer.setOnDealClickListener(onDealClickListener);
                return renderer;
            }
        };
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = super.onCreateViewHolder(parent, viewType);
        // The list row layout fills its parent's width; in a horizontal strip that would make
        // every card as wide as the screen.
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        if (params != null) {
            params.width = cardWidth;
            holder.itemView.setLayoutParams(params);
        }
        return holder;
    }

    /**
     * Appends one loaded page at the end of the strip.
     */
    public void addDeals(@NonNull List<Deal> deals) {
        addAll(deals);
    }
}
