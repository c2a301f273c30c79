/*
 * Adapts a list of Chain objects for a list or grid view, showing each chain's name and its logo.
 * The logo is loaded asynchronously by Glide, with the app icon used both as placeholder and on
 * error. The list comes from setChains and is kept by reference, so whoever changes it must call
 * notifyDataSetChanged. Until a list is set, the adapter reports zero items.
 */
package com.syromex.bigdl.view.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.Chain;

import java.util.List;

class HomeChainAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Chain> chains;

    public HomeChainAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void setChains(List<Chain> chains) {
        this.chains = chains;
    }

    @Override
    public int getCount() {
        return chains != null ? chains.size() : 0;
    }

    @Override
    public Chain getItem(int position) {
        // Returns null when no list has been set yet, so callers must check for null before use.
        return chains != null ? chains.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HomeChainViewHolder vh;

        // A fresh row is inflated only when there is no view to recycle; a recycled row already
        // carries its holder as a tag, set in the holder's constructor.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_homechain, parent, false);
            vh = new HomeChainViewHolder(convertView);
        } else {
            vh = (HomeChainViewHolder) convertView.getTag();
        }

        Chain chain = getItem(position);
        vh.text.setText(chain.name);
        setImage(vh, chain, position);

        return convertView;
    }

    private class HomeChainViewHolder {
        final TextView text;
        final ImageView image;
        final View container;

        public HomeChainViewHolder(View v) {
            text = (TextView) v.findViewById(R.id.chain_title);
            image = (ImageView) v.findViewById(R.id.chain_image);
            container = v;
            // Storing the holder on the row is what lets getView look up the child views of a
            // reused row without calling findViewById again.
            v.setTag(this);
        }
    }

    private void setImage(HomeChainViewHolder vh, Chain chain, int position) {
        Glide.with(vh.image.getContext())
                .load(chain.logo)
                .asBitmap()
                .placeholder(R.mipmap.icon)
                .error(R.mipmap.icon)
                .into(vh.image);
    }

    public void clear() {
        // Empties the list object passed to setChains, so the caller's list is emptied as well;
        // assumes setChains has been called first.
        chains.clear();
    }

}
