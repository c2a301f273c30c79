/*
 * Total count plus a list of facets, starting empty at zero.
 */
package com.syromex.bigdl.core.model;

import java.util.ArrayList;

public class Facets {
    public final int allCount;
    public final ArrayList<Facet> facets;

    public Facets() {
        allCount = 0;
        facets = new ArrayList<>();
    }
}
