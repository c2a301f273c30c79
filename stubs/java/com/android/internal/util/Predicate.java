// Stand-in for com.android.internal.util.Predicate, a hidden platform interface of older Android
// releases that is gone from the android-all jar compiled against here. This is a stand-in: no
// registry serves it.
package com.android.internal.util;

/** A test on one value. */
public interface Predicate<T> {

    boolean apply(T t);
}
