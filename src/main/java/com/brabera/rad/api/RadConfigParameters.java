package com.brabera.rad.api;

/**
 * Enumeration of configurable parameters
 */
public enum RadConfigParameters
{
    /**
     * Retransmit delay in milliseconds.
     */
    RETRANSMIT_DELAY_MS,
    /**
     * High frequency band scale factors.
     */
    HI_FREQ_SCALE_FACTORS,
    /**
     * Low frequency band scale factors.
     */
    LO_FREQ_SCALE_FACTORS,
    /**
     * Broadcast volume as a percent of device's max volume.
     */
    VOLUME_PERCENT,
    /**
     * Learning mode.
     */
    LEARNING_MODE,
    /**
     * Noise threshold as an RMS value.
     */
    NOISE_THRESHOLD_RMS
}
