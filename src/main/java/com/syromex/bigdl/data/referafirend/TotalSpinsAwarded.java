/*
 * Fetches the total spins awarded to the member with a GET to /members/me/spinsAwarded; the total
 * arrives as a string in SpinsAwardedResult.
 */
package com.syromex.bigdl.data.referafirend;

import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;

public abstract class TotalSpinsAwarded extends BaseAuthenticatedRequest<TotalSpinsAwarded.SpinsAwardedResult> {

    public TotalSpinsAwarded() {
        super("/members/me/spinsAwarded", null, Method.GET, SpinsAwardedResult.class);
    }

    public static class SpinsAwardedResult {

        private String totalSpinsAwarded;

        public String getTotalSpinsAwarded() {
            return totalSpinsAwarded;
        }
    }
}
