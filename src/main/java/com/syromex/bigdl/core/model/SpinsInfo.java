/*
 * Plain holder for play eligibility, share state and remaining spins.
 */
package com.syromex.bigdl.core.model;

public class SpinsInfo {
    public boolean canPlay;
    public boolean share;
    public int totalSpinsLeft;
}
