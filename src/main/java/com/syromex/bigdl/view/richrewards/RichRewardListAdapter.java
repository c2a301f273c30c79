/*
 * Binds each Product of the list to a row inflated from the layout given to the constructor,
 * reusing recycled rows through a ViewHolder kept in the row's tag. getView fills the holder from
 * the product at that position and attaches a new claim listener, which passes that product to the
 * OnClickListener given at construction.
 */
package com.syromex.bigdl.view.richrewards;

import android.content.Context;
import android.graphics.Paint;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.Product;
import com.syromex.bigdl.core.utils.TextUtils;

import java.util.List;
import java.util.Locale;

/**
 * Products of one rich reward, one row each (layout item_wheel_rich_reward, as the item rows of
 * RichRewardDetailsAdapter). A tap on the row goes to the list's item click; the row's claim
 * button goes to the OnClickListener.
 */
public class RichRewardListAdapter extends ArrayAdapter<Product> {

    /**
     * Callback for a row's claim button; it receives the product shown in the row whose button was
     * tapped.
     */
    public interface OnClickListener {
        void onButtonClick(Product item);
    }

    @LayoutRes
    private final int layout;
    /**
     * May be null, in which case claim taps do nothing.
     */
    private final OnClickListener listener;

    public RichRewardListAdapter(@NonNull Context context, @LayoutRes int layout, @NonNull List<Product> products, OnClickListener listener) {
        super(context, layout, products);
        this.layout = layout;
        this.listener = listener;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no row can be reused. The row is inflated with attachToRoot
        // false because the ListView adds it itself. Its holder is stored in the tag so that
        // reused rows skip the findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Product product = getItem(position);
        holder.bind(getContext(), product);
        // Set on every bind because a recycled row's button still holds the listener for the
        // product it showed before. The final local product captured here is the one at this
        // position.
        holder.buttonClaim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onButtonClick(product);
                }
            }
        });
        return convertView;
    }

    private static class ViewHolder {
        final TextView textCurrentPrice;
        final TextView textOldPrice;
        final TextView textTitle;
        final TextView textDescr;
        final ImageView imageView;
        final Button buttonClaim;

        ViewHolder(View v) {
            textCurrentPrice = (TextView) v.findViewById(R.id.textCurrentPrice);
            textOldPrice = (TextView) v.findViewById(R.id.textOldPrice);
            textTitle = (TextView) v.findViewById(R.id.textTitle);
            textDescr = (TextView) v.findViewById(R.id.textDescr);
            imageView = (ImageView) v.findViewById(R.id.imageView);
            buttonClaim = (Button) v.findViewById(R.id.buttonClaim);
            // A focusable button inside a ListView row swallows the row's item clicks.
            buttonClaim.setFocusable(false);
        }

        void bind(Context context, Product product) {
            // Same texts as the item rows of the details screen: Locale.UK keeps "£12.50" whatever
            // the device locale.
            textCurrentPrice.setText(String.format(Locale.UK, "£%.2f", product.price));
            textOldPrice.setText(String.format(Locale.UK, "£%.2f", product.rrp));
            // OR adds strike-through and keeps the row's other paint flags. On reuse the flag is
            // already set, which changes nothing because every row strikes the old price.
            textOldPrice.setPaintFlags(textOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            TextUtils.formatSaving(textTitle, product.percentSaving);
            textDescr.setText(Html.fromHtml(product.name));
            // Loading into a recycled ImageView replaces any pending load for the product that row
            // showed before.
            Glide.with(context).load(product.imageUrl).into(imageView);
        }
    }
}
