package com.brabera.rad.impl;

import java.util.Arrays;

public class Utils {
    // Support custom toString() implementations by exposing the byte array encoding here
    static String byteArrayToString(byte[] message) {
        StringBuilder sb = new StringBuilder();
        for (byte b : message) {
            // Masking makes the byte unsigned, so -1 prints as "FF".
            int i = (b & 0x000000FF);
            sb.append(String.format("%02X ", i));
        }
        return sb.toString();
    }

    // Utility function to convert a least significant byte first array to an integer value
    static int LsbByteArrayToInteger(byte[] array) {
        int i = 0;
        int shift = 1;
        for (byte nextByte : array) {
            int a = (int)(nextByte & 0x000000FF);
            i += (a * shift);
            shift *= 256;
        }
        return i;
    }

    // method to write BCD to the message buffer
    static int toBcd(String s, byte[] bcd, int position) {
        byte val;
        boolean lo_nibble = false;   //  high-order nibble first

        if ((s.length() & 0x01) != 0) { // if odd length
            s += '0';
        }

        if ((s.length() & 0x01) != 0x00) { // if string length is odd
            lo_nibble = true;  // then start with lo nibble
        }

        for (char c: s.toCharArray()) {
            val = (byte)( c - '0' );

            if (lo_nibble) { // if we should write to lo nibble
                bcd[position++] |= val;
            } else {  // else write to hi nibble
                bcd[position] |= (byte)(val << 4);
            }

            if (lo_nibble) {  // and switch or binary flip the nibble indicator
                lo_nibble = false;
            } else {
                lo_nibble = true;
            }
        }

        return position;
    }

    static char calculateCRC(byte[] message, int numBytes) {
        // loop for each byte of data in message buffer for the length passed in
        int crc = 0x00;
        int extract;

        for (int counter = 0; counter < numBytes; counter++) {
            // Sign extension sets only bits above 15, which the char cast drops, so the 16-bit
            // result is unaffected.
            extract = (int)message[counter] << 8;
            crc ^= extract;

            for (int i = 8; i != 0; i--) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ 0x1021;
                } else {
                    crc = crc << 1;
                }
            }
        }

        // CRC uses polynomial 0x1021 with initial value 0, and the low 16 bits are returned.
        return ((char) (crc));
    }

    static byte calculateChecksum(byte[] message) {
        byte checksum = 0x00;  // initialize 2's complement checksum to 0

        for (int counter = 0; counter < message.length; counter++) {
            checksum += message[counter];
        }

        // The bytes plus the checksum sum to 0 mod 256. For example, {0x01, 0x02} gives 0xFD.
        checksum = (byte)(~checksum + 1);

        return checksum;
    }

    /**
     * "10, 20" parses to {10, 20}. If any entry is not an integer, the result is null.
     */
    static int[] fromString(String s) {
        String[] list = s.split(",");
        int []hiFreqScaleFactors = new int[list.length];
        try {
            for (int i =0; i < list.length; i++){
                hiFreqScaleFactors[i] = Integer.parseInt(list[i].trim());
            }
        } catch (NumberFormatException e) {
            hiFreqScaleFactors = null;
        }
        return hiFreqScaleFactors;
    }

    static String toString(int[] list) {
        // {1, 2, 3} becomes "1, 2, 3", the form that fromString reads back.
        return Arrays.toString(list).replaceAll("\\[","").replaceAll("\\]","");
    }

    /**
     * Returns false if the sleep is interrupted.
     */
    static boolean delay(int delayMS) {
        boolean ret = false;
        try {
            Thread.sleep((long)delayMS, 0);
            ret = true;
        }
        catch (Exception e) {}

        return ret;
    }

    static long getMeanSquare(short[] audioBuffer, int offset, int numSamples) {
        double sum = 0;
        for (int i = offset; i < (offset+numSamples); i++) {
            // The largest square, 32768², fits in an int.
            sum +=  (audioBuffer[i]*audioBuffer[i]);
        }
        // numSamples must be positive, because zero throws ArithmeticException.
        return (long)sum / numSamples;
    }

    static long getMeanSquare(short[] audioBuffer) {
        return getMeanSquare(audioBuffer, 0, audioBuffer.length);
    }
}
