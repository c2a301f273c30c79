/*
 * Account response fields: epoints count, epoints token and mail flag.
 */
package com.syromex.bigdl.core.model;

@SuppressWarnings("UnusedDeclaration")
public class EpointsAccountResponse {
    public int epoints;
    public String epointsToken;
    public boolean mail;
}
