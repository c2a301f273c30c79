/*
 * Shows orders in a RecyclerView, one item_your_order row each, and reports taps by order id. The
 * adapter starts with no data and reports zero items until setOrders supplies a result, which
 * replaces the whole data set and forces a full rebind. Each bind loads the image with Glide, sets
 * the title and a UK-formatted date, and shows the prize badge only for PRIZE acquisitions. Taps
 * go to the optional listener given at construction.
 */
package com.syromex.bigdl.view.settings.orders;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syromex.bigdl.R;
import com.syromex.bigdl.view.settings.orders.model.Orders;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class YourOrdersAdapter extends RecyclerView.Adapter<YourOrdersAdapter.ViewHolder> {

    interface OnOrderClickedListener {
        void orderClicked(String orderId);
    }

    private OnOrderClickedListener listener;
    private Orders orders;

    /**
     * The listener may be null; taps are then ignored by the check in onBindViewHolder.
     */
    YourOrdersAdapter(final @Nullable OnOrderClickedListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_your_order, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // RecyclerView binds only positions below getItemCount, which is zero while orders is
        // null, so orders is non-null here.
        final Orders.Order order = orders.getResults().get(position);
        holder.bind(order);
        // A fresh listener is set on every bind so it captures the order now at this position,
        // replacing whatever a recycled row held.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (listener != null) {
                    listener.orderClicked(order.getOrderId());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Null until the first setOrders call, so an unloaded list shows nothing instead of
        // failing.
        return orders != null ? orders.getResults().size() : 0;
    }

    public void setOrders(final Orders orders) {
        this.orders = orders;
        // No per-item change tracking: every bound row is rebound against the new result.
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView orderIv;
        private final View prizeBadgeContainer;
        private final TextView orderTitleTv;
        private final TextView orderDateTv;

        public ViewHolder(final View itemView) {
            super(itemView);
            orderIv = (ImageView)itemView.findViewById(R.id.order_image);
            prizeBadgeContainer = itemView.findViewById(R.id.prize_badge_container);
            orderTitleTv = (TextView)itemView.findViewById(R.id.order_title);
            orderDateTv = (TextView)itemView.findViewById(R.id.order_date);
        }

        void bind(final Orders.Order order) {
            Glide.with(orderIv.getContext()).load(order.getImageUrl()).into(orderIv);
            orderTitleTv.setText(order.getTitle());
            orderDateTv.setText(formatDate(order.getCreatedDate()));
            // The badge is set in both branches because holders are reused; a row that held a
            // prize order would otherwise keep its badge.
            if (order.getAcquisitionType() == Orders.Order.AcquisitionType.PRIZE) {
                prizeBadgeContainer.setVisibility(View.VISIBLE);
            } else {
                prizeBadgeContainer.setVisibility(View.GONE);
            }
        }

        /**
         * The timestamp is read as epoch milliseconds by Date(long) and printed as two-digit day,
         * abbreviated English month and four-digit year in the device's default time zone; a new
         * formatter is built per call.
         */
        private String formatDate(final long timestamp) {
            final SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.UK);
            final Date date = new Date(timestamp);
            return sdf.format(date);
        }
    }
}
