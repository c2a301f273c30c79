package com.syromex.bigdl.view.wheel.winners.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson parses this from winners/competition. date is the month of the draw as "MM-yyyy"; a
 * missing results list reads back as empty.
 */
@SuppressWarnings("unused")
public class CompetitionWinners {
    private String date;
    private List<CompetitionResult> results;

    public CompetitionWinners(String date, List<CompetitionResult> results) {
        this.date = date;
        this.results = results;
    }

    public String getDate() {
        return date;
    }

    @NonNull
    public List<CompetitionResult> getResults() {
        if (results == null) {
            results = new ArrayList<>();
        }
        return results;
    }

    @Override
    public String toString() {
        return "CompetitionWinners{date=" + date + ", results=" + getResults().size() + "}";
    }

    /**
     * One winner. Name and description read back as an empty string when null; city may be null.
     */
    public static class CompetitionResult {
        private String name;
        private String city;
        private String description;

        @NonNull
        public String getName() {
            return name != null ? name : "";
        }

        @Nullable
        public String getCity() {
            return city;
        }

        @NonNull
        public String getDescription() {
            return description != null ? description : "";
        }
    }
}
