/*
 * One epoints transaction record. Its status text is mapped to the Status enum, and its identity
 * rests on transactionUri.
 */
package com.syromex.bigdl.core.model;

import java.util.Locale;

public class EpointsTransaction {
    public Long transactionDate;
    public Long autoConfirmDate;
    public int delta;
    public String status;
    public String siteUrl;
    public String transactionUri;
    public int balance;
    public String activityInfo;
    public String reasonText;
    public String tagImageUrl;
    public String tagName;
    public String site;
    public String externalTransactionId;
    public String onBehalfOfId;

    /**
     * Matches case-insensitively under the English locale. A null or unrecognized status counts as
     * PENDING; for example, "Confirmed" gives CONFIRMED and "refunded" gives PENDING.
     */
    public Status getStatus() {
        if (status == null) {
            return Status.PENDING;
        }
        String lcStatus = status.toLowerCase(Locale.ENGLISH);
        if (lcStatus.equals("confirmed")) {
            return Status.CONFIRMED;
        } else if (lcStatus.equals("redeemed")) {
            return Status.REDEEMED;
        } else if (lcStatus.equals("spent")) {
            return Status.SPENT;
        } else if (lcStatus.equals("declined")) {
            return Status.DECLINED;
        } else {
            return Status.PENDING;
        }
    }

    /**
     * Compares by transactionUri when this transaction has one; without it, only the same instance
     * is equal. Arguments that are not transactions fall back to Object equality, which is false
     * for them.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof EpointsTransaction) {
            EpointsTransaction other = (EpointsTransaction) o;
            return this.transactionUri != null ? this.transactionUri.equals(other.transactionUri) : this == other;
        } else {
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        return transactionUri != null ? transactionUri.hashCode() : super.hashCode();
    }

    public enum Status {
        CONFIRMED,
        PENDING,
        REDEEMED,
        DECLINED, SPENT
    }
}
