/*
 * Backs a list of wheel prizes split into two sections. Prizes that are ready to claim, active, or
 * pass isClaimedRichReward come first under an "Action required" header row, and every other prize
 * follows. The constructor sorts the items into the unclaimed and claimed lists and inserts null
 * entries as header markers. getCount, getItem and getItemViewType then treat both lists as one
 * sequence, unclaimed first, and getView draws a header row for each null entry and a styled prize
 * row otherwise.
 */
package com.syromex.bigdl.view.messages;

import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.view.wheel.WheelPrize;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class MessageAdapter extends BaseAdapter {

    private static final int TYPE_CLAIMED = 1;
    private static final int TYPE_UNCLAIMED = 0;

    /**
     * These lists are public and are read directly by getCount, getItem and getItemViewType, and
     * every null entry in them is drawn as a header row.
     */
    public List<WheelPrize> claimed = new ArrayList<>();
    public List<WheelPrize> unclaimed = new ArrayList<>();

    private ColorMatrixColorFilter greyoutFilter;

    public MessageAdapter(List<WheelPrize> items) {
        // A saturation of 0 turns the colour matrix into a greyscale filter, which is reused for
        // every claimed prize image.
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0f);
        greyoutFilter = new ColorMatrixColorFilter(cm);

        // A null list leaves both sections empty, so getCount returns 0.
        if (items != null) {
            fillSorted(items);
        }
    }

    private void fillSorted(List<WheelPrize> items) {
        claimed.clear();
        unclaimed.clear();
        for (WheelPrize prize : items) {
            if ("ready_to_claim".equals(prize.status) || "active".equals(prize.status) || prize.isClaimedRichReward()) {
                unclaimed.add(prize);
            } else {
                claimed.add(prize);
            }
        }

        // Headers are added after sorting. For example, 2 unclaimed and 3 claimed prizes give
        // unclaimed [null, u1, u2] and claimed [null, c1, c2, c3], for 7 rows. With no unclaimed
        // prizes neither header is added, and with no claimed prizes only the top header is added.
        if (unclaimed.size() > 0) {
            unclaimed.add(0, null); // Add an empty element for the header
        }
        if (claimed.size() > 0 && unclaimed.size() > 0) {
            claimed.add(0, null); // Add an empty element for the header
        }
    }

    @Override
    public int getCount() {
        return claimed.size() + unclaimed.size();
    }

    @Override
    public WheelPrize getItem(int position) {
        // Positions past the unclaimed list are shifted into the claimed list. In the example
        // above, position 3 maps to claimed index 0, the second header. Positions beyond both
        // lists return null.
        return (position < unclaimed.size()) ? unclaimed.get(position)
                : (position - unclaimed.size() < claimed.size()) ? claimed.get(position - unclaimed.size()) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder viewHolder;
        HeaderViewHolder headerViewHolder;
        final WheelPrize prize = getItem(position);

        if (prize == null) {
            // Only the top header carries text, and the header between the two sections gets an
            // empty string.
            String header = (position == 0 && unclaimed.size() > 0) ? "Action required" : "";

            // Inflate the header view
            if (convertView == null || !(convertView.getTag() instanceof HeaderViewHolder)) {
                // A view is reused only when its tag already holds a HeaderViewHolder; otherwise a
                // fresh header row is inflated.
                convertView =  LayoutInflater.from(parent.getContext()).inflate(R.layout.message_group_item, parent, false);
                headerViewHolder = new HeaderViewHolder(convertView);
            } else {
                headerViewHolder = (HeaderViewHolder)convertView.getTag();
            }

            // Set the header property
            headerViewHolder.text.setText(header);

        } else {
            if(convertView == null || !(convertView.getTag() instanceof ItemViewHolder)) {

                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_list_item, parent, false);

                // Inflate the view here
                viewHolder = new ItemViewHolder(convertView);

            } else {
                viewHolder = (ItemViewHolder)convertView.getTag();
            }

            // Set item specific properties
            int type = getItemViewType(position);

            viewHolder.itemText.setText(prize.name);

            viewHolder.itemDateText.setText(Tools.formateDateTimestamp(prize.createdDate));
            // Non-rich prizes use the prize type image, and rich rewards use their own image. When
            // the chosen URL is null or invalid, no URL is set and the image view keeps what it
            // had.
            if (prize.richReward == null && prize.prizeTypeImageUrl != null && URLUtil.isValidUrl(prize.prizeTypeImageUrl)) {
                viewHolder.image.setImageUrl(prize.prizeTypeImageUrl, BDVolley.getImageLoader());
            } else if (prize.richReward != null && prize.richReward.imageUrl != null && URLUtil.isValidUrl(prize.richReward.imageUrl)) {
                viewHolder.image.setImageUrl(prize.richReward.imageUrl, BDVolley.getImageLoader());
            }

            // Unclaimed rows get the highlight background, the primary action colour and a
            // full-colour image. Claimed rows get a white background, grey action text and the
            // greyscale filter, and both branches set all three properties.
            if (type == TYPE_UNCLAIMED) {
                convertView.setBackgroundColor(parent.getContext().getResources().getColor(R.color.list_highlight));
                viewHolder.itemActionText.setTextColor(viewHolder.itemActionText.getContext().getResources().getColor(R.color.style_color_primary));
                viewHolder.image.clearColorFilter();
            } else {
                convertView.setBackgroundColor(Color.WHITE);
                viewHolder.itemActionText.setTextColor(parent.getContext().getResources().getColor(R.color.text_grey));
                viewHolder.image.setColorFilter(greyoutFilter);
            }

            handleMessageStatus(viewHolder, prize);
        }
        return convertView;
    }

    private void handleMessageStatus(ItemViewHolder viewHolder, WheelPrize prize) {
        // The label comes from the status plus, for dated states, the expiry day and the short
        // month name, where %02d turns day 5 into "05". A status not listed below leaves the label
        // text unchanged.
        DateTime expiryDate = new DateTime(prize.expiryDate);
        switch (prize.status) {
            case "ready_to_claim":
                viewHolder.itemActionText.setText(String.format("Claim by\n%02d %s", expiryDate.getDayOfMonth(),
                        expiryDate.monthOfYear().getAsShortText()));
                break;
            case "active":
                // Active rich rewards are worded as a claim deadline, and other active prizes as
                // an expiry date.
                if (prize.getPrizeType().equals(WheelPrize.PrizeType.RICH_REWARD)) {
                    viewHolder.itemActionText.setText(String.format("Claim by\n%02d %s", expiryDate.getDayOfMonth(),
                            expiryDate.monthOfYear().getAsShortText()));
                } else {
                    viewHolder.itemActionText.setText(String.format("Expires on\n%02d %s", expiryDate.getDayOfMonth(),
                            expiryDate.monthOfYear().getAsShortText()));
                }
                break;
            case "waiting_for_draw":
                viewHolder.itemActionText.setText(String.format("Draw\n%02d %s", expiryDate.getDayOfMonth(),
                        expiryDate.monthOfYear().getAsShortText()));
                break;
            case "claimed":
                if (prize.getPrizeType().equals(WheelPrize.PrizeType.RICH_REWARD)) {
                    viewHolder.itemActionText.setText("My order");
                } else {
                    viewHolder.itemActionText.setText("Claimed");
                }
                break;
            case "expired":
                viewHolder.itemActionText.setText("Expired");
                break;
            case "lost":
                viewHolder.itemActionText.setText("Unlucky");
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A header marker takes the type of the section it sits in, so the top header counts as
        // unclaimed.
        return position < unclaimed.size() ? TYPE_UNCLAIMED :TYPE_CLAIMED;
    }

    public static class HeaderViewHolder {

        public TextView text;

        public HeaderViewHolder(View view) {
            // The root view of the header layout is itself the TextView.
            text = (TextView)view;
        }

    }

    public static class ItemViewHolder {

        private final TextView itemText;
        private final TextView itemActionText;
        private final TextView itemDateText;
        private final NetworkImageView image;

        public ItemViewHolder(View view) {
            this.image = (NetworkImageView) view.findViewById(R.id.item_image);
            this.itemText = (TextView) view.findViewById(R.id.item_text);
            this.itemActionText = (TextView) view.findViewById(R.id.item_action);
            this.itemDateText = (TextView) view.findViewById(R.id.item_date);

            // This image is shown while no image has been loaded from a URL.
            image.setDefaultImageResId(R.drawable.icon);
        }
    }
}
