/*
 * Shows a prize the user has won, but only for a logged-in profile; otherwise the activity
 * finishes at once. The prize's claim flow picks the content. RICH_REWARD turns on the deals
 * showMessages preference and shows rich reward info under a "Congratulations" title. Any other
 * flow shows wheel prize info with the toolbar hidden. The chosen fragment is added only on a
 * fresh start, and the loading view is then hidden.
 */
package com.syromex.bigdl.view.wheel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.view.ToolbarActivity;
import com.syromex.bigdl.view.preferences.DealsPrefs_;
import com.syromex.bigdl.view.richrewards.RichRewardInfoFragment_;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * Shows a won prize.
 */
@EActivity
public class PrizeActivity extends ToolbarActivity {

    /**
     * Prize to show
     */
    @Extra("prize")
    protected WheelPrize prize;

    /**
     * Loading indicator.
     */
    @ViewById(R.id.layout_progress)
    View progressBar;

    /**
     * Deal preferences
     */
    @Pref
    protected DealsPrefs_ dealsPrefs;

    /**
     * On activity created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (BaseApp_.getInstance().profilePrefs.isLogged().get()) {
            Fragment fragment;
            // The prize extra and its claim flow must be non-null, since equals is called on the
            // returned flow.
            if (prize.getClaimFlow().equals(WheelPrize.ClaimFlow.RICH_REWARD)) {
                dealsPrefs.showMessages().put(true);
                fragment = RichRewardInfoFragment_.builder().prize(prize).build();
                setTitle("Congratulations");
            } else {
                fragment = WheelPrizeInfoFragment_.builder().prize(prize).build();
                getToolbar().setVisibility(View.GONE);
            }
            // After recreation the fragment manager restores the fragment already shown, so the
            // one built above is dropped to avoid a second copy.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
            }

            // The loading view is hidden even on recreation, once the content fragment is in
            // place.
            progressBar.setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_prize;
    }

    @Override
    protected boolean isToolbarMandatory() {
        return true;
    }

    /**
     * Close when the activity started with request 1032 returns OK
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1032 && resultCode == RESULT_OK) {
            finish();
        }
    }
}
