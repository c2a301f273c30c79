/*
 * RecyclerView adapter that lists the entries of one CompetitionWinners result, one row per entry.
 * The activity hands over the whole result through setCompetitionWinners, which triggers a full
 * rebind. Each row gets a trophy background tinted from a four-color cycle and a name line with
 * the name in bold.
 */
package com.syromex.bigdl.view.wheel.winners;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.view.wheel.winners.model.CompetitionWinners;

public class CompetitionWinnersAdapter extends RecyclerView.Adapter<CompetitionWinnersAdapter.ViewHolder> {

    /**
     * Null until the first set call; getItemCount treats null as zero rows, so onBindViewHolder
     * runs only once data exists.
     */
    private CompetitionWinners competitionWinners;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_competition_winners, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bindData(competitionWinners.getResults().get(position), position);
    }

    @Override
    public int getItemCount() {
        return competitionWinners == null ? 0 : competitionWinners.getResults().size();
    }

    public void setCompetitionWinners(CompetitionWinners competitionWinners) {
        this.competitionWinners = competitionWinners;
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView trophyIv;
        private final TextView nameTv;
        private final TextView descriptionTv;
        private int[] colors;

        public ViewHolder(View itemView) {
            super(itemView);

            trophyIv = (ImageView) itemView.findViewById(R.id.trophy_iv);
            nameTv = (TextView) itemView.findViewById(R.id.name_tv);
            descriptionTv = (TextView) itemView.findViewById(R.id.description_tv);
            // The four colors are resolved once per holder, and bindData picks one by row
            // position.
            colors = new int[]{
                    ContextCompat.getColor(trophyIv.getContext(), R.color.winners_background_1),
                    ContextCompat.getColor(trophyIv.getContext(), R.color.winners_background_2),
                    ContextCompat.getColor(trophyIv.getContext(), R.color.winners_background_3),
                    ContextCompat.getColor(trophyIv.getContext(), R.color.winners_background_4)
            };
        }

        void bindData(CompetitionWinners.CompetitionResult competitionResult, int position) {
            // Background color
            GradientDrawable bg = (GradientDrawable) trophyIv.getBackground().mutate();
            // mutate gives this view its own drawable state, so tinting one row's trophy does not
            // recolor others that share the background; the cast requires the background to be a
            // GradientDrawable. Colors cycle by position: rows 0 to 3 use colors 1 to 4, row 4
            // wraps back to color 1, and row 5 gets color 2.
            bg.setColor(colors[position % colors.length]);

            // Name and city
            String nameAndCity = competitionResult.getName();
            // Without a city only the name is shown; otherwise the winners_from text and the city
            // follow the name.
            if (competitionResult.getCity() != null) {
                nameAndCity += " " + trophyIv.getResources().getString(R.string.winners_from) + " " + competitionResult.getCity();
            }
            SpannableString str = new SpannableString(nameAndCity);
            // The bold span covers only the name's length, so for a 3-character name characters 0
            // to 3 are bold and the city part stays regular.
            str.setSpan(new StyleSpan(Typeface.BOLD), 0, competitionResult.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            nameTv.setText(str);

            // Competition description
            descriptionTv.setText(competitionResult.getDescription());
        }
    }
}
