/*
 * Shape of a saved-deals response: a list of results, each holding a deal id and its bucket names.
 */
package com.syromex.bigdl.data.member;

import java.util.List;

public class SavedDealsJSONModel
{
    public List<SavedDealData> results;

    public static class SavedDealData
    {
        String id;
        List<String> buckets;
    }
}
