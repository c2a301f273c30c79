package com.syromex.bigdl.core.net;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache for Volley's ImageLoader. Entries are weighed in kilobytes, and the budget is an
 * eighth of the heap this process may use, so images never crowd out the rest of the app.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public LruBitmapCache() {
        super(getDefaultCacheSizeKb());
    }

    private static int getDefaultCacheSizeKb() {
        return (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Rounded up so that even a tiny bitmap counts against the budget.
        return (value.getByteCount() + 1023) / 1024;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
