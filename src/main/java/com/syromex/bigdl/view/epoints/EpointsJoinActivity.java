/*
 * Hosts the epoints splash screen under a toolbar titled with the rewards string, passing intent
 * extras on to the splash fragment.
 */
package com.syromex.bigdl.view.epoints;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.StringRes;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.Chain;
import com.syromex.bigdl.core.view.ToolbarActivity;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

@EActivity
public class EpointsJoinActivity extends ToolbarActivity {

    @Extra
    protected Chain chain;

    @Extra
    public Uri redirectLink;

    @Extra
    @StringRes
    public int GaEvent;


    @Override
    protected int getLayoutResource() {
        return R.layout.activity_epoints_join_account;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getToolbar().setLogo(R.drawable.ic_menu_epoints_right_padding);

        setTitle(getString(R.string.rewards));

        // redirectLink wins: chain is passed only when no link is set, and GaEvent only when
        // non-zero, since an absent int extra leaves it 0.
        EpointsSplashFragment_.FragmentBuilder_ splashFragment = EpointsSplashFragment_.builder();
        if (redirectLink != null)
            splashFragment.redirectLink(redirectLink);
        else if (chain != null) {
            splashFragment.chain(chain);
        }
        if(GaEvent != 0) splashFragment.GaEvent(GaEvent);
        // replace leaves the new splash fragment as the only fragment in fragmentContainer.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, splashFragment.build()).commit();
    }
}
