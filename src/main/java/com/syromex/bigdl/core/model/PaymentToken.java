/*
 * Wraps a single client token string.
 */
package com.syromex.bigdl.core.model;

public class PaymentToken {
    public String clientToken;
}
