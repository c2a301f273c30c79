/*
 * Shows one info page whose text and image are chosen by the position argument.
 */
package com.syromex.bigdl.view.epoints;

import android.widget.ImageView;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.view.BaseFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_epoints_info)
public class EpointsInfoFragment extends BaseFragment {

    @ViewById(R.id.promo_image)
    protected ImageView promoImage;

    @ViewById(R.id.promo_text)
    protected TextView promoText;

    @FragmentArg
    protected int position;

    // text and image are looked up by name from the page position
    @AfterViews
    protected void afterViews() {
        // For position 2 this resolves string onboarding_more_2 and drawable
        // character_onboarding_2 in the app package; getIdentifier returns 0 for an unknown name,
        // and the get calls then throw Resources.NotFoundException.
        promoText.setText(getResources().getText(getResources().getIdentifier("onboarding_more_" + position, "string", "com.syromex.bigdl")));
        promoImage.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("character_onboarding_" + position, "drawable", "com.syromex.bigdl")));
    }
}
