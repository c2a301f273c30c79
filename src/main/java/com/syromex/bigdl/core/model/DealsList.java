package com.syromex.bigdl.core.model;

import java.util.ArrayList;

/**
 * The no-argument constructor gives zero counts and an empty results list, never null.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class DealsList {
    public final int allCount; // allCount has total deals count in database according to request
    public final int limit; // limit is max objects in response according to request
    public final ArrayList<Deal> results; // results has limit deals or less if there are not enough of them

    public DealsList() {
        allCount = 0;
        limit = 0;
        results = new ArrayList<Deal>();
    }
}
