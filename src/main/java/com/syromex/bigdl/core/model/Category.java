/*
 * Named category with optional subcategories, ordered by position.
 */
package com.syromex.bigdl.core.model;

import android.support.annotation.NonNull;

public class Category implements Comparable<Category> {
    public String id;
    public String name;
    public String url;
    public Integer position;
    public Category[] subCategories;

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int compareTo(@NonNull Category another) {
        // A null position on either side throws NullPointerException, so sorting needs position
        // set.
        return position.compareTo(another.position);
    }
}
