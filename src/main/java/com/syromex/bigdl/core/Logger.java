package com.syromex.bigdl.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syromex.bigdl.core.app.BaseApp_;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Pending statistics log. Entries are kept in shared preferences until LoggerJob has uploaded
 * them, so events recorded offline or just before the process dies are sent later.
 */
public class Logger {

    private static final String PREFS_NAME = "StatisticsLog";
    private static final String LOGS_KEY = "logs";

    /**
     * Number of stored entries from which a plain (not forced) event triggers an upload.
     */
    private static final int UPLOAD_THRESHOLD = 20;

    private static Logger instance;

    private final SharedPreferences prefs;
    private JSONArray logs;

    private Logger(@NonNull Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        logs = restore(prefs.getString(LOGS_KEY, null));
    }

    public static synchronized Logger getInstance() {
        if (instance == null) {
            instance = new Logger(BaseApp_.getInstance());
        }
        return instance;
    }

    /**
     * Builds one statistics entry: the keys of data (if any) plus the service path, the request
     * name and the time the event happened. Returns null only if the entry cannot be built.
     */
    @Nullable
    public static JSONObject getLogEntry(@Nullable JSONObject data, @Nullable String service, @Nullable String requestName) {
        JSONObject entry = new JSONObject();
        try {
            if (data != null) {
                Iterator<String> keys = data.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    entry.put(key, data.opt(key));
                }
            }
            // Put after the data keys, so these three always describe the event itself.
            entry.put("service", service);
            entry.put("method", requestName);
            entry.put("timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            Timber.e(e, "Log entry not built");
            return null;
        }
        return entry;
    }

    public synchronized void addLog(@NonNull JSONObject entry) {
        logs.put(entry);
        store();
    }

    public synchronized boolean isUploadNeeded() {
        return logs.length() >= UPLOAD_THRESHOLD;
    }

    /**
     * A copy, so an upload body is not changed by entries added while it is sent.
     */
    @NonNull
    public synchronized JSONArray getLogs() {
        return restore(logs.toString());
    }

    public synchronized void clear() {
        logs = new JSONArray();
        store();
    }

    private void store() {
        prefs.edit().putString(LOGS_KEY, logs.toString()).apply();
    }

    @NonNull
    private static JSONArray restore(@Nullable String json) {
        if (json != null) {
            try {
                return new JSONArray(json);
            } catch (JSONException e) {
                Timber.e(e, "Stored logs dropped");
            }
        }
        return new JSONArray();
    }
}
