package com.syromex.bigdl.core.model;

/**
 * Those values describe where the user came from, when entering the rich rewards page:
 * <p>
 * <ul>
 * <li> PRIZES mode - user browsed the rich rewards directly via the prizes section
 * <li> DEALS mode - user browsed the rich rewards via the deals section.
 * </ul>
 */
public enum RichRewardEntryPoint {
    /**
     * Reordering these changes ordinal() values.
     */
    PRIZES,
    DEALS,
}
