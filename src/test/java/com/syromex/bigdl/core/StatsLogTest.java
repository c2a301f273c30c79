package com.syromex.bigdl.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.app.BaseApp_;
import java.util.concurrent.Callable;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The statistics log the requests feed through BaseApp.logEventAction: entries wait in the Logger
 * until there are twenty, then LoggerJob sends them in one upload and the log is emptied; an
 * expired token on the way is refreshed and the upload sent again.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsLogTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @Test
    public void entriesWaitForTwentyThenGoUpTogetherPastAnExpiredToken() throws Exception {
        Jobs.signedInMember("dan@example.com", "secret1");
        BaseApp app = BaseApp_.getInstance();
        for (int i = 0; i < 19; i++) {
            app.logEventAction(Logger.getLogEntry(null, "/deals/" + i, "GET"), false);
        }
        Jobs.waitFor("19 entries", logsAre(19));
        Jobs.settle(300);
        assertEquals(19, Logger.getInstance().getLogs().length());

        String expired = app.profilePrefs.token().get();
        ApiServerRule.expireTokens();
        app.logEventAction(Logger.getLogEntry(null, "/deals/19", "GET"), false);
        Jobs.waitFor("the upload", logsAre(0));
        // Still signed in (a failed refresh would sign out and drop the logs) with a new token.
        assertTrue(app.profilePrefs.isLogged().get());
        assertNotEquals(expired, app.profilePrefs.token().get());
    }

    private static Callable<Boolean> logsAre(final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Logger.getInstance().getLogs().length() == count;
            }
        };
    }
}
