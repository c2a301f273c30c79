/*
 * Finds which branch of a chain matches a given position by reusing BranchesRequest for the nearby
 * branches. The position is turned into a string once, and that same string is both sent as the
 * query and compared against each branch's location. The success and failure hooks are empty and
 * meant to be overridden.
 */
package com.syromex.bigdl.old.requests;

import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.core.model.BranchLocation;
import com.syromex.bigdl.core.utils.map.MapUtils;

import java.util.List;

public class RetailerIdRequest {
    @NonNull
    private final LatLng pos;
    @NonNull
    private final String posStr;
    @NonNull
    private final String chainId;
    @NonNull
    private final BranchesRequest req;

    public RetailerIdRequest(@NonNull LatLng pos, @NonNull String chainId) {
        this.pos = pos;
        this.posStr = MapUtils.locationToString(pos);
        this.chainId = chainId;
        this.req = buildRequest();
    }

    public void start() {
        req.start();
    }

    @NonNull
    private BranchesRequest buildRequest() {
        return new BranchesRequest(chainId, posStr) {
            @Override
            public void success(List<BranchLocation> branches) {

                // First choice is a branch whose location string equals the queried one exactly.
                for (BranchLocation bl : branches) {
                    if (bl.location != null && bl.location.equals(posStr)) {
                        RetailerIdRequest.this.success(bl);
                        return;
                    }
                }

                // With no exact match, the nearest branch is used. If MapUtils returns none, the
                // first branch is taken, and an empty list ends in failure.
                BranchLocation loc = MapUtils.pickClosestBranchToMe(branches, pos);
                if (loc != null) {
                    RetailerIdRequest.this.success(loc);
                } else if (branches.size() > 0) {
                    RetailerIdRequest.this.success(branches.get(0));
                } else {
                    RetailerIdRequest.this.failure();
                }
            }

            @Override
            public void failure() {
                // A network error in the branch lookup is passed straight on as this request's
                // failure.
                RetailerIdRequest.this.failure();
            }
        };
    }

    public void success(BranchLocation branchLocation) {
    }

    public void failure() {
    }
}
