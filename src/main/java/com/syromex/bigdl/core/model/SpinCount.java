/*
 * Plain holder for play eligibility, message, remaining spins and share state.
 */
package com.syromex.bigdl.core.model;

public class SpinCount {

    public boolean canPlay;
    public String message;
    public int totalSpinsLeft;
    public boolean shared;
}
