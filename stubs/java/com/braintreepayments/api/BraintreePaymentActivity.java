// Stand-in for com.braintreepayments.api.BraintreePaymentActivity, the payment screen of the Braintree
// drop-in UI 2.x (com.braintreepayments.api:drop-in). This is a stand-in: the real library is not
// served by any registry here.
package com.braintreepayments.api;

import android.app.Activity;
import android.os.Bundle;

/**
 * Takes no payment: closes at once with RESULT_CANCELED and no payment method nonce, as when the
 * user backs out of the real screen.
 */
public class BraintreePaymentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
