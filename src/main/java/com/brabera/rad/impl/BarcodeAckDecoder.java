/*
 * Recognizes a two-tone barcode acknowledgement in successive 128-sample frames: three frames
 * whose dominant tone is the low ack frequency, followed by three frames at the high one.
 * GoertzelAlgorithm classifies each frame among six candidate tones. A two-state machine counts
 * the matches, returning an empty string on success and null otherwise.
 */
package com.brabera.rad.impl;

import android.util.Log;

class BarcodeAckDecoder implements AckReceiver.AckDecoder {
    private static final String LOG_PREFIX = "BarcodeAckDecoder: ";
    private static final int LOOKING_FOR_LO_FREQ = 1;
    private static final int LOOKING_FOR_HI_FREQ = 2;

    static final int DECODE_FRAME_SZ_SAMPLES = 128;
    /**
     * (5512 + 4410) / 2 = 4961 Hz.
     */
    private static int FREQ_MID = (AudioConfiguration.BARCODE_ACK_FREQ_HI + AudioConfiguration.BARCODE_ACK_FREQ_LO) / 2;

    private GoertzelAlgorithm mGoertzelAlgorithm;

    private int state;
    private int counter;

    BarcodeAckDecoder() {
        // With 128-sample frames, 5512, 4410, 4961, 500, 2500 and 6512 Hz fall in Goertzel bins
        // 16, 13, 14, 1, 7 and 19. The dominant tone is chosen only among these, so frames whose
        // energy is nearest the extra tones aren't counted as ack tones.
        mGoertzelAlgorithm = new GoertzelAlgorithm(
                new int[] {
                        AudioConfiguration.BARCODE_ACK_FREQ_HI,
                        AudioConfiguration.BARCODE_ACK_FREQ_LO,
                        FREQ_MID,
                        AudioConfiguration.TX_FREQ_LO / 10,
                        AudioConfiguration.TX_FREQ_LO / 2,
                        AudioConfiguration.BARCODE_ACK_FREQ_HI + 1000,
                },
                AudioConfiguration.SAMPLE_RATE_HZ,
                DECODE_FRAME_SZ_SAMPLES);
    }

    public void initialize() {
        // Must run before each new receive so counts from an earlier attempt don't carry over.
        this.state = LOOKING_FOR_LO_FREQ;
        this.counter = 0;
    }

    public String decode(short samples[]) {
        String result = null; // empty string means == success, null means == not yet decoded

        int dominantFreq = mGoertzelAlgorithm.getDominantFrequency(
                samples, 0, samples.length);

        switch (state) {
            case LOOKING_FOR_LO_FREQ:
                if (dominantFreq == AudioConfiguration.BARCODE_ACK_FREQ_LO) {
                    counter++;
                    // Only consecutive LO frames count; any other tone resets the count to zero.
                    if (counter == 3) {
                        state = LOOKING_FOR_HI_FREQ;
                        counter = 0;
                    }
                } else {
                    counter = 0;
                }
                break;
            case LOOKING_FOR_HI_FREQ:
                // LO and MID frames neither count nor reset, so HI, LO, HI, HI still reaches
                // three.
                if (dominantFreq == AudioConfiguration.BARCODE_ACK_FREQ_LO ||
                        dominantFreq == FREQ_MID) {
                    // don't care
                } else {
                    if (dominantFreq == AudioConfiguration.BARCODE_ACK_FREQ_HI) {
                        counter++;
                        if (counter == 3) {
                            // emit result
                            result = "";
                            counter = 0;
                            state = LOOKING_FOR_LO_FREQ;
                        }
                    } else {
                        // Any other tone restarts the search from the low tone, including 0 when
                        // no bin has positive power.
                        state = LOOKING_FOR_LO_FREQ;
                        counter = 0;
                    }
                }
                break;
            default:
                Log.e("RAD", LOG_PREFIX + "Software error");
                break;
        }

        return result;
    }

}
