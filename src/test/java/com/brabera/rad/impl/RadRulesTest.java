/*
 * Checks the rules the beaming rests on, using RadBeamingTest's CRC and FSK decoder as the
 * reference: the bytes of a barcode message, how MessageEncoder repeats a frame, and the order of
 * tones BarcodeAckDecoder needs before it reports an acknowledgement.
 */
package com.brabera.rad.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brabera.rad.RadBeamingTest;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the beaming rests on: the message bytes, their tones, and the ack the till sends. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RadRulesTest {

    @Test
    public void barcodeMessagePadsAnOddNumberOfDigitsAndEndsWithItsCrcLowByteFirst() {
        // The three digits become the BCD bytes 0x12 and 0x30. The length byte is therefore 3: one
        // symbology byte plus two digit bytes. Six bytes plus two CRC bytes make eight.
        byte[] msg = new MessageBuilder().buildBarcodeDataMessage(0, "123");
        // header, id, length (symbology + 2 BCD bytes), symbology, "12", "30" (padded), CRC
        assertArrayEquals(new byte[] {(byte) 0xCA, 0x10, 3, 0, 0x12, 0x30}, Arrays.copyOf(msg, 6));
        int crc = RadBeamingTest.crc16(msg, 6);
        assertEquals((byte) crc, msg[6]);
        assertEquals((byte) (crc >> 8), msg[7]);
        assertEquals(8, msg.length);
    }

    @Test
    public void anExtraRepeatEncodesTheSameFrameTwiceWithSilenceBetween() {
        byte[] epoints = new MessageBuilder().buildEpointsMessage();
        assertArrayEquals(new byte[] {(byte) 0xCA, (byte) 0xEA}, epoints);
        short[] samples = new MessageEncoder().encode(epoints, 1);
        // One frame is 36 bits of 88 samples each: two bytes of 10 bits, 4 preamble bits and 12
        // bits of trailing silence. The repeat must follow as an identical frame.
        int frame = (2 * 10 + 4 + 12) * 88;
        assertArrayEquals(Arrays.copyOfRange(samples, 0, frame), Arrays.copyOfRange(samples, frame, 2 * frame));
        assertArrayEquals(new short[12 * 88], Arrays.copyOfRange(samples, frame - 12 * 88, frame));
        // The decoder reads only the first frame, so the repeat does not disturb it.
        assertArrayEquals(epoints, RadBeamingTest.decodeFsk(samples, 2));
    }

    @Test
    public void barcodeAckNeedsThreeLowTonesBeforeThreeHighTones() {
        BarcodeAckDecoder decoder = new BarcodeAckDecoder();
        decoder.initialize();
        // Frames of 128 samples at 44100 Hz, as in the beaming test; quiet is all zeros.
        short[] lo = tone(4410), hi = tone(5512), quiet = new short[128];
        // high tones first are not an ack
        for (short[] f : new short[][] {hi, hi, hi, lo, lo}) {
            assertNull(decoder.decode(f));
        }
        // a silent frame among the high tones starts the search again
        for (short[] f : new short[][] {lo, hi, quiet, hi, hi}) {
            assertNull(decoder.decode(f));
        }
        // Three low tones followed by only two high tones are still not enough for an ack.
        for (short[] f : new short[][] {lo, lo, lo, hi, hi}) {
            assertNull(decoder.decode(f));
        }
        // The third high tone completes the pattern, so decode returns a non-null result instead
        // of null.
        assertEquals("", decoder.decode(hi));
    }

    private static short[] tone(int hz) {
        short[] frame = new short[128];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (short) (12000 * Math.sin(2 * Math.PI * hz * i / 44100.0));
        }
        return frame;
    }
}
