/*
 * Base provider for adapters with one renderer kind: every item maps to type 0, out of a count of
 * one.
 */
package com.syromex.bigdl.core.utils.rendering_adapter;

public abstract class SingleItemRendererProvider<T> implements ItemRendererProvider<T>  {
    @Override
    public int getRendererType(T item) {
        return 0;
    }

    @Override
    public int getRendererCount() {
        return 1;
    }
}
