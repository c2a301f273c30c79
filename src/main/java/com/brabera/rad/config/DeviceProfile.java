/*
 * Holds one tuning profile: high-band and low-band scale arrays, a volume percent and a display
 * name, where only the name has no setter.
 */
package com.brabera.rad.config;

public class DeviceProfile {
    /**
     * The arrays are kept by reference, not copied, so changing an array returned by a getter
     * changes the profile itself and every map entry that shares it.
     */
    private int[] hiFreqValues;
    private int[] loFreqValues;
    private int volumePercent;
    private String name;

    public DeviceProfile(int[] hiFreqVals, int[] loFreqVals, int volPercent, String profileName) {
        hiFreqValues = hiFreqVals;
        loFreqValues = loFreqVals;
        volumePercent = volPercent;
        name = profileName;
    }

    public int[] getHiFreqValues() {
        return hiFreqValues;
    }

    public void setHiFreqValues(int[] hiFreqValues) {
        this.hiFreqValues = hiFreqValues;
    }

    public int[] getLoFreqValues() {
        return loFreqValues;
    }

    public void setLoFreqValues(int[] loFreqValues) {
        this.loFreqValues = loFreqValues;
    }

    public int getVolumePercent() {
        return volumePercent;
    }

    public void setVolumePercent(int volumePercent) {
        this.volumePercent = volumePercent;
    }

    public String getName() {
        return name;
    }
}
