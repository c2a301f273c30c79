package com.syromex.bigdl.core.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.database.sqlite.SQLiteDatabase;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.core.dao.Db;
import com.syromex.bigdl.core.dao.generated.DaoMaster;
import com.syromex.bigdl.core.dao.generated.GenericCacheEntity;
import com.syromex.bigdl.core.model.Profile;
import com.syromex.bigdl.data.member.MemberData;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The app starting for a member who signed in on an earlier run. Robolectric creates the
 * application from the manifest at the first getApplication (lazy), so the test can queue start-up
 * tasks of its own first: one that writes what the earlier run left, and some that watch the order.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartUpTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @Test
    public void aSignedInMemberStartsOfflineWithTheCachedProfileAndGetsTheServersOnceOnline() throws Exception {
        final JsonObject tokens = joinAndSignIn("ann@example.com", "secret1");
        // What the earlier run left, written before any start-up task reads it: the tokens in the
        // profile preferences and the profile in the database cache. The device has no network.
        AppInit.addTask(0, new Runnable() {
            @Override
            public void run() {
                BaseApp app = BaseApp_.getInstance();
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
                app.profilePrefs.edit().token().put(tokens.get("access_token").getAsString())
                        .refreshToken().put(tokens.get("refresh_token").getAsString()).isLogged().put(true).apply();
                File file = app.getDatabasePath("bigDL");
                file.getParentFile().mkdirs();
                SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
                DaoMaster.createAllTables(old, false);
                old.setVersion(DaoMaster.SCHEMA_VERSION);
                Profile cached = new Profile();
                cached.email = "ann@example.com";
                cached.firstName = "Ann (cached)";
                GenericCacheEntity entry = new GenericCacheEntity();
                entry.setKey("MemberData:Profile");
                entry.setValue(new Gson().toJson(cached));
                new DaoMaster(old).newSession().getGenericCacheEntityDao().insert(entry);
                old.close();
            }
        });
        // Tasks of ours between the app's own: each notes what the earlier tasks have done.
        final List<String> seen = new ArrayList<>();
        for (final int priority : new int[] {201, 99, 150}) {
            AppInit.addTask(priority, new Runnable() {
                @Override
                public void run() {
                    Profile p = Db.getDb() == null ? null : MemberData.getInstance().getUserProfile();
                    seen.add(priority + (Db.getDb() == null ? " no db" : " db") + (p == null ? "" : " " + p.firstName));
                }
            });
        }

        Application app = RuntimeEnvironment.getApplication();

        assertTrue(app instanceof BaseApp_);
        assertEquals(Arrays.asList("99 no db", "150 db", "201 db Ann (cached)"), seen);
        assertEquals(11, Db.getDb().getVersion());
        Jobs.settle(300);
        assertEquals("Ann (cached)", MemberData.getInstance().getUserProfile().firstName);

        // The network comes back: the system's broadcast reaches the receiver the screens register.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        new ConnectionStateReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        Jobs.waitFor("the profile from the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Profile p = MemberData.getInstance().getUserProfile();
                return p != null && "en_GB".equals(p.locale);
            }
        });
        assertEquals("ann@example.com", MemberData.getInstance().getUserEmail());
        assertEquals(null, MemberData.getInstance().getUserProfile().firstName);
    }

    /** The earlier run's join and sign-in, straight to the server: the app is not started yet. */
    private static JsonObject joinAndSignIn(String email, String password) throws Exception {
        assertEquals(201, post("members", "application/json", null,
                "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}").getResponseCode());
        HttpURLConnection token = post("oauth/token", "application/x-www-form-urlencoded",
                "Basic Q0xJRU5UX0lEOkNMSUVOVF9TRUNSRVQ=",
                "grant_type=password&username=" + email + "&password=" + password);
        return new Gson().fromJson(new InputStreamReader(token.getInputStream(), StandardCharsets.UTF_8), JsonObject.class);
    }

    private static HttpURLConnection post(String path, String type, String auth, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ApiServerRule.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        if (auth != null) {
            c.setRequestProperty("Authorization", auth);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }
}
