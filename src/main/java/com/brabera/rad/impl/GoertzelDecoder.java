/*
 * Reads bits from a sample buffer one frame at a time. A bit is 1 when the dominant of the two
 * EPoints ack tones differs from the previous frame's, and 0 when it repeats. The caller
 * initializes it on a buffer and start index, finds the end of the preamble with seekStartOfData,
 * then reads bytes and framing bits in order. Every read advances a shared index by one frame.
 */
package com.brabera.rad.impl;

public class GoertzelDecoder {

    /**
     * The first 44 samples of each bit frame are skipped and only the remaining frameSize - 44 are
     * analysed, which is 88 for a 132-sample frame.
     */
    private static final int FRAME_OFFSET = 44;
    /**
     * 0x7e is 1111110: six 1 bits followed by a 0 start bit.
     */
    private static final int PREAMBLE_AND_START_BIT = 0x7e;

    private final int[] FREQ_LIST = {
            AudioConfiguration.EPOINTS_ACK_FREQ_LO,
            AudioConfiguration.EPOINTS_ACK_FREQ_HI,
    };

    int mPreviousDominantFrequency = 0;

    short[] mSamples;
    int mCurrentIndex;
    private int mMaxIndex;
    private GoertzelAlgorithm mGoertzelAlgorithm;
    private int mFrameSize;

    GoertzelDecoder(int frameSize) {
        mFrameSize = frameSize;
        mGoertzelAlgorithm = new GoertzelAlgorithm(
                FREQ_LIST,
                AudioConfiguration.SAMPLE_RATE_HZ,
                mFrameSize - FRAME_OFFSET);
    }

    void initialize(short samples[], int initialIndex) {
        mSamples = samples;
        mCurrentIndex = initialIndex;
        // The last index at which a full frame still fits; readBit returns -1 beyond it.
        mMaxIndex = samples.length - mFrameSize;
    }

    boolean verifyStartBit() {
        return (readBit() == 0);
    }

    boolean verifyStopBit() {
        return (readBit() == 1);
    }

    boolean readDataByte(byte data[], int pos) {
        byte b = 0;
        int bit;
        boolean ok = true;

        for (int i = 0; i < 8; i++) {
            bit = readBit();
            if (bit < 0) {
                ok = false;
                break;
            }
            // Bits arrive least significant first. Each one is shifted in at the top, so after
            // eight reads the first bit sits in bit 0; for example, bits 1,0,0,0,0,0,0,0 give
            // 0x01. The mask clears the bit copied in by the signed shift.
            b = (byte) (((b >> 1) & 0x7F));
            if (bit == 1) b |= (byte) 0x80;
        }

        if (ok) {
            data[pos] = b;
        }

        return ok;
    }

    boolean seekStartOfData(int preamble_len) {
        int bit;
        byte b = 0;
        byte mask = 0x7F;
        boolean found = false;

        // With a preamble length of 10, at most 12 bits are read. The newest bit sits in bit 0,
        // and only the last seven bits are compared.
        for (int i = 0; i < 2 + preamble_len; i++) {
            bit = readBit();
            if (bit < 0) break;
            b = (byte) ((b << 1) & 0xFE);
            if (bit == 1) b |= (byte) 0x01;
            if ((b & mask) == PREAMBLE_AND_START_BIT) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * @return -1 if outside of valid samples; otherwise, 1 or 0 (1 if frequency changed, 0 if unchanged)
     */
    private int readBit() {
        int currentDominantFreq, bit = -1;

        if (mCurrentIndex <= mMaxIndex) {
            currentDominantFreq = mGoertzelAlgorithm.getDominantFrequency(
                    mSamples, mCurrentIndex + FRAME_OFFSET, mFrameSize - FRAME_OFFSET);

            mCurrentIndex += mFrameSize;
            // The index has already advanced, so a frame with no dominant tone is consumed and
            // reported as -1.
            if (currentDominantFreq == 0) {
                // inaudible or shadowed
            } else {
                bit = (currentDominantFreq == mPreviousDominantFrequency) ? 0 : 1;
                mPreviousDominantFrequency = currentDominantFreq;
            }
        }

        return bit;
    }

}
