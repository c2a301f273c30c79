/*
 * Builds the vertical list for one rich reward. Position 0 is a header for the first product in
 * the list, with its saving, description, expiry and an image pager with dots. Whenever the save
 * state is not HIDDEN, a save-deal button row sits at position 1, and every other row is a product
 * card. getItemViewType, getItemCount and getProductIndex all read the same saveState field, so
 * changing it through setSaveState shifts which product each row shows. Clicks go to an
 * OnClickListener, which receives the Product found from the holder's current adapter position.
 */
package com.syromex.bigdl.view.richrewards;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.Product;
import com.syromex.bigdl.core.model.RichReward;
import com.syromex.bigdl.core.utils.TextUtils;
import com.syromex.bigdl.core.utils.TextViewLinkHandler;
import com.syromex.bigdl.view.indicator.DotIndicator;
import com.syromex.bigdl.view.web.WebBrowserActivity_;
import com.syromex.bigdl.view.wheel.ImagePagerAdapter;
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RichRewardDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The save row, when shown, always comes right after the header at position 0.
     */
    private final int SAVE_DEAL_POSITION = 1;
    private final int VIEWTYPE_SAVE_DEAL = 2;
    private final int VIEWTYPE_HEADER = 1;
    /**
     * VIEWTYPE_ITEM is also the default branch in onCreateViewHolder, so any unknown type inflates
     * a product card.
     */
    private final int VIEWTYPE_ITEM = 0;

    Context ctx;
    /**
     * Holds the list passed to the constructor, not a copy, so reordering by the caller followed
     * by a notify call changes which product each row shows.
     */
    List<Product> objects;
    OnClickListener listener;
    RichReward richReward;
    /**
     * HIDDEN means no save row exists; any other value adds one row and shifts later product rows
     * down by one.
     */
    private RichRewardDetailsFragment.SaveState saveState;

    public RichRewardDetailsAdapter(Context c, List<Product> items, RichReward richReward, RichRewardDetailsFragment.SaveState saveState, OnClickListener l) {
        super();
        this.objects = items;
        this.listener = l;
        this.ctx = c;
        this.richReward = richReward;
        this.saveState = saveState;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        switch (viewType) {
            case VIEWTYPE_HEADER:
                View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rich_reward_details, parent, false);
                holder = new HeaderViewHolder(headerView);
                break;

            case VIEWTYPE_SAVE_DEAL:
                View saveDealView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rich_reward_save_deal, parent, false);
                holder = new SaveDealViewHolder(saveDealView);
                break;

            default:
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wheel_rich_reward, parent, false);
                holder = new ItemViewHolder(itemView);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The header only ever binds at position 0, so it always shows objects.get(0), the product
        // the fragment moved to the front.
        if (holder instanceof HeaderViewHolder) {
            // For example, 3 products gives true and shows the related-products label; a single
            // product hides it.
            boolean hasRelatedProducts = objects.size() > 1;
            final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.bind(ctx, objects.get(position), richReward, hasRelatedProducts);
        } else if (holder instanceof SaveDealViewHolder) {
            final SaveDealViewHolder saveDealViewHolder = (SaveDealViewHolder) holder;
            // The click handler reads the saveState field when the click happens, not the value
            // captured at bind time, so the listener sees the latest state.
            saveDealViewHolder.bind(saveState);
            saveDealViewHolder.saveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSaveDealClicked(saveState);
                    }
                }
            });
        } else {
            final ItemViewHolder mHolder = (ItemViewHolder) holder;
            // Product rows map through getProductIndex because the save row takes up a position
            // without having a product.
            mHolder.bind(ctx, objects.get(getProductIndex(position)));

            mHolder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The position is looked up again at click time because rows can move
                        // after binding, for example when the save row is inserted; NO_POSITION
                        // means the row is being removed or laid out, and the click is dropped.
                        int pos = mHolder.getAdapterPosition();

                        if (pos != RecyclerView.NO_POSITION) {
                            listener.onItemClick(objects.get(getProductIndex(pos)));
                        }
                    }
                }
            });

            mHolder.buttonClaim.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        int pos = mHolder.getAdapterPosition();

                        if (pos != RecyclerView.NO_POSITION) {
                            listener.onClaimClick(objects.get(getProductIndex(pos)));
                        }
                    }
                }
            });
        }
    }

    // Rows below the save-deal row are shifted by one against the product list
    private int getProductIndex(int position) {
        // With the save row shown and 3 products, the positions are 0 header→0, 1 save row, 2→1
        // and 3→2. Without it, position and index are equal.
        return hasSaveDealButton() && position > SAVE_DEAL_POSITION ? position - 1 : position;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;

        // Position 0 is the header whatever the save state; an empty or null product list gives a
        // count of 0, so it is never asked for.
        if (position == 0) {
            viewType = VIEWTYPE_HEADER;
        } else if (hasSaveDealButton() && position == SAVE_DEAL_POSITION) {
            viewType = VIEWTYPE_SAVE_DEAL;
        } else {
            viewType = VIEWTYPE_ITEM;
        }

        return viewType;
    }

    @Override
    public int getItemCount() {
        // For example, 3 products and a visible save row give 4 rows; a null list gives 0.
        int itemsCount = 0;

        if (objects != null) {
            if (hasSaveDealButton()) {
                itemsCount = objects.size() + 1;
            } else {
                itemsCount = objects.size();
            }
        }

        return itemsCount;
    }

    void setSaveState(RichRewardDetailsFragment.SaveState saveState) {
        RichRewardDetailsFragment.SaveState previousState = this.saveState;
        this.saveState = saveState;

        // Leaving HIDDEN inserts a row and shifts every later product row, so the whole list is
        // rebound. From any other state only the save row's text and enabled flag change, so only
        // that row is rebound.
        if (previousState == RichRewardDetailsFragment.SaveState.HIDDEN) {
            notifyDataSetChanged();
        } else {
            notifyItemChanged(SAVE_DEAL_POSITION);
        }
    }

    boolean hasSaveDealButton() {
        return saveState != RichRewardDetailsFragment.SaveState.HIDDEN;
    }

    /**
     * Looks up the card's child views once per holder so rebinding on scroll does not search the
     * view tree again.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView textCurrentPrice;
        TextView textOldPrice;
        TextView textTitle;
        TextView textDescr;
        ImageView imageView;
        Button buttonClaim;

        public ItemViewHolder(View v) {
            super(v);
            textCurrentPrice = ((TextView) v.findViewById(R.id.textCurrentPrice));
            textOldPrice = ((TextView) v.findViewById(R.id.textOldPrice));
            textTitle = ((TextView) v.findViewById(R.id.textTitle));
            textDescr = ((TextView) v.findViewById(R.id.textDescr));
            imageView = ((ImageView) v.findViewById(R.id.imageView));
            buttonClaim = ((Button) v.findViewById(R.id.buttonClaim));
        }

        public void bind(Context ctx, Product product) {
            // Prices are always shown in pounds with two decimals in UK format, for example a
            // price of 12.5 shows as "£12.50".
            textCurrentPrice.setText(String.format(Locale.UK, "£%.2f", product.price));
            textOldPrice.setText(String.format(Locale.UK, "£%.2f", product.rrp));
            // The flag is ORed into the existing paint flags so other text flags are kept; the old
            // price is shown struck through.
            textOldPrice.setPaintFlags(textOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            TextUtils.formatSaving(textTitle, product.percentSaving);
            // The product name is parsed as HTML so entities and markup render as text styling.
            textDescr.setText(Html.fromHtml(product.name));
            Glide.with(ctx).load(product.imageUrl).into(imageView);
        }
    }

    /**
     * Holds the header row's views. bind rebuilds its image pager and dot indicator from the
     * product's images.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView textDiscount;
        TextView textProductName;
        TextView textProductExpiration;
        TextView textProductDescription;
        TextView textRelatedProducts;
        TextView textProductEpoints;
        TextView textFreeDelivery;

        RecyclerViewPager listImages;
        DotIndicator pageIndicator;

        public HeaderViewHolder(View v) {
            super(v);
            textDiscount = ((TextView) v.findViewById(R.id.textDiscount));
            textProductName = ((TextView) v.findViewById(R.id.textProductName));
            textProductExpiration = ((TextView) v.findViewById(R.id.textProductExpiration));
            textProductDescription = ((TextView) v.findViewById(R.id.textProductDescription));
            textRelatedProducts = ((TextView) v.findViewById(R.id.textRelatedProducts));
            textProductEpoints = ((TextView) v.findViewById(R.id.textProductEpoints));
            textFreeDelivery = ((TextView) v.findViewById(R.id.textFreeDelivery));
            listImages = (RecyclerViewPager) v.findViewById(R.id.listImages);
            pageIndicator = (DotIndicator) v.findViewById(R.id.dots);

            // Color for dots in ViewPager
            pageIndicator.setSelectedDotColor(Color.BLACK);
            pageIndicator.setUnselectedDotColor(Color.LTGRAY);
        }

        public void bind(Context ctx, Product product, RichReward richReward, boolean hasRelatedProducts) {
            TextUtils.formatSaving(textDiscount, product.percentSaving);
            textProductName.setText(product.name);
            TextUtils.formatExpiration(textProductExpiration, richReward.expiryDate);
            // The description is parsed as HTML. The movement method below makes its links
            // clickable and sends them to the in-app browser activity instead of the default
            // handler.
            textProductDescription.setText(TextUtils.fromHtml(product.description));
            textProductDescription.setMovementMethod(new TextViewLinkHandler() {

                @Override
                public void onLinkClick(String url) {
                    WebBrowserActivity_.intent(ctx).url(url).start();
                }
            });

            textRelatedProducts.setVisibility(hasRelatedProducts ? View.VISIBLE : View.GONE);
            TextUtils.formatEpointsBonus(textProductEpoints, richReward.epoints);
            // The free-delivery label is hidden for epoints-type rewards and shown otherwise.
            textFreeDelivery.setVisibility(richReward.isRichRewardsEpoints() ? View.GONE : View.VISIBLE);

            // The main image always comes first, then any extra images; for example, one main
            // image and 2 extras give 3 pages and 3 dots.
            List<String> images = new ArrayList<>();
            images.add(product.imageUrl);

            if (product.images != null && product.images.size() > 0) {
                images.addAll(product.images);
            }

            ImagePagerAdapter adapter = new ImagePagerAdapter(ctx, images);
            // A new layout manager and adapter are set on each bind, so a recycled header never
            // shows the previous product's images.
            listImages.setLayoutManager(new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false));
            listImages.setAdapter(adapter);

            // Required to display the dots
            pageIndicator.setNumberOfItems(images.size());
            // Unselected dots take the selected dot's diameter, so all dots are the same size and
            // only their colour marks the current page.
            pageIndicator.setUnselectedDotDiameterPx(pageIndicator.getSelectedDotDiameter());

            // Keeps the dot selector in sync with the scrolled page
            listImages.addOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {

                @Override
                public void OnPageChanged(int oldPosition, int newPosition) {
                    pageIndicator.setSelectedItem(newPosition, true);
                }
            });
        }
    }

    /**
     * Holds the save-deal row; its label and enabled state are set by bind.
     */
    private static class SaveDealViewHolder extends RecyclerView.ViewHolder {
        Button saveButton;

        SaveDealViewHolder(View itemView) {
            super(itemView);
            saveButton = (Button) itemView.findViewById(R.id.save_button);
        }

        /**
         * HIDDEN has no case because this holder is only created when the state is not HIDDEN.
         * PENDING dims and disables the button so it cannot be pressed again before the save or
         * remove result arrives.
         */
        void bind(RichRewardDetailsFragment.SaveState saveState) {
            switch (saveState) {

                case PENDING:
                    saveButton.setAlpha(0.6f);
                    saveButton.setText(R.string.saving_pending_button);
                    saveButton.setEnabled(false);
                    break;

                case SAVED:
                    saveButton.setAlpha(1f);
                    saveButton.setText(R.string.remove_from_saved);
                    saveButton.setEnabled(true);
                    break;

                case UNSAVED:
                    saveButton.setAlpha(1f);
                    saveButton.setText(R.string.save_the_deal);
                    saveButton.setEnabled(true);
                    break;
            }
        }
    }

    /**
     * Implemented by the fragment; each product callback receives the Product from the data list,
     * not a row position.
     */
    interface OnClickListener {
        void onItemClick(Product item);
        void onClaimClick(Product item);
        void onSaveDealClicked(RichRewardDetailsFragment.SaveState saveState);
    }
}
