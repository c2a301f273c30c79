package com.brabera.rad.impl;

/**
 * Class for generating a tone of a specified frequency and duration suitable for broadcast by an
 * Android AudioTrack object.
 */
class ToneEncoder {
    private short[] mBuffer; // main output buffer

    short[] encode(int freq, int delayTime) { // delayTime in milliseconds
        int totalMessageLengthSamples = (delayTime * AudioConfiguration.SAMPLE_RATE_HZ)/1000;
        // The jump truncates to whole multiples of 100 Hz, so 1050 Hz plays as 1000 Hz. Anything
        // below 100 Hz gives a jump of 0, which means constant zero samples.
        int sineTableJump = (freq * SineTable.LENGTH)/AudioConfiguration.SAMPLE_RATE_HZ;
        int currentSineTableIndex = 0;

        mBuffer = new short[totalMessageLengthSamples];

        for (int i = 0; i < totalMessageLengthSamples; i++) {
            mBuffer[i] = SineTable.values[currentSineTableIndex];

            currentSineTableIndex += sineTableJump;
            if(currentSineTableIndex >= SineTable.LENGTH) {
                currentSineTableIndex -= SineTable.LENGTH;
            }
        }

        return mBuffer;
    }
}
