/*
 * Shows a list of image URLs as pages, one ImageView per page, created in code and filled by Glide
 * when it is bound. The item count is the list size, so an empty list gives no pages.
 */
package com.syromex.bigdl.view.wheel;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Image pages for a RecyclerViewPager (the product carousel of a rich reward). Every page fills
 * the pager, so one image shows at a time and the pager snaps between them.
 */
public class ImagePagerAdapter extends RecyclerView.Adapter<ImagePagerAdapter.ImageHolder> {

    private final Context context;
    private final List<String> imageUrls;

    public ImagePagerAdapter(@NonNull Context context, @NonNull List<String> imageUrls) {
        this.context = context;
        this.imageUrls = imageUrls;
    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is no layout file: the holder's view is the ImageView itself, sized to fill the
        // pager with the RecyclerView.LayoutParams its children need.
        ImageView imageView = new ImageView(parent.getContext());
        imageView.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return new ImageHolder(imageView);
    }

    @Override
    public void onBindViewHolder(ImageHolder holder, int position) {
        // fitCenter scales the whole image inside the page without cropping. The list is kept as
        // it was passed in, so changes to it must be reported to the adapter.
        Glide.with(context).load(imageUrls.get(position)).fitCenter().into(holder.imageView);
    }

    @Override
    public int getItemCount() {
        return imageUrls.size();
    }

    static class ImageHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        ImageHolder(ImageView imageView) {
            super(imageView);
            this.imageView = imageView;
        }
    }
}
