/*
 * Plain holder for token type, access and refresh tokens, and expiry.
 */
package com.syromex.bigdl.core.model;

public class Token {

    public String token_type;
    public String access_token;
    public String refresh_token;
    public int expires_in;


}
