/*
 * A list adapter that draws one row per category from the app-wide category array, each with like
 * and dislike buttons, and colours a row from the like and dislike sets held on a
 * CategoriesActivity. getView inflates or reuses a row, loads the category into the nested holder,
 * picks the visible half by position parity and sets the highlight state by reading the activity's
 * sets on each call. Clicks on either half's buttons reach the abstract onClickElement, which a
 * subclass supplies. Since the sets are read through the activity each time a row is drawn,
 * replacing or changing them there shows up on the next redraw.
 */
package com.syromex.bigdl.old.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.Category;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.old.activities.CategoriesActivity;

import java.util.Map;

/**
 * Abstract so that a subclass defines in onClickElement how a like or dislike click changes state.
 */
public abstract class PreferencesAdapter extends BaseAdapter {

    /**
     * Category id to drawable resource id, looked up in getView for each row's picture.
     */
    final Map<String, Integer> images;
    /**
     * Source of the likes and dislikes sets that getView consults for every row.
     */
    CategoriesActivity categoriesActivity;

    public PreferencesAdapter(@NonNull CategoriesActivity categoriesActivity, @NonNull Map<String, Integer> images) {
        this.categoriesActivity = categoriesActivity;
        this.images = images;

    }

    @Override
    public int getCount() {
        // Count and items both come from the same global array, so every position under this count
        // indexes it in getItem.
        return BaseApp_.getInstance().categories.length;
    }

    @Override
    public Category getItem(int i) {
        return BaseApp_.getInstance().categories[i];
    }

    @Override
    public long getItemId(int i) {
        // Position serves as the item id, as the array offers no separate numeric key.
        return i;
    }

    /**
     * Fills the row for position i, resetting padding, half, picture and highlight each time,
     * since a recycled row keeps the settings of the position it showed before.
     */
    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        final PreferenceViewHolder vh;

