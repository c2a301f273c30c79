package com.syromex.bigdl.view.epoints;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.view.ToolbarActivity;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;

/**
 * "How to spend ePoints": a static page opened from the ePoints landing. Points are spent on the
 * ePoints site, so the page ends with a button to the member's account there (the same page the
 * balance screen's "manage account" opens).
 */
@EActivity
public class EpointsSpendActivity extends ToolbarActivity {

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_epoints_spend;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.epoints_spend_title);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }
    }

    @Click(R.id.epoints_spend_button)
    protected void onSpendClick() {
        Tools.openInternalWebBrowser(this, Uri.parse("https://www.epoints.com/my-account"), true);
    }

    @OptionsItem(android.R.id.home)
    void onUpArrowClick() {
        onBackPressed();
    }
}
