/*
 * Server error body with error text, description and optional numeric code.
 */
package com.syromex.bigdl.core.model;

@SuppressWarnings("UnusedDeclaration")
public class ErrorResponse {
    public String error;
    public String error_description;
    public Integer code;
}
