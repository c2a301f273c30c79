/*
 * Supplies deal list renderers: there is one type, numbered 0, and it always creates a
 * DealItemRenderer that a subclass can configure before it is returned.
 */
package com.syromex.bigdl.view.deal.list;

import android.support.annotation.NonNull;

import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.core.utils.rendering_adapter.ItemRenderer;
import com.syromex.bigdl.core.utils.rendering_adapter.ItemRendererProvider;

public class DealItemRendererProvider implements ItemRendererProvider<Deal> {

    @Override
    public int getRendererType(Deal item) {
        return 0;
    }

    @Override
    public int getRendererCount() {
        return 1;
    }

    @Override
    @NonNull
    public ItemRenderer<Deal> createRenderer(boolean dropDown, int type) {

        DealItemRenderer renderer = new DealItemRenderer();
        // ------- Configure ------------
        onConfigureNewDefaultDealItemRenderer(renderer);
        return renderer;
    }

    /**
     * Empty by default; it is called once for each new renderer, whatever the dropDown and type
     * arguments are.
     */
    protected void onConfigureNewDefaultDealItemRenderer(DealItemRenderer renderer) {
    }
}
