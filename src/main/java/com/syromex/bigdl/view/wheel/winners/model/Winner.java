/*
 * Holds one winner entry; name and description getters turn null into an empty string, while city
 * and prize image URL are returned as stored and may be null.
 */
package com.syromex.bigdl.view.wheel.winners.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

@SuppressWarnings("unused")
public class Winner {
    private String description;
    private String city;
    private String name;
    private String prizeImageUrl;
    /**
     * Raw timestamp value passed to the constructor and returned unchanged; no unit conversion
     * happens here.
     */
    private long winAt;

    public Winner(String description, String city, String name, String prizeImageUrl, long winAt) {
        this.description = description;
        this.city = city;
        this.name = name;
        this.prizeImageUrl = prizeImageUrl;
        this.winAt = winAt;
    }

    @NonNull
    public String getDescription() {
        return description != null ? description : "";
    }

    @Nullable
    public String getCity() {
        return city;
    }

    @NonNull
    public String getName() {
        return name != null ? name : "";
    }

    @Nullable
    public String getPrizeImageUrl() {
        return prizeImageUrl;
    }

    public long getWinAt() {
        return winAt;
    }
}
