package com.brabera.rad.impl;

/**
 * Class for encoding a message into an audio short array, which can then be
 * played using an AudioTrack object.
 */
class MessageEncoder {
    /**
     * A STOP_BIT value of 1 makes encodeBit toggle the frequency. START_BIT (0) keeps the current
     * frequency.
     */
    private static final int STOP_BIT = 1;   // stop bit
    private static final int START_BIT = 0;  // start bit

    /**
     * Each byte takes 10 bit-times. For example, 5 bytes give 50 bits, plus 4 preamble bits and 12
     * silence bits, for 66 bits.
     */
    private static final int BITS_PER_DATA_BYTE = 10; // bits per byte (1 start + 8 data + 1 stop)
    private static final int SILENCE_BITS = 12;       // bit-time of silence to separate frames
    private static final int BIT_TIME_OUT_MS = 2;     // duration of bit (in milliseconds)
    /**
     * One bit-time is 2 ms, which is 88.2 samples at 44100 Hz but is written as 88. So the buffer
     * sized from milliseconds is always at least as long as what is written, and any leftover tail
     * stays zero.
     */
    private static final int SAMPLES_PER_BIT = 88;    // SAMPLES_PER_BIT = SampleRate/Baudrate (= 44100/500)

    private short[] mBuffer; // main output buffer
    private int mCurrentPos; // current position of encoder within buffer (when adding sound samples)

    // current frequency
    private boolean mCurrentFreqIsLo; // true if we are using LoFreq, false if using HiFreq

    // Index jump-factor per sample through sine table
    private int mLoFreqSineTableJump;
    private int mHiFreqSineTableJump;

    /**
     * Create and return an array of shorts that represents a rad message.
     * @param message the actual message being encoded
     * @param numOfExtraRepeats number of additional times the message is encoded after the first
     * @return array of samples representing radio (audio) wave of message
     */
    short[] encode(byte[] message, int numOfExtraRepeats) {
        // Calculate total time for message to be played, then convert to samples
        // so we know how big to make buffer to output total message.
        int numMessageBits = (message.length * BITS_PER_DATA_BYTE) + 4 + SILENCE_BITS; // payload + preamble + silence
        // Example: 66 bits with one extra repeat is 132 bits × 2 ms = 264 ms, which is 11642
        // samples. The 132 × 88 = 11616 samples written fit inside that.
        int totalMessageLengthMS = (numMessageBits * (numOfExtraRepeats+1)) * BIT_TIME_OUT_MS;
        int totalMessageLengthSamples = (totalMessageLengthMS * AudioConfiguration.SAMPLE_RATE_HZ)/1000;

        mBuffer = new short[totalMessageLengthSamples];
        mCurrentPos = 0;
        // A jump of j through the 441-entry table gives j × 100 Hz, so 5000 Hz for low and 7500 Hz
        // for high. Over 88 samples the low tone reaches cycle 10 and the high tone reaches cycle
        // 15. The scale-factor arrays need at least that many entries.
        mLoFreqSineTableJump = 50;
        mHiFreqSineTableJump = 75;
        // Every message starts from the low frequency, so the first preamble toggle always goes to
        // high.
        mCurrentFreqIsLo = true;

        // Now encode actual audio output
        do {
            encodePreamble();
            encodePayload(message);
            encodeSilence();
        } while (numOfExtraRepeats-- > 0);
        return mBuffer;
    }

    private void encodePreamble() {
        // Four toggles return to the starting frequency before the payload begins.
        for (int i = 0; i < 4; i++) {  // four "1" bits
            encodeBit(STOP_BIT);
        }
    }

    private void encodePayload(byte[] message) {
        for (byte data : message) {
            // For each byte, start, send data bits (lsb first) then stop bit
            encodeBit(START_BIT);
            for (int j = 0; j < 8; j++) {
                // Bits go out least significant first. The arithmetic shift fills in sign bits,
                // but only the low 8 bits are ever read.
                encodeBit(data & 0x01);
                data >>= 1;
            }
            encodeBit(STOP_BIT);
        }
    }

    // Bits can be sent one of two ways, at high or low frequency. If the bit is a data-1 bit then it is
    // indicated by a frequency change compared to previous bit (hi to lo or lo to hi). If the bit is a
    // data-0 then it is indicated by the frequency being the same as previous.
    private void encodeBit(int bit) {
        // Any bit equal to 1, whether data or stop, toggles the frequency. This is differential
        // encoding, so only changes carry meaning.
        if (bit == STOP_BIT) {
            // This is a "1" bit, change the frequency. If we were on LowFreq then change to HiFreq...
            mCurrentFreqIsLo = (mCurrentFreqIsLo) ? false : true;
        }

        // at this point we need to know whether to use loFreqValues or hiFreqValues
        int sineTableIndex = 0;  // variable for stepping through the sine table
        int index_jump;
        int[] freqScaleFactors;
        if (mCurrentFreqIsLo) { // if LO freq
            index_jump = mLoFreqSineTableJump;
            freqScaleFactors = AudioConfiguration.getInstance().getLoFreqScaleFactors();
        } else {
            index_jump = mHiFreqSineTableJump;
            freqScaleFactors = AudioConfiguration.getInstance().getHiFreqScaleFactors();
        }
        // Every bit restarts at sine index 0 and scale factor index 0, so the phase does not carry
        // over from one bit to the next.
        int currrentCycle = 1; // we are on cycle 1, after we complete a cycle we move up to cycle 2, etc.

        // for each of the samples we are writing for this bit-time
        for (int s = 0; s < SAMPLES_PER_BIT; s++) {
            // Calculate and write the new sample, scaled by the scale factor of the current cycle
            mBuffer[mCurrentPos] = (short)(SineTable.values[sineTableIndex]*freqScaleFactors[currrentCycle-1]/100);

            // With a volume percent of 0, samples are written at half amplitude instead of being
            // dropped.
            if (AudioConfiguration.getInstance().getVolumePercent() == 0) {
                mBuffer[mCurrentPos] = (short)(mBuffer[mCurrentPos]/2);
            }
            mCurrentPos++;  // now position to write new sample

            sineTableIndex += index_jump; // hop the step amount in index
            if (sineTableIndex >= SineTable.LENGTH) { // if wrap from top of table around to bottom (end of cycle)
                sineTableIndex -= SineTable.LENGTH;
                currrentCycle++;  // moving up to the next cycle (used for index to scale factors)
            }
        }
    }

    // After message, write silence of SILENCE_BITS bit-times
    private void encodeSilence() {
        // write audio data for SILENCE_BITS bit-times. We emit nulls (0) to signify space
        for (int i = 0; i < SILENCE_BITS; i++) {
            // Silence is 12 × 88 = 1056 zero samples.
            for (int j = 0; j < SAMPLES_PER_BIT; j++) {
                // here we are just writing silence (no audio) for this bit-time-out
                mBuffer[mCurrentPos++] = 0;  // write a silence audio sample
            }
        }
        // we also need to reset the higher freq bit back to low, so that on message repeats the
        // start bit (a stop-bit) registers as the higher frequency change
        mCurrentFreqIsLo = true;
    }
}
