// Stand-in for com.braintreepayments.api.PaymentRequest from the Braintree drop-in UI 2.x
// (com.braintreepayments.api:drop-in). This is a stand-in: the real library is not served by any
// registry here.
package com.braintreepayments.api;

import android.content.Context;
import android.content.Intent;

/**
 * What to charge, and the intent that opens the payment screen. This stand-in takes no payments:
 * its screen, {@link BraintreePaymentActivity}, always answers RESULT_CANCELED.
 */
public class PaymentRequest {

    private String clientToken;
    private String primaryDescription;
    private String amount;
    private String submitButtonText;
    private boolean venmoEnabled = true;
    private boolean androidPayEnabled = true;

    public PaymentRequest() {
    }

    /** The token the app's server got from Braintree for this checkout. */
    public PaymentRequest clientToken(String clientToken) {
        this.clientToken = clientToken;
        return this;
    }

    public PaymentRequest primaryDescription(String primaryDescription) {
        this.primaryDescription = primaryDescription;
        return this;
    }

    /** Shown as given, e.g. "£12.50". */
    public PaymentRequest amount(String amount) {
        this.amount = amount;
        return this;
    }

    public PaymentRequest submitButtonText(String submitButtonText) {
        this.submitButtonText = submitButtonText;
        return this;
    }

    public PaymentRequest disableVenmo() {
        venmoEnabled = false;
        return this;
    }

    public PaymentRequest disableAndroidPay() {
        androidPayEnabled = false;
        return this;
    }

    /** For startActivityForResult; the request travels as extras named after its fields. */
    public Intent getIntent(Context context) {
        return new Intent(context, BraintreePaymentActivity.class)
                .putExtra("clientToken", clientToken)
                .putExtra("primaryDescription", primaryDescription)
                .putExtra("amount", amount)
                .putExtra("submitButtonText", submitButtonText)
                .putExtra("venmoEnabled", venmoEnabled)
                .putExtra("androidPayEnabled", androidPayEnabled);
    }
}
