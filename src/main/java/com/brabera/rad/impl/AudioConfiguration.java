/*
 * Holds the fixed audio constants (sample rate, tone frequencies, preamble lengths) and one lazily
 * created instance carrying the tunable settings. setParameter and getParameter map each
 * RadConfigParameters value to a typed setter or getter, converting to and from strings; Utils
 * handles the scale-factor arrays. EPointsAckDecoder reads the noise threshold from this instance
 * on every frame, so a change takes effect on the next frame it decodes.
 */
package com.brabera.rad.impl;

import android.media.AudioManager;

import com.brabera.rad.api.RadConfigParameters;

class AudioConfiguration {

    static final int SAMPLE_RATE_HZ = 44100;
    static final int AUDIO_STREAM = AudioManager.STREAM_VOICE_CALL;

    static final int TX_FREQ_LO = 5000;
    /**
     * 5000 + 2500 = 7500 Hz.
     */
    static final int TX_FREQ_HI = TX_FREQ_LO + 2500;

    /**
     * Integer division at 44100 Hz gives 4410 Hz for LO and 5512 Hz for HI, where 5512.5 is
     * truncated.
     */
    static final int BARCODE_ACK_FREQ_LO = SAMPLE_RATE_HZ / 10;
    static final int BARCODE_ACK_FREQ_HI = SAMPLE_RATE_HZ / 8;

    static final int EPOINTS_ACK_FREQ_LO = 5000;
    static final int EPOINTS_ACK_FREQ_HI = 7000;

    static final int PREAMBLE_LEN = 4;
    /**
     * EPointsAckDecoder passes this to GoertzelDecoder.seekStartOfData, which then reads at most
     * 12 bits while looking for the start pattern.
     */
    static final int EPOINTS_PREAMBLE_LEN = 10;

    static AudioConfiguration instance;

    /**
     * Fifteen and ten factors, all 100 by default. The getters return these arrays themselves, so
     * writing into a returned array changes the configuration.
     */
    private int hiFreqScaleFactors[] = {100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
    private int loFreqScaleFactors[] = {100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
    private int volumePercent = 80;
    private boolean learningModeEnabled = true;
    private int retransmitDelayMS = 800;
    /**
     * Compared in squared form against each frame's mean square; 2000 gives a threshold of
     * 4,000,000.
     */
    private int noiseThresholdRMS = 2000;

    private AudioConfiguration() {
    }

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    static AudioConfiguration getInstance() {
        if (instance == null) {
            instance = new AudioConfiguration();
        }
        return instance;
    }

    int[] getHiFreqScaleFactors() {
        return hiFreqScaleFactors;
    }

    void setHiFreqScaleFactors(int[] hiFreqScaleFactors) {
        this.hiFreqScaleFactors = hiFreqScaleFactors;
    }

    int[] getLoFreqScaleFactors() {
        return loFreqScaleFactors;
    }

    void setLoFreqScaleFactors(int[] loFreqScaleFactors) {
        this.loFreqScaleFactors = loFreqScaleFactors;
    }

    int getVolumePercent() {
        return volumePercent;
    }

    void setVolumePercent(int volumePercent) {
        this.volumePercent = volumePercent;
    }

    int getRetransmitDelayMS() {
        return retransmitDelayMS;
    }

    void setRetransmitDelayMS(int retransmit_delay_ms) {
        this.retransmitDelayMS = retransmit_delay_ms;
    }

    public boolean isLearningModeEnabled() {
        return learningModeEnabled;
    }

    public void setLearningModeEnabled(boolean learningModeEnabled) {
        this.learningModeEnabled = learningModeEnabled;
    }

    public int getNoiseThresholdRMS() {
        return noiseThresholdRMS;
    }

    public void setNoiseThresholdRMS(int noiseThresholdRMS) {
        this.noiseThresholdRMS = noiseThresholdRMS;
    }

    /**
     * One labelled line per setting, each ending in a newline.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("Hi freq factors     : " + Utils.toString(hiFreqScaleFactors) + "\n");
        sb.append("Lo freq factors     : " + Utils.toString(loFreqScaleFactors) + "\n");
        sb.append("Volume (%)          : " + volumePercent + "\n");
        sb.append("Learning mode on    : " + learningModeEnabled + "\n");
        sb.append("Ack delay (ms)      : " + retransmitDelayMS + "\n");
        sb.append("Noise threshold RMS : " + noiseThresholdRMS + "\n");

        return sb.toString();
    }

    void setParameter(RadConfigParameters param, String strValue) {

        // Parse failures are swallowed and leave the previous value in place. For example,
        // Integer.valueOf("abc") throws NumberFormatException.
        try {
            switch (param) {
                case RETRANSMIT_DELAY_MS:
                    setRetransmitDelayMS(Integer.valueOf(strValue));
                    break;
                case  HI_FREQ_SCALE_FACTORS:
                    setHiFreqScaleFactors(Utils.fromString(strValue));
                    break;
                case LO_FREQ_SCALE_FACTORS:
                    setLoFreqScaleFactors(Utils.fromString(strValue));
                    break;
                case VOLUME_PERCENT:
                    setVolumePercent(Integer.valueOf(strValue));
                    break;
                case LEARNING_MODE:
                    // Boolean.valueOf never throws: any string other than "true", in any letter
                    // case, sets false.
                    setLearningModeEnabled(Boolean.valueOf(strValue));
                    break;
                case NOISE_THRESHOLD_RMS:
                    setNoiseThresholdRMS(Integer.valueOf(strValue));
                    break;
            }
        }
        catch (Exception e) {

        }
    }

    String getParameter(RadConfigParameters param) {
        String strValue = null;

        // Returns null when param matches none of the cases.
        switch (param) {
            case RETRANSMIT_DELAY_MS:
                strValue = String.valueOf(getRetransmitDelayMS());
                break;
            case  HI_FREQ_SCALE_FACTORS:
                strValue = Utils.toString(getHiFreqScaleFactors());
                break;
            case LO_FREQ_SCALE_FACTORS:
                strValue = Utils.toString(getLoFreqScaleFactors());
                break;
            case VOLUME_PERCENT:
                strValue = String.valueOf(getVolumePercent());
                break;
            case LEARNING_MODE:
                strValue = String.valueOf(isLearningModeEnabled());
                break;
            case NOISE_THRESHOLD_RMS:
                strValue = String.valueOf(getNoiseThresholdRMS());
                break;
        }

        return strValue;
    }

}
