/*
 * Holds an immutable key/value pair for REST requests and turns a collection of them into a
 * JSONObject. Equality and hashing use both key and value.
 */
package com.syromex.bigdl.core.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collection;

import javax.annotation.concurrent.Immutable;

import org.json.JSONException;
import org.json.JSONObject;

@Immutable
public class RestParam {

    @NonNull
    public final String key;

    @NonNull
    public final String value;

    public RestParam(@NonNull String key, @Nullable String value) {
        this.key = key;
        // A null value is stored as an empty string, so value is never null.
        this.value = value == null ? "" : value;
    }

    @NonNull
    public static JSONObject getAsJson(@Nullable Collection<RestParam> params) {
        JSONObject jsonParams = new JSONObject();
        if (params != null) {
            try {
                for (RestParam param : params) {
                    jsonParams.put(param.key, param.value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonParams;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof RestParam) {
            RestParam other = (RestParam) o;
            return objectsEqual(other.key, key) && objectsEqual(other.value, value);
        }
        return false;
    }

    private static boolean objectsEqual(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }

    @Override
    public int hashCode() {
        // XOR of both hashes, so key "a" with value "a" hashes to 0.
        return key.hashCode() ^ value.hashCode();
    }
}
