package com.syromex.bigdl.view.epoints;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.view.ToolbarActivity;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;

/**
 * "How to get ePoints": a static page opened from the ePoints landing. It lists the ways the app
 * offers to earn points; the landing itself holds the buttons that start them.
 */
@EActivity
public class EpointsGetActivity extends ToolbarActivity {

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_epoints_get;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.epoints_get_title);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }
    }

    @OptionsItem(android.R.id.home)
    void onUpArrowClick() {
        onBackPressed();
    }
}
