/*
 * Wrapper holding a results list of Heatmap entries.
 */
package com.syromex.bigdl.core.model;

import java.util.ArrayList;

public class BranchHeatmapList {
    public ArrayList<Heatmap> results;
}
