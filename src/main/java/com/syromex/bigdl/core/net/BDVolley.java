/*
 * Holds one process-wide Volley request queue, image loader and bitmap cache in static fields,
 * plus helpers that cancel queued requests by their tag strings. init must run before
 * getRequestQueue or getImageLoader, which otherwise throw IllegalStateException. The cancel
 * helpers do nothing until init has run. The tag strings here must match the tags the request
 * classes set, such as the RequestTag default in BaseAuthenticatedRequest, or those requests are
 * never cancelled.
 */
package com.syromex.bigdl.core.net;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class BDVolley {

    private static RequestQueue requestQueue;
    private static ImageLoader imageLoader;
    private static LruBitmapCache bitmapLruCache;

    private BDVolley() { }

    /**
     * Replaces all three shared objects, so calling it again drops the earlier queue and
     * everything cached in the earlier bitmap cache.
     */
    public static void init(Context context) {
        requestQueue = Volley.newRequestQueue(context);
        bitmapLruCache = new LruBitmapCache();
        imageLoader = new ImageLoader(requestQueue, bitmapLruCache);
    }

    public static synchronized Bitmap getBitmapFromCache(String key) {
        return bitmapLruCache.getBitmap(key);
    }

    public static synchronized RequestQueue getRequestQueue() {
        if (requestQueue != null) {
            return requestQueue;
        } else {
            throw new IllegalStateException("RequestQueue not initialized");
        }
    }

    /**
     * Cancels every tag the single-purpose cancel methods below use, plus RequestTag, so requests
     * that keep the default tag are cancelled as well.
     */
    public static void clearQueue() {
        cancelByTag(
                "DealsListRequestTag",
                "PersonalisedList",
                "FilteredList",
                "RequestTag",
                "receipt_history",
                "epoints_transaction",
                "epoints_balance",
                "messages",
                "fortune_spins",
                "request_winners",
                "request_competition_winners",
                "request_filters",
                "request_orders_list",
                "request_closest_store");
    }

    public static ImageLoader getImageLoader() {
        if (imageLoader != null) {
            return imageLoader;
        } else {
            throw new IllegalStateException("Imageloader not initialized");
        }
    }

    /**
     * Removes the full-size entry for the url, meaning size 0 by 0, using the same url and size
     * that the isCached check uses; entries cached at other sizes stay.
     */
    public static void rmBmpFromCache(String url) {
        if (getImageLoader().isCached(url, 0, 0)) {
            bitmapLruCache.remove(getCacheKey(url, 0, 0));
        }
    }

    /**
     * Puts the size bounds in front of the url, so url a.png with 0 and 0 gives the key
     * #W0#H0a.png.
     */
    public static String getCacheKey(String url, int maxWidth, int maxHeight) {
        return "#W" + maxWidth + "#H" + maxHeight + url;
    }

    /**
     * Checks the queue itself instead of calling getRequestQueue, so this never throws before
     * init; each tag is passed to cancelAll in turn.
     */
    public static void cancelByTag(String... reqTags) {
        if (requestQueue != null) {
            for (String tag : reqTags) {
                requestQueue.cancelAll(tag);
            }
        }
    }

    public static void cancelMoreDeals() {
        cancelByTag("FilteredList");
    }

    public static void cancelClosestStore() {
        cancelByTag("request_closest_store");
    }

    public static void cancelReceipts() {
        cancelByTag("receipt_history");
    }

    public static void cancelEpointsTransaction() {
        cancelByTag("epoints_transaction");
    }

    public static void cancelEpointsBalance() {
        cancelByTag("epoints_balance");
    }

    public static void cancelStreamLoading() {
        cancelByTag(
                "FilteredList",
                "PersonalisedList"
        );
    }

    public static void cancelMessagesLoading() {
        cancelByTag("messages");
    }

    public static void cancelSpinsLoading() {
        cancelByTag("fortune_spins");
    }

    public static void cancelDealsLoading() {
        cancelByTag("DealsListRequestTag");
    }

    public static void cancelYourOrdersLoading() {
        cancelByTag(
                "request_filters",
                "request_orders_list");
    }

    public static void cancelWinnersLoading() {
        cancelByTag("request_winners");
    }

    public static void cancelCompetitionWinnersLoading() {
        cancelByTag("request_competition_winners");
    }
}
