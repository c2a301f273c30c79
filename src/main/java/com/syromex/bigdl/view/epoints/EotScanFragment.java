/*
 * Shows a looping animation while a scan is in progress by loading a GIF resource into the
 * scanning image once views are bound.
 */
package com.syromex.bigdl.view.epoints;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.view.BaseFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_epoints_scan)
public class EotScanFragment extends BaseFragment {


    @ViewById(R.id.scanning_fatty)
    protected ImageView fattyAnimImage;

    @AfterViews
    protected void afterViews() {
        // Glide decodes the drawable as a GIF without disk caching and fits it centred within the
        // ImageView.
        Glide.with(getActivity())
                .fromResource()
                .asGif()
                .load(R.drawable.character_rad_animation)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .fitCenter()
                .into(fattyAnimImage);
    }
}
