/*
 * Shows an array of TodaysBranch entries as a list of checkboxes, one per branch, each labelled
 * with the branch name. A row is checked when its branch id is a key in a map the caller supplies.
 * Toggling a box reports the branch and its new state to the single registered FilterListener. The
 * adapter never writes to that map, so the caller must keep it in step with those callbacks.
 */
package com.syromex.bigdl.view.deal.detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.TodaysBranch;

import java.util.HashMap;

public class WholesalerAdapter extends ArrayAdapter<TodaysBranch> {

    private final Context context;
    private final TodaysBranch[] items;
    /**
     * Checked rows are those whose id is a key here; the field refers to the caller's map, so the
     * caller's changes show on the next redraw.
     */
    private final HashMap<String, TodaysBranch> filtered;
    private FilterListener listener;

    public WholesalerAdapter(Context context, TodaysBranch[] objects, HashMap<String,
            TodaysBranch> filteredItems) {

        super(context, R.layout.wholesaler_dialog_item, objects);
        this.context = context;
        this.items = objects;
        filtered = filteredItems;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        SimpleChainViewHolder chainViewHolder;

        // A row is inflated only when no recycled view is offered, and its holder is kept in the
        // view tag so reused rows skip the findViewById lookup.
        if(convertView == null) {
            LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
            convertView = mInflater.inflate(R.layout.wholesaler_dialog_item, parent, false);
            chainViewHolder = new SimpleChainViewHolder(convertView);
            convertView.setTag(chainViewHolder);
        } else {
            chainViewHolder = (SimpleChainViewHolder) convertView.getTag();
        }

        final TodaysBranch branch = getItem(position);
        chainViewHolder.checkbox.setText(branch.name);
        // The listener is replaced on every bind so a recycled checkbox reports the branch it now
        // shows, not the one it showed before.
        chainViewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listener != null) {
                    listener.filterItem(branch, isChecked);
                }
            }
        });

        // This runs after the new listener is attached, so if a recycled box's state differs from
        // the map, filterItem fires for this branch with the value the map already implies.
        chainViewHolder.checkbox.setChecked(filtered.containsKey(branch.id));

        return convertView;
    }

    public void setOnFilterListener(FilterListener listener) {
        this.listener = listener;
    }

    public interface FilterListener {
        void filterItem(TodaysBranch branch, boolean isChecked);
    }

    public static final class SimpleChainViewHolder {
        public CheckBox checkbox;

        public SimpleChainViewHolder(View v) {
            checkbox = (CheckBox) v.findViewById(R.id.checkbox);
        }
    }

}
