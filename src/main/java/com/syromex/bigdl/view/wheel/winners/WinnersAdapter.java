/*
 * RecyclerView adapter for individual prize winners. Each row shows a prize image, the winner's
 * name with an optional city, a description and how long ago the win happened. setWinnerList
 * replaces the adapter's own list and rebinds every row, and formatTime turns the win timestamp
 * into a relative label based on the current clock.
 */
package com.syromex.bigdl.view.wheel.winners;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syromex.bigdl.R;
import com.syromex.bigdl.view.wheel.winners.model.Winner;

import java.util.ArrayList;
import java.util.List;

public class WinnersAdapter extends RecyclerView.Adapter<WinnersAdapter.ViewHolder> {

    /**
     * Adapter-owned list; setWinnerList copies the entries into it instead of keeping the caller's
     * list.
     */
    private List<Winner> winnerList = new ArrayList<>();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_winner, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bindData(winnerList.get(position));
    }

    @Override
    public int getItemCount() {
        return winnerList.size();
    }

    void setWinnerList(List<Winner> list) {
        winnerList.clear();
        winnerList.addAll(list);
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Durations in milliseconds; DAY_MILLIS is 86,400,000, which still fits in an int.
         */
        private static final int SECOND_MILLIS = 1000;
        private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
        private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
        private static final int DAY_MILLIS = 24 * HOUR_MILLIS;

        private final ImageView awardIv;
        private final TextView nameTv;
        private final TextView descriptionTv;
        private final TextView timeTv;

        public ViewHolder(View itemView) {
            super(itemView);

            awardIv = (ImageView) itemView.findViewById(R.id.award_iv);
            nameTv = (TextView) itemView.findViewById(R.id.name_tv);
            descriptionTv = (TextView) itemView.findViewById(R.id.description_tv);
            timeTv = (TextView) itemView.findViewById(R.id.time_tv);
        }

        void bindData(Winner winner) {
            // Load icon
            Glide.with(awardIv.getContext()).load(winner.getPrizeImageUrl()).into(awardIv);

            // Name and city
            String nameAndCity = winner.getName();
            if (winner.getCity() != null) {
                nameAndCity += " " + awardIv.getResources().getString(R.string.winners_from) + " " + winner.getCity();
            }
            SpannableString str = new SpannableString(nameAndCity);
            // Only the name is bold: the span ends at the name's length, and the city text after
            // it stays regular.
            str.setSpan(new StyleSpan(Typeface.BOLD), 0, winner.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            nameTv.setText(str);

            // Win description
            descriptionTv.setText(winner.getDescription());

            // Time from now
            timeTv.setText(formatTime(winner.getWinAt(), awardIv.getResources()));
        }

        /**
         * Returns an empty string, never null, when the time lies in the future or is not
         * positive.
         */
        @NonNull
        private String formatTime(long time, Resources resources) {
            // Values below 10^12 are taken as epoch seconds and scaled, so 1,500,000,000 becomes
            // 1,500,000,000,000 ms; values already in milliseconds are left unchanged.
            if (time < 1000000000000L) {
                // if timestamp given in seconds, convert to millis
                time *= 1000;
            }

            long now = System.currentTimeMillis();
            if (time > now || time <= 0) {
                return "";
            }

            final long diff = now - time;
            // Buckets by age: under 1 minute gives just now, under 2 minutes gives a minute ago,
            // and under an hour gives whole minutes, so 5.5 minutes shows 5 followed by
            // winners_m_ago.
            if (diff < MINUTE_MILLIS) {
                return resources.getString(R.string.winners_just_now);
            } else if (diff < 2 * MINUTE_MILLIS) {
                return resources.getString(R.string.winners_a_minute_ago);
            } else if (diff < 60 * MINUTE_MILLIS) {
                return diff / MINUTE_MILLIS + resources.getString(R.string.winners_m_ago);
            } else if (diff < 24 * HOUR_MILLIS) {
                // diff is under 24 hours here, so casting it to int before dividing cannot
                // overflow. 90 minutes gives 1 hour and 30 minutes, while exactly 2 hours drops
                // the minutes and uses winners_h_ago.
                int hours = (int) diff / HOUR_MILLIS;
                int minutes = (int) (diff - hours * HOUR_MILLIS) / MINUTE_MILLIS;
                return minutes > 0 ? hours + resources.getString(R.string.winners_h) + " " + minutes + resources.getString(R.string.winners_m_ago) : hours + resources.getString(R.string.winners_h_ago);
            } else if (diff < 48 * HOUR_MILLIS) {
                // Ages from 24 hours up to, but not including, 48 hours show as yesterday.
                return resources.getString(R.string.winners_yesterday);
            } else {
                // Whole days by integer division: 72 hours gives 3 and 71 hours gives 2.
                return (diff / DAY_MILLIS) + " " + resources.getString(R.string.winners_days_ago);
            }
        }
    }
}
