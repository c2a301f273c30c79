/*
 * Claims one prize by PUT to members/me/prizes/, then the id, then /claim, and maps the reply to a
 * WheelPrize. Its callbacks only log, so the claim result changes no state here.
 */
package com.syromex.bigdl.data.wheel;

import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;
import com.syromex.bigdl.view.wheel.WheelPrize;

import timber.log.Timber;

public class ClaimPrizeRequest extends BaseAuthenticatedRequest<WheelPrize> {

    public ClaimPrizeRequest(String id) {
        super("members/me/prizes/" + id + "/claim", null, Method.PUT, WheelPrize.class);
        Timber.e("STARTED CLAIMING");
    }

    @Override
    public void start() {
        super.start();
        Timber.e("STARTED START");

    }

    @Override
    protected void success(final WheelPrize result) {
        Timber.e("CLAIM SUCCESS: " + result.id);
    }

    @Override
    protected void failure() {
        Timber.e("CLAIM FAILURE");
    }
}
