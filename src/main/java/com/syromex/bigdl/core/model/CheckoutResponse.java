/*
 * Holds an order id and a status string from a checkout reply.
 */
package com.syromex.bigdl.core.model;

public class CheckoutResponse {
    public String orderId;
    public String status;
}
