/*
 * Builds an authenticated checkout call to /members/me/checkouts from a payment nonce, an amount,
 * a product, and whichever of prize or deal the entry point names. The static factory fills the
 * parameter list. It then returns an anonymous subclass that passes the parsed CheckoutResponse,
 * or the failure, to the caller's OnCheckoutResponse.
 */
package com.syromex.bigdl.view.richrewards.payment;

import com.syromex.bigdl.core.model.CheckoutResponse;
import com.syromex.bigdl.core.model.RestParam;
import com.syromex.bigdl.core.model.RichRewardEntryPoint;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Checkout REST request.
 */
public abstract class CheckoutRequest extends BaseAuthenticatedRequest<CheckoutResponse> {

    private static final String PRIZE_ACQUISITION_TYPE = "PRIZE";
    private static final String DEAL_ACQUISITION_TYPE = "PURCHASE";

    /**
     * Private, so instances come only from newRequest; the third argument is the HTTP method code
     * handed to BaseAuthenticatedRequest.
     */
    private CheckoutRequest(final Collection<RestParam> params) {
        super("/members/me/checkouts", params, 1, CheckoutResponse.class);
    }

    /**
     * Method creates checkout request.
     * @param amount - price of product
     * @param nonce - payment method nonce
     * @param prizeId - prize id
     * @param dealId - deal id
     * @param productId - product id
     * @param richRewardEntryPoint - rich reward entry point
     * @param callback - callback
     * @return - new request
     */
    public static CheckoutRequest newRequest(final float amount,
                                             final String nonce,
                                             final String prizeId,
                                             final String dealId,
                                             final int productId,
                                             final RichRewardEntryPoint richRewardEntryPoint,
                                             final OnCheckoutResponse callback) {
        final Collection<RestParam> params = new ArrayList<>();
        // Float.toString formats the amount, so 9.99f is sent as "9.99" and 10f as "10.0".
        params.add(new RestParam("amount", Float.toString(amount)));
        params.add(new RestParam("payment_method_nonce", nonce));
        params.add(new RestParam("productId", Integer.toString(productId)));
        // The prize branch needs dealId to be null and the deal branch needs prizeId to be null.
        // If both ids are set, or the entry point matches neither branch, only amount, nonce and
        // productId are sent, with no acquisitionType. Example: PRIZES with prizeId "p1" and
        // dealId null adds prizeId=p1 and acquisitionType=PRIZE.
        if (richRewardEntryPoint == RichRewardEntryPoint.PRIZES && dealId == null) {
            params.add(new RestParam("prizeId", prizeId));
            params.add(new RestParam("acquisitionType", PRIZE_ACQUISITION_TYPE));
        } else if (richRewardEntryPoint == RichRewardEntryPoint.DEALS && prizeId == null){
            params.add(new RestParam("dealId", dealId));
            params.add(new RestParam("acquisitionType", DEAL_ACQUISITION_TYPE));
        }
        // Both outcomes are forwarded to the captured callback, so the callback must be non-null
        // by the time either one fires.
        return new CheckoutRequest(params) {
            @Override
            protected void success(final CheckoutResponse result) {
                callback.success(result);
            }

            @Override
            protected void failure() {
                callback.failure();
            }
        };
    }

    /**
     * Response listener interface.
     */
    public interface OnCheckoutResponse {
        void success(CheckoutResponse response);
        void failure();
    }
}
