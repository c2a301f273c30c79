/*
 * Decodes a digital acknowledgement carried as tone changes between two frequencies. Loud frames
 * are collected into a candidate buffer, and the first quiet frame closes the candidate. If the
 * candidate is long enough, GoertzelDecoder runs over it at up to four sub-frame starting offsets.
 * A decode finds the preamble, reads three payload bytes and a checksum byte, and returns the
 * payload as a decimal string when the checksum matches.
 */
package com.brabera.rad.impl;

public class EPointsAckDecoder implements AckReceiver.AckDecoder {

    private static final int MS_PER_BIT = 3;                       // 333 bits/sec
    /**
     * 44100 / 1000.0 * 3 = 132.3, truncated to 132 samples per bit.
     */
    private static final int GOERTZEL_SAMPLES_PER_FRAME = (int) (AudioConfiguration.SAMPLE_RATE_HZ / 1000.0 * MS_PER_BIT);
    private static final int NUM_ACK_BYTES = 4;
    private static final int MIN_ACK_SAMPLES = 5953;
    private static final int CANDIDATE_BUFFER_SIZE = 11025;

    private GoertzelDecoder mGoertzelDecoder;
    private short[] mCandidateBuffer = new short[CANDIDATE_BUFFER_SIZE];
    private int mCandidateBufferIndex;

    EPointsAckDecoder() {
        mGoertzelDecoder = new GoertzelDecoder(GOERTZEL_SAMPLES_PER_FRAME);
    }

    @Override
    public void initialize() {
        mCandidateBufferIndex = 0;
    }

    @Override
    public String decode(short[] samples) {
        String result = null;

        long silenceThresholdRMS = AudioConfiguration.getInstance().getNoiseThresholdRMS();
        long silenceMeanSquareMS = silenceThresholdRMS * silenceThresholdRMS;
        long samplesMeanSquareMS = Utils.getMeanSquare(samples);

        if (samplesMeanSquareMS > silenceMeanSquareMS) {
            // With 128-sample frames, 86 frames fit (11008 samples). Further loud frames are
            // dropped until silence resets the buffer.
            if (mCandidateBufferIndex <= mCandidateBuffer.length - samples.length) {
                System.arraycopy(samples, 0, mCandidateBuffer, mCandidateBufferIndex, samples.length);
                mCandidateBufferIndex += samples.length;
            }
        } else {
            // silence ends a candidate; try decoding it at several sub-frame offsets
            if (mCandidateBufferIndex >= MIN_ACK_SAMPLES) {
                // 132 / 4 = 33, so the offsets tried are 0, 33, 66 and 99 samples, stopping at the
                // first that decodes.
                int delta = GOERTZEL_SAMPLES_PER_FRAME / 4;
                for (int frameOffset = 0; frameOffset < NUM_ACK_BYTES; frameOffset++) {
                    result = decodeAtOffset(frameOffset * delta);
                    if (result != null) break;
                }
            }
            // Reset whether or not decoding succeeded, so the next loud frame starts a fresh
            // candidate.
            mCandidateBufferIndex = 0;
        }

        return result;
    }

    private String decodeAtOffset(int frameOffset) {
        String result = null;

        mGoertzelDecoder.initialize(mCandidateBuffer, frameOffset);
        if (mGoertzelDecoder.seekStartOfData(AudioConfiguration.EPOINTS_PREAMBLE_LEN)) {
            byte payload[] = new byte[3];
            for (int i = 0; i < payload.length; i++) {
                // The preamble search already consumed the first start bit. After that, each
                // payload byte must be followed by a stop bit of 1 and the next start bit of 0,
                // and any failure abandons this offset.
                if (!mGoertzelDecoder.readDataByte(payload, i)
                        || !mGoertzelDecoder.verifyStopBit()
                        || !mGoertzelDecoder.verifyStartBit()) {
                    return result;
                }
            }

            byte checksum[] = new byte[1];
            if (mGoertzelDecoder.readDataByte(checksum, 0)) {
                if (checksum[0] == Utils.calculateChecksum(payload)) {
                    result = Integer.toString(Utils.LsbByteArrayToInteger(payload));
                }
            }
        }

        return result;
    }

}
