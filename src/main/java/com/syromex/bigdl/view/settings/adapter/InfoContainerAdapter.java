/*
 * Binds InfoItem values into rows of the item_info layout, each showing one or two lines of text.
 * getView inflates a row only when the list offers no recycled view, caches its two TextViews in a
 * ViewHolder stored as the row's tag, and reuses that holder on later calls. A null first text is
 * shown as empty, while a null second text hides its view entirely.
 */
package com.syromex.bigdl.view.settings.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.view.settings.model.InfoItem;

import java.util.List;

public class InfoContainerAdapter extends ArrayAdapter<InfoItem> {

    /**
     * The resource id goes only to the ArrayAdapter superclass; getView below always inflates
     * item_info itself.
     */
    public InfoContainerAdapter(Context context, int resource, List<InfoItem> objects) {
        super(context, resource, objects);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        InfoItem infoItem = getItem(position);
        ViewHolder viewHolder;
        // A null convertView means no row can be reused; attachToRoot is false because the list
        // adds the row to the parent itself.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_info, parent, false);
            viewHolder.firstText = (TextView) convertView.findViewById(R.id.first_text);
            viewHolder.secondText = (TextView) convertView.findViewById(R.id.second_text);
            convertView.setTag(viewHolder);
        } else {
            // Every row this adapter inflates gets its holder tag at creation, so the cast holds
            // for any row it recycles.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (infoItem.firstText != null) {
            viewHolder.firstText.setText(infoItem.firstText);
        } else {
            // Cleared explicitly because a recycled row may still show the previous item's text.
            viewHolder.firstText.setText("");
        }

        if (infoItem.secondText != null) {
            viewHolder.secondText.setText(infoItem.secondText);
            // Visibility is restored here because a recycled row may have been hidden by an
            // earlier item without a second text.
            viewHolder.secondText.setVisibility(View.VISIBLE);
        } else {
            viewHolder.secondText.setVisibility(View.GONE);
        }
        return convertView;
    }

    private static class ViewHolder {
        TextView firstText;
        TextView secondText;
    }
}
