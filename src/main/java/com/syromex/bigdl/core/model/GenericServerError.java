/*
 * Fields of a generic server error body: timestamp, status, error, message.
 */
package com.syromex.bigdl.core.model;

import java.math.BigDecimal;

@SuppressWarnings("UnusedDeclaration")
public class GenericServerError {
    public BigDecimal timestamp;
    public Integer status;
    public String error;
    public String message;
}
