/*
 * Requests a PaymentToken from members/me/checkouts with no parameters and method code 0; the
 * class is abstract, so callers subclass it.
 */
package com.syromex.bigdl.view.richrewards.payment;

import com.syromex.bigdl.core.model.PaymentToken;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;

/**
 * Get payment token REST request.
 */
public abstract class GetPaymentTokenRequest extends BaseAuthenticatedRequest<PaymentToken> {

    protected GetPaymentTokenRequest() {
        super("members/me/checkouts", null, 0, PaymentToken.class);
    }
}
