package com.syromex.bigdl.view.epoints;

import static com.syromex.bigdl.OnScreen.open;
import static com.syromex.bigdl.OnScreen.server;
import static com.syromex.bigdl.OnScreen.tap;
import static com.syromex.bigdl.OnScreen.waitForStart;
import static com.syromex.bigdl.OnScreen.waitForText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import com.brabera.rad.RadBeamingTest;
import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.R;
import com.syromex.bigdl.old.activities.ReceiptRetailerActivity_;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Tap to earn: at the till the phone beams the RAD library's ePoints message, the till answers with
 * its dock's id in tones, and the app collects the dock's points (or gives them to a local cause).
 * The microphone hears the till's answer through Robolectric's audio-record source.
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

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void theTillsDockAnswersAndItsPointsAreCollected() throws Exception {
        EpointsBalanceJobTest.epointsMember("ann@example.com");
        Speaker.written.clear();
        tillAnswers(515151);
        EpointsJoinActivity_ host = landing();
        tap(host, R.id.epoints_tap);
        EpointsOnTapActivity_ tapScreen = open(waitForStart(host), EpointsOnTapActivity_.class);

        waitForStep(tapScreen, EpointsOnTapActivity.SUCCESS_FRAGMENT);
        waitForText(tapScreen, "15");
        assertArrayEquals(new byte[]{(byte) 0xCA, (byte) 0xEA},
                RadBeamingTest.decodeFsk(Speaker.written.get(0), 2));
        assertEquals("200 {\"balance\":75}", server("members/me/balance"));
        tap(tapScreen, R.id.ok_button);
        assertTrue(tapScreen.isFinishing());
    }

    @Test
    public void aLocalCauseDocksPointsAreGivenToTheCauseChosen() throws Exception {
        EpointsBalanceJobTest.epointsMember("bob@example.com");
        tillAnswers(424242);
        EpointsOnTapActivity_ tapScreen = Robolectric.buildActivity(EpointsOnTapActivity_.class).setup().get();
        waitForText(tapScreen, "City Farm");
        tap(tapScreen, R.id.button_2);

        waitForStep(tapScreen, EpointsOnTapActivity.DONATE_SUCCESS_FEMALE);
        waitForText(tapScreen, "25");
        waitForText(tapScreen, "City Farm");
        String txns = server("members/me/transactions");
        assertTrue(txns, txns.contains("Given to local cause lc2"));
        assertEquals("200 {\"balance\":60}", server("members/me/balance"));
    }

    /** A dock's points are collected once: the second time the failure screen offers a retry. */
    @Test
    public void theSameDockTwiceFailsAndRetryScansAgain() throws Exception {
        EpointsBalanceJobTest.epointsMember("cat@example.com");
        assertTrue(com.syromex.bigdl.OnScreen.call("POST", "members/me/bigDealDock/515151", null, null).startsWith("200"));
        tillAnswers(515151);
        EpointsOnTapActivity_ tapScreen = Robolectric.buildActivity(EpointsOnTapActivity_.class).setup().get();
        waitForStep(tapScreen, EpointsOnTapActivity.FAILURE_FRAGMENT);
        Jobs.settle(200);
        ShadowAudioRecord.clearSource();
        tap(tapScreen, R.id.retry_button);
        assertEquals(EpointsOnTapActivity.SCAN_FRAGMENT, tapScreen.currentFragment);
        assertEquals("200 {\"balance\":75}", server("members/me/balance"));
    }

    /** A dock whose points may be kept or given: the member keeps them. */
    @Test
    public void pointsThatMayBeGivenAreKept() throws Exception {
        EpointsBalanceJobTest.epointsMember("eve@example.com");
        tillAnswers(636363);
        EpointsOnTapActivity_ tapScreen = Robolectric.buildActivity(EpointsOnTapActivity_.class).setup().get();
        waitForText(tapScreen, "Southwark Library");
        assertEquals(android.view.View.VISIBLE, tapScreen.findViewById(R.id.keep_button).getVisibility());
        tap(tapScreen, R.id.keep_button);

        waitForStep(tapScreen, EpointsOnTapActivity.LOCAL_CAUSE_KEEP_SUCCESS);
        waitForText(tapScreen, "30");
        assertEquals("200 {\"balance\":90}", server("members/me/balance"));
    }

    /** A gift to a cause from a dock already collected fails; retry goes back to scanning. */
    @Test
    public void aGiftFromADockAlreadyCollectedFails() throws Exception {
        EpointsBalanceJobTest.epointsMember("fay@example.com");
        assertTrue(com.syromex.bigdl.OnScreen.call("POST", "members/me/bigDealDock/424242", null, null).startsWith("200"));
        tillAnswers(424242);
        EpointsOnTapActivity_ tapScreen = Robolectric.buildActivity(EpointsOnTapActivity_.class).setup().get();
        waitForText(tapScreen, "City Farm");
        tap(tapScreen, R.id.button_1);

        waitForStep(tapScreen, EpointsOnTapActivity.LOCAL_CAUSE_FAILURE_FEMALE);
        ShadowAudioRecord.clearSource();
        tap(tapScreen, R.id.retry_button);
        assertEquals(EpointsOnTapActivity.SCAN_FRAGMENT, tapScreen.currentFragment);
    }

    /** The landing's other ways: a receipt, how to get and how to spend points, the balance. */
    @Test
    public void theLandingOpensItsOtherScreens() throws Exception {
        EpointsBalanceJobTest.epointsMember("dan@example.com");
        EpointsJoinActivity_ host = landing();
        tap(host, R.id.receipt_retailer);
        assertEquals(ReceiptRetailerActivity_.class.getName(), waitForStart(host).getComponent().getClassName());
        tap(host, R.id.get_epoints);
        open(waitForStart(host), EpointsGetActivity_.class);
        tap(host, R.id.spend_epoints);
        EpointsSpendActivity_ spend = open(waitForStart(host), EpointsSpendActivity_.class);
        tap(spend, R.id.epoints_spend_button);
        assertEquals("https://www.epoints.com/my-account", waitForStart(spend).getDataString());
        tap(host, R.id.epoints_balance);
        open(waitForStart(host), EpointsBalanceActivity_.class);
    }

    private static void waitForStep(final EpointsOnTapActivity tapScreen, final int step) {
        Jobs.waitFor("step " + step, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tapScreen.currentFragment == step;
            }
        });
    }

    /** The ePoints landing, which no screen of the app holds now, in an ePoints screen's container. */
    private static EpointsJoinActivity_ landing() {
        EpointsJoinActivity_ host = Robolectric.buildActivity(EpointsJoinActivity_.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, EpointsLanding_.builder().build()).commitNow();
        return host;
    }

    /**
     * The till's answer, over and over: FSK at 5000/7000 Hz, 132 samples (3 ms) a bit, a change of
     * tone is a 1; ten 1s and a start bit, then the id's three bytes (least significant first, each
     * as eight bits, a stop and a start bit) and their checksum; then silence.
     */
    static void tillAnswers(int appdockId) {
        int[] bytes = {appdockId & 0xFF, (appdockId >> 8) & 0xFF, (appdockId >> 16) & 0xFF, 0};
        bytes[3] = -(bytes[0] + bytes[1] + bytes[2]) & 0xFF;
        List<Integer> bits = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            bits.add(1);
        }
        bits.add(0);
        for (int b = 0; b < 4; b++) {
            for (int i = 0; i < 8; i++) {
                bits.add((bytes[b] >> i) & 1);
            }
            bits.add(1);
            bits.add(0);
        }
        final short[] answer = new short[128 * ((bits.size() * 132) / 128 + 1 + 8)];
        boolean high = true;
        double phase = 0;
        for (int n = 0; n < bits.size() * 132; n++) {
            if (n % 132 == 0 && bits.get(n / 132) == 1) {
                high = !high;
            }
            phase += 2 * Math.PI * (high ? 7000 : 5000) / 44100.0;
            answer[n] = (short) (12000 * Math.sin(phase));
        }
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int at;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // A microphone delivers 128 samples about every 3 ms of real time (Robolectric's
                // SystemClock.sleep only moves its own clock on).
                try {
                    Thread.sleep(3);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = answer[at++ % answer.length];
                }
                return size;
            }
        });
    }
}
