package com.syromex.bigdl.view.epoints;

import static com.syromex.bigdl.OnScreen.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.media.AudioTrack;
import com.brabera.rad.RadBeamingTest;
import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.R;
import com.syromex.bigdl.old.activities.ReceiptRetailerActivity_;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Tap to earn: the phone beams the RAD library's ePoints message, the till answers with its dock's
 * id in tones (heard through Robolectric's audio-record source), the app collects the dock's points.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TapToEarnJobTest.Speaker.class)
public class TapToEarnJobTest {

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

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    private final List<ActivityController<?>> resumed = new ArrayList<>();

    /** Each tap screen is left (paused) when the next opens or the test ends: RAD lets the microphone go. */
    @After
    public void tearDown() {
        tapScreen(null);
        ShadowAudioRecord.clearSource();
    }

    private EpointsOnTapActivity_ tapScreen(Intent intent) {
        for (ActivityController<?> screen : resumed) {
            screen.pause();
        }
        resumed.clear();
        if (intent == null) {
            return null;
        }
        ActivityController<EpointsOnTapActivity_> screen = Robolectric.buildActivity(EpointsOnTapActivity_.class, intent).setup();
        resumed.add(screen);
        return screen.get();
    }

    @Test
    public void theTillsDockAnswersAndItsPointsAreCollected() throws Exception {
        EpointsBalanceJobTest.epointsMember("ann@example.com");
        tillAnswers(515151);
        EpointsJoinActivity_ host = landing();
        tap(host, R.id.epoints_tap);
        EpointsOnTapActivity_ tapScreen = tapScreen(waitForStart(host));

        waitForStep(tapScreen, EpointsOnTapActivity.SUCCESS_FRAGMENT);
        waitForText(tapScreen, "15");
        assertArrayEquals(new byte[]{(byte) 0xCA, (byte) 0xEA}, RadBeamingTest.decodeFsk(Speaker.written.get(0), 2));
        assertEquals("200 {\"balance\":75}", server("members/me/balance"));
        tap(tapScreen, R.id.ok_button);
        assertTrue(tapScreen.isFinishing());

        // The landing's other ways: a receipt, how to get and how to spend points, the balance.
        tap(host, R.id.receipt_retailer);
        open(waitForStart(host), ReceiptRetailerActivity_.class);
        tap(host, R.id.get_epoints);
        open(waitForStart(host), EpointsGetActivity_.class);
        tap(host, R.id.spend_epoints);
        EpointsSpendActivity_ spend = open(waitForStart(host), EpointsSpendActivity_.class);
        tap(spend, R.id.epoints_spend_button);
        assertEquals("https://www.epoints.com/my-account", waitForStart(spend).getDataString());
        tap(host, R.id.epoints_balance);
        open(waitForStart(host), EpointsBalanceActivity_.class);
    }

    /** A dock with local causes: the points go to the cause chosen, or, where the dock allows, are kept. */
    @Test
    public void pointsAreGivenToACauseOrKept() throws Exception {
        EpointsBalanceJobTest.epointsMember("bob@example.com");
        tillAnswers(424242);
        EpointsOnTapActivity_ tapScreen = tapScreen(new Intent());
        waitForText(tapScreen, "City Farm");
        tap(tapScreen, R.id.button_2);
        waitForStep(tapScreen, EpointsOnTapActivity.DONATE_SUCCESS_FEMALE);
        waitForText(tapScreen, "25");
        assertTrue(server("members/me/transactions").contains("Given to local cause lc2"));

        tillAnswers(636363);
        tapScreen = tapScreen(new Intent());
        waitForText(tapScreen, "Southwark Library");
        tap(tapScreen, R.id.keep_button);
        waitForStep(tapScreen, EpointsOnTapActivity.LOCAL_CAUSE_KEEP_SUCCESS);
        waitForText(tapScreen, "30");
        assertEquals("200 {\"balance\":90}", server("members/me/balance"));
    }

    /** A dock's points are collected once: a second claim, or gift, fails and retry scans again. */
    @Test
    public void aDockCollectedAlreadyFailsAndRetryScansAgain() throws Exception {
        EpointsBalanceJobTest.epointsMember("cat@example.com");
        assertTrue(call("POST", "members/me/bigDealDock/515151", null, null).startsWith("200"));
        assertTrue(call("POST", "members/me/bigDealDock/424242", null, null).startsWith("200"));
        tillAnswers(515151);
        EpointsOnTapActivity_ tapScreen = tapScreen(new Intent());
        waitForStep(tapScreen, EpointsOnTapActivity.FAILURE_FRAGMENT);
        // The same screen listens again after Retry.
        tillAnswers(424242);
        tap(tapScreen, R.id.retry_button);
        assertEquals(EpointsOnTapActivity.SCAN_FRAGMENT, tapScreen.currentFragment);
        waitForText(tapScreen, "City Farm");
        tap(tapScreen, R.id.button_1);
        waitForStep(tapScreen, EpointsOnTapActivity.LOCAL_CAUSE_FAILURE_FEMALE);
        tap(tapScreen, R.id.retry_button);
        assertEquals(EpointsOnTapActivity.SCAN_FRAGMENT, tapScreen.currentFragment);
        assertEquals("200 {\"balance\":100}", server("members/me/balance"));
    }

    private static void waitForStep(EpointsOnTapActivity tapScreen, int step) {
        Jobs.waitFor("step " + step, () -> tapScreen.currentFragment == step);
    }

    /** The ePoints landing, which no screen of the app holds now, in an ePoints screen's container. */
    private static EpointsJoinActivity_ landing() {
        EpointsJoinActivity_ host = screen(EpointsJoinActivity_.class);
        host.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, EpointsLanding_.builder().build()).commitNow();
        return host;
    }

    /**
     * The till answers each message the phone beams, once, 60 ms after it: FSK at 5000/7000 Hz, 132
     * samples (3 ms) a bit, a change of tone is a 1; ten 1s and a start bit, then the id's three
     * bytes (least significant first, each as eight bits, a stop and a start bit) and their
     * checksum. Otherwise the microphone hears silence. id < 2^24.
     */
    static void tillAnswers(int id) {
        StringBuilder bits = new StringBuilder("11111111110");
        for (int b : new int[]{id & 0xFF, id >> 8 & 0xFF, id >> 16 & 0xFF, -((id & 0xFF) + (id >> 8 & 0xFF) + (id >> 16)) & 0xFF}) {
            for (int i = 0; i < 8; i++) {
                bits.append(b >> i & 1);
            }
            bits.append("10");
        }
        short[] answer = new short[bits.length() * 132];
        boolean high = true;
        double phase = 0;
        for (int n = 0; n < answer.length; n++) {
            high ^= n % 132 == 0 && bits.charAt(n / 132) == '1';
            phase += 2 * Math.PI * (high ? 7000 : 5000) / 44100.0;
            answer[n] = (short) (12000 * Math.sin(phase));
        }
        Speaker.written.clear();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int heard;
            int at = -1;
            long due;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // 128 samples about every 3 ms of real time, as a microphone delivers them.
                try {
                    Thread.sleep(3);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                if (Speaker.written.size() > heard) {
                    heard = Speaker.written.size();
                    at = 0;
                    due = System.currentTimeMillis() + 60;
                }
                // The answer starts with a frame, as the till's does with the phone's reads.
                boolean talking = at >= 0 && System.currentTimeMillis() >= due;
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = talking && at < answer.length ? answer[at++] : 0;
                }
                return size;
            }
        });
    }
}
