package com.syromex.bigdl.core.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Small null helpers for boxed model fields (Gson leaves absent numbers null).
 */
public final class ObjectsUtils {

    private ObjectsUtils() { }

    /**
     * Returns the value, or the fallback when it is null, so a boxed field can be unboxed safely.
     * Example: nonNull(coupon.couponsLeft, 1) is 1 when the server sent no count.
     */
    @NonNull
    public static <T> T nonNull(@Nullable T value, @NonNull T fallback) {
        return value != null ? value : fallback;
    }
}
