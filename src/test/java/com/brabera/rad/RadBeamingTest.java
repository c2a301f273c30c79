package com.brabera.rad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.AudioTrack;
import android.os.SystemClock;
import org.robolectric.RuntimeEnvironment;
import com.brabera.rad.api.Rad;
import com.brabera.rad.api.RadListener;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The RAD job as a caller (the coupon screen) runs it: a barcode is beamed as tones through the
 * speaker while the microphone listens for the till's acknowledgement. The speaker and the
 * microphone are the device's, so the tones are read back from Robolectric's audio track and the
 * till's answer is fed to its audio-record source.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = RadBeamingTest.Speaker.class)
public class RadBeamingTest {

    /** The speaker: keeps the samples written to each audio track (Robolectric drops 16-bit writes). */
    @Implements(value = AudioTrack.class, isInAndroidSdk = false)
    public static class Speaker extends ShadowAudioTrack {
        static final List<short[]> written = new CopyOnWriteArrayList<>();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            written.add(Arrays.copyOfRange(data, offset, offset + size));
            return size;
        }
    }

    static final int SAMPLE_RATE = 44100;
    static final int SAMPLES_PER_BIT = 88;

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void beamsTheBarcodeAndSucceedsOnTheTillsAcknowledgement() throws Exception {
        Speaker.written.clear();
        // The till answers with three frames of 4410 Hz, then three of 5512 Hz, over and over.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int frame;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // A microphone delivers 128 samples about every 3 ms.
                SystemClock.sleep(3);
                int hz = (frame++ % 6) < 3 ? 4410 : 5512;
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = (short) (12000 * Math.sin(2 * Math.PI * hz * (frame * size + i) / SAMPLE_RATE));
                }
                return size;
            }
        });

        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<String> outcome = new AtomicReference<>();
        Rad rad = RadManager.getInstance();
        assertTrue(rad.initialize(RuntimeEnvironment.getApplication(), new RadListener() {
            @Override
            public void onSuccess(String rid) {
                outcome.set("success:" + rid);
                done.countDown();
            }

            @Override
            public void onError(int code) {
                outcome.set("error:" + code);
                done.countDown();
            }
        }));
        try {
            assertTrue(rad.startBeaming(Rad.EAN13, "5012345678900"));
            assertTrue("no answer to the beam", done.await(10, TimeUnit.SECONDS));
            assertEquals("success:null", outcome.get());
        } finally {
            rad.release();
        }

        short[] samples = Speaker.written.get(0);
        byte[] expected = {(byte) 0xCA, 0x10, 0x08, 0x02, 0x50, 0x12, 0x34, 0x56, 0x78, (byte) 0x90, 0x00, 0, 0};
        int crc = crc16(expected, expected.length - 2);
        expected[expected.length - 2] = (byte) crc;
        expected[expected.length - 1] = (byte) (crc >> 8);
        assertArrayEquals(expected, decodeFsk(samples, expected.length));
    }

    /** CRC-16 with polynomial 0x1021 and start value 0, as the till checks it. */
    public static int crc16(byte[] data, int length) {
        int crc = 0;
        for (int n = 0; n < length; n++) {
            crc ^= (data[n] & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    /**
     * Reads the tones back as the till would: one 2 ms bit at a time, 5000 Hz or 7500 Hz by its zero
     * crossings; a change of tone is a 1. After the four preamble toggles each byte is a start bit,
     * eight data bits least significant first and a stop bit.
     */
    public static byte[] decodeFsk(short[] samples, int bytes) {
        boolean lastHigh = false;
        int bit = 4;
        byte[] out = new byte[bytes];
        for (int b = 0; b < bytes; b++) {
            int value = 0;
            for (int i = 0; i < 10; i++, bit++) {
                boolean high = crossings(samples, bit * SAMPLES_PER_BIT) > 24;
                int one = high != lastHigh ? 1 : 0;
                lastHigh = high;
                if (i == 0) {
                    assertEquals("start bit of byte " + b, 0, one);
                } else if (i == 9) {
                    assertEquals("stop bit of byte " + b, 1, one);
                } else {
                    value |= one << (i - 1);
                }
            }
            out[b] = (byte) value;
        }
        return out;
    }

    /** Zero crossings in one bit: about 20 for 5000 Hz, 30 for 7500 Hz. */
    static int crossings(short[] samples, int from) {
        int count = 0;
        for (int i = from + 1; i < from + SAMPLES_PER_BIT; i++) {
            if ((samples[i - 1] < 0) != (samples[i] < 0)) {
                count++;
            }
        }
        return count;
    }
}
