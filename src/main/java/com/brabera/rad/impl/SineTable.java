package com.brabera.rad.impl;

class SineTable {
    /**
     * 441 entries at 44100 Hz means a jump of 1 corresponds to 100 Hz.
     */
    static final int LENGTH = 441;

    static short[] values = new short[LENGTH];

    static {
        // initialize the sine table with one full cycle
        for (int i = 0; i < LENGTH; i++) {
            // Full 16-bit amplitude, and values[0] is 0.
            values[i] = (short)(32767 * Math.sin(2 * Math.PI * i / LENGTH));
        }
    }
}
