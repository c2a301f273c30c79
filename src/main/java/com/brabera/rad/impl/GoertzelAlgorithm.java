/*
 * Measures the energy at a fixed set of tone frequencies over a block of samples and reports the
 * strongest one. The constructor builds one Goertzel filter per frequency, with its coefficient
 * precomputed for the frame size. getDominantFrequency runs every filter over the same samples.
 */
package com.brabera.rad.impl;

import java.util.ArrayList;
import java.util.List;

class GoertzelAlgorithm {

    List<Goertzel> mGoertzels = new ArrayList<Goertzel>();

    GoertzelAlgorithm(int frequencies[], int samplingRate, int frameSizeSamples) {
        for (int freq : frequencies) {
            mGoertzels.add(new Goertzel(freq, samplingRate, frameSizeSamples));
        }
    }


    public int getDominantFrequency(short samples[], int offset, int length) {
        // Starts at 0, so a block with no positive power at any tone, such as all-zero samples,
        // returns 0. Ties go to the earlier frequency because the comparison is strict.
        int currentDominantFrequency = 0;
        double currentDominantPower = 0;
        double power;

        for (Goertzel goertzel : mGoertzels) {
            power = goertzel.getMagnitudeSquared(
                    samples, offset, length);
            if (power > currentDominantPower) {
                currentDominantPower = power;
                currentDominantFrequency = goertzel.getFrequency();
            }
        }

        return currentDominantFrequency;
    }

    class Goertzel {
        int mFrequency;
        double mCoeff;

        Goertzel(int freq, int samplingRate, int frameSizeSamples) {
            this.mFrequency = freq;
            // Rounds to the nearest DFT bin: 88 samples at 5000 Hz gives 88*5000/44100 = 9.98, so
            // k = 10.
            int k = (int) (0.5 + ((float) frameSizeSamples * freq / samplingRate));
            double omega = (2 * Math.PI * k / (float) frameSizeSamples);
            mCoeff = 2.0 * Math.cos(omega);
        }

        double getMagnitudeSquared(short samples[], int offset, int length) {
            double q1, q2, q0;

            q0 = 0;
            q1 = 0;
            q2 = 0;

            for (int i = offset; i < (offset + length); i++) {
                // Stops early rather than reading past the array when offset + length runs beyond
                // its end.
                if (i == samples.length) break;
                q0 = mCoeff * q1 - q2 + samples[i];
                q2 = q1;
                q1 = q0;
            }
            // squared magnitude at the target frequency
            return (q1 * q1 + q2 * q2 - q1 * q2 * mCoeff);
        }

        int getFrequency() {
            return mFrequency;
        }
    }

}
