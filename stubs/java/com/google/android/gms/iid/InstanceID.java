// Stand-in for com.google.android.gms.iid.InstanceID from Google Play services Instance ID
// (play-services-iid). This is a stand-in: the real library is not served by any registry here.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * This install's identity and the tokens issued to it. Tokens are made here and kept in shared
 * preferences, so a token stays the same for a sender and scope until the app data is cleared.
 */
public class InstanceID {

    private static final String PREFS = "com.google.android.gms.appid";
    private static InstanceID instance;

    private final SharedPreferences prefs;
    private final SecureRandom random = new SecureRandom();

    private InstanceID(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID(context);
        }
        return instance;
    }

    /**
     * The token for the sender (authorizedEntity) and scope, made on first request. Blocking, so
     * not for the main thread.
     *
     * @throws IOException on the main thread, as on the real class
     */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException("MAIN_THREAD");
        }
        synchronized (prefs) {
            String key = "|T|" + authorizedEntity + "|" + scope;
            String token = prefs.getString(key, null);
            if (token == null) {
                token = getId() + ":APA91b" + randomString(105);
                prefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }

    /** Forgets the identity and every token, so the next getToken makes new ones. */
    void reset() {
        synchronized (prefs) {
            prefs.edit().clear().commit();
        }
    }

    private String getId() {
        String id = prefs.getString("|S|id", null);
        if (id == null) {
            id = randomString(11);
            prefs.edit().putString("|S|id", id).commit();
        }
        return id;
    }

    private String randomString(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING).substring(0, length);
    }
}
