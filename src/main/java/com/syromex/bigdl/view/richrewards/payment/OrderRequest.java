package com.syromex.bigdl.view.richrewards.payment;

import android.support.annotation.Nullable;

import com.syromex.bigdl.core.model.OrderResponse;
import com.syromex.bigdl.core.model.RestParam;
import com.syromex.bigdl.core.model.RichRewardEntryPoint;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Order REST request.
 */
public class OrderRequest extends BaseAuthenticatedRequest<OrderResponse> {

    /**
     * params may be null as annotated, but newRequest always passes a list with exactly one entry.
     */
    private OrderRequest(@Nullable final Collection<RestParam> params, final int httpMethod) {
        super("members/me/orders", params, httpMethod, OrderResponse.class);
    }

    /**
     * Factory method for creating new order requests.
     * @param id - prize id or order id, depending on the entry point
     * @param richRewardEntryPoint - rich reward entry point
     * @param callback - callback
     * @return - new order request
     */
    public static OrderRequest newRequest(
            final String id,
            final RichRewardEntryPoint richRewardEntryPoint,
            final BaseAuthenticatedRequest.OnRequestCallback<OrderResponse> callback) {
        final Collection<RestParam> params = new ArrayList<>();
        // Any entry point other than PRIZES, including null, sends the id as orderId.
        if (richRewardEntryPoint == RichRewardEntryPoint.PRIZES) {
            params.add(new RestParam("prizeId", id));
        } else {
            params.add(new RestParam("orderId", id));
        }
        // The subclass bridges the base request's success and failure to the supplied callback,
        // which must not be null.
        return new OrderRequest(params, 0) {
            @Override
            protected void success(final OrderResponse result) {
                callback.success(result);
            }

            @Override
            protected void failure() {
                callback.failure();
            }
        };
    }
}
