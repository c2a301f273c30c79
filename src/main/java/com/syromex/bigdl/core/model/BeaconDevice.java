/*
 * Parses a raw beacon advertisement into a hex UUID, major and minor numbers and a distance
 * estimate.
 */
package com.syromex.bigdl.core.model;

import java.util.Arrays;

public class BeaconDevice {

    public final boolean isSent;

    public String uuid = "";

    public int minor = 0;
    public int major = 0;
    public double proximity = 0.0d;

    public BeaconDevice() {
        isSent = false;
    }

    public static BeaconDevice CreateDeviceFromPacket(byte[] packet, int rssi) {
        BeaconDevice device = new BeaconDevice();

        // Fixed offsets: bytes 9 to 24 hold the UUID, 25 to 28 the major and minor, and 29 the
        // signed transmit power. A packet shorter than 30 bytes makes indexing throw.
        byte[] bDeviceUUID = Arrays.copyOfRange(packet, 9, 25);
        byte[] bMajor = Arrays.copyOfRange(packet, 25, 27);
        byte[] bMinor = Arrays.copyOfRange(packet, 27, 29);
        byte bTxPower = packet[29];

        String uuid = "";
        for (byte one : bDeviceUUID) {
            uuid += String.format("%02X", one);
        }

        device.uuid = uuid;
        device.major = BeaconDevice.TwoBytesOneInt(bMajor[0], bMajor[1]);
        device.minor = BeaconDevice.TwoBytesOneInt(bMinor[0], bMinor[1]);
        device.proximity = BeaconDevice.CalculateAccuracy(bTxPower, rssi);
        return device;
    }

    private static int TwoBytesOneInt(byte hb, byte lb) {
        // Big-endian and unsigned: 0x01, 0x02 gives 258, and 0xFF, 0xFF gives 65535.
        int result = (int) ((lb & 0xFF));
        result |= ((hb & 0xFF) << 8);

        return result;
    }

    protected static double CalculateAccuracy(int txPower, int rssi) {
        double accuracy = 0.0d;

        if (rssi == 0) {
            accuracy = -1.0d;
        } else {
            // txPower -59 with rssi -59 gives a ratio of 1.0 and about 1.011; rssi -30 against
            // txPower -60 gives 0.5 and about 0.00098.
            double ratio = rssi * 1.0d / txPower;
            if (ratio < 1.0d) {
                accuracy = Math.pow(ratio, 10.0d);
            } else {
                accuracy = (0.89976d) * Math.pow(ratio, 7.7095d) + 0.111d;
            }
        }

        return accuracy;
    }
}