        // Holder creation and listener setup happen only for a freshly inflated row; a reused row
        // gets its holder back from the tag.
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_preference, viewGroup, false);
            vh = new PreferenceViewHolder(view);
            setupOnClickListeners(vh, i);
            view.setTag(vh);
        } else {
            vh = (PreferenceViewHolder) view.getTag();
        }

        // add top padding to the first two items
        if (i == 0 || i == 1)
            view.setPadding(0, Tools.convertDpToPixel(20, viewGroup.getContext()), 0, 0);
        else
            view.setPadding(0,0,0,0);

        // The activity's sets are keyed by category id, so the id is what gets checked below.
        Category category = getItem(i);

        //noinspection ConstantConditions
        vh.setCategory(category, images.get(category.id));

        // Rows alternate halves by parity: position 4 gives 4 % 2 == 0 and shows LEFT, position 5
        // shows RIGHT.
        if (i % 2 == 0) {
            vh.setMode(Mode.LEFT);
        } else {
            vh.setMode(Mode.RIGHT);
        }

        // The like set is consulted first, so an id present in both sets shows as liked.
        if(categoriesActivity.likes.contains(category.id)) {
            vh.updateView(Preferences.LIKE, false);
        } else if(categoriesActivity.dislikes.contains(category.id)) {
            vh.updateView(Preferences.DISLIKE, false);
        } else {
            vh.updateView(Preferences.DEFAULT, false);
        }

        return view;
    }

    /**
     * One listener serves both like buttons and another serves both dislike buttons, so the report
     * is the same whichever half is visible.
     */
    private void setupOnClickListeners(final PreferenceViewHolder vh, final int pos) {
        vh.setLikesOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickElement(pos, Preferences.LIKE, vh);
            }
        });

        vh.setDislikesOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickElement(pos, Preferences.DISLIKE, vh);
            }
        });
    }

    /**
     * Gets the holder as well so the subclass can refresh its highlight with updateView.
     */
    public abstract void onClickElement(int position, Preferences preference, PreferenceViewHolder holder);

    /**
     * Keeps a row's views, which come as a mirrored left and right copy; setMode decides which
     * copy is visible.
     */
    public static class PreferenceViewHolder {
        final View imageContainerLeft;
        final TextView textLeft;
        final ImageView imageLeft;
        final View backgroundLeft;

        final View imageContainerRight;
        final TextView textRight;
        final ImageView imageRight;
        final View backgroundRight;

        final View containerLeft;
        final View containerRight;

        private final ImageButton buttonLikeLeft;
        private final ImageButton buttonLikeRight;
        private final ImageButton buttonDislikeLeft;
        private final ImageButton buttonDislikeRight;

        /**
         * Set by setCategory and returned by getId.
         */
        String id;

        private PreferenceViewHolder(View view) {
            this.imageContainerLeft = view.findViewById(R.id.image_container_left);
            this.textLeft = (TextView) view.findViewById(R.id.text_left);
            this.imageLeft = (ImageView) view.findViewById(R.id.image_left);
            this.backgroundLeft = view.findViewById(R.id.background_left);

            this.imageContainerRight = view.findViewById(R.id.image_container_right);
            this.textRight = (TextView) view.findViewById(R.id.text_right);
            this.imageRight = (ImageView) view.findViewById(R.id.image_right);
            this.backgroundRight = view.findViewById(R.id.background_right);

            this.containerLeft = view.findViewById(R.id.container_left);
            this.containerRight = view.findViewById(R.id.container_right);

            buttonLikeLeft = (ImageButton) view.findViewById(R.id.like_button_left);
            buttonLikeRight = (ImageButton) view.findViewById(R.id.like_button_right);
            buttonDislikeLeft = (ImageButton) view.findViewById(R.id.dislike_button_left);
            buttonDislikeRight = (ImageButton) view.findViewById(R.id.dislike_button_right);

            view.setTag(this);
        }

        /**
         * Hides the unused half with INVISIBLE, not GONE, so it still reserves its layout space.
         */
        public void setMode(Mode direction) {
            switch (direction) {
                case LEFT:
                    containerRight.setVisibility(View.INVISIBLE);
                    containerLeft.setVisibility(View.VISIBLE);
                    break;
                case RIGHT:
                    containerLeft.setVisibility(View.INVISIBLE);
                    containerRight.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Every state method writes all six backgrounds, so switching a reused holder to any state
         * leaves nothing from the one before.
         */
        private void setLike() {
            backgroundRight.setBackgroundResource(R.drawable.circle_blue);
            backgroundLeft.setBackgroundResource(R.drawable.circle_blue);
            buttonLikeLeft.setBackgroundResource(R.drawable.like_selected_background_left);
            buttonLikeRight.setBackgroundResource(R.drawable.like_selected_background_right);
            buttonDislikeLeft.setBackground(null);
            buttonDislikeRight.setBackground(null);
        }

        private void setDislike() {
            backgroundRight.setBackgroundResource(R.drawable.circle_red);
            backgroundLeft.setBackgroundResource(R.drawable.circle_red);
            buttonLikeLeft.setBackground(null);
            buttonLikeRight.setBackground(null);
            buttonDislikeLeft.setBackgroundResource(R.drawable.dislikes_selected_background_left);
            buttonDislikeRight.setBackgroundResource(R.drawable.dislike_selected_background_right);
        }

        private void setNeutral() {
            backgroundRight.setBackground(null);
            backgroundLeft.setBackground(null);
            buttonLikeLeft.setBackground(null);
            buttonLikeRight.setBackground(null);
            buttonDislikeLeft.setBackground(null);
            buttonDislikeRight.setBackground(null);
        }

        /**
         * Maps the state to one of three background sets; anything other than LIKE or DISLIKE
         * falls to setNeutral.
         */
        public void updateView(Preferences state, boolean animated) {
            switch (state) {
                case LIKE:
                    setLike();
                    break;
                case DISLIKE:
                    setDislike();
                    break;
                default:
                    setNeutral();
                    break;
            }
        }

        /**
         * Puts the name in both halves and, if the resource decodes, crops it once with
         * Tools.cropRound at 80dp in pixels and shows that bitmap on both sides.
         */
        public void setCategory(Category category, int imageResource) {
            id = category.id;

            textLeft.setText(category.name);
            textRight.setText(category.name);

            Bitmap img = BitmapFactory.decodeResource(imageLeft.getResources(), imageResource);
            // When no bitmap comes back, the method returns after the id and names are already
            // written.
            if (img == null) return;
            img = Tools.cropRound(img, Tools.convertDpToPixel(80, imageLeft.getContext()));
            imageLeft.setImageBitmap(img);
            imageRight.setImageBitmap(img);
        }

        public void setLikesOnClick(View.OnClickListener onClickListener) {
            buttonLikeLeft.setOnClickListener(onClickListener);
            buttonLikeRight.setOnClickListener(onClickListener);
        }

        public void setDislikesOnClick(View.OnClickListener onClickListener) {
            buttonDislikeLeft.setOnClickListener(onClickListener);
            buttonDislikeRight.setOnClickListener(onClickListener);
        }

        public String getId() {
            return id;
        }
    }

    /**
     * The visible half of a row, chosen in getView from whether the position is even or odd.
     */
    public enum Mode {
        LEFT, RIGHT
    }

    /**
     * A row's highlight; DEFAULT stands for an id in neither of the activity's sets.
     */
    public enum Preferences {
        DEFAULT, LIKE, DISLIKE
    }
}
