/*
 * Sets up a Toolbar as the support action bar once the base activity is created, and fails fast
 * with Resources.NotFoundException when a toolbar is required but not in the layout. Subclasses
 * can change the toolbar view id and whether it is required; on devices before Lollipop a separate
 * shadow view is made visible.
 */
package com.syromex.bigdl.core.view;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.syromex.bigdl.R;

public abstract class ToolbarActivity extends BaseActivity {

    public Toolbar toolbar;
    public View elevation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //Set up Toolbar
        toolbar = (Toolbar)findViewById(getToolbarResource());

        // A missing toolbar is allowed only when a subclass overrides isToolbarMandatory to return
        // false.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else if (isToolbarMandatory()) {
            throw new Resources.NotFoundException();
        }

        //Set up Elevation Shadow
        elevation = findViewById(R.id.elevation_shadow);
        // Shown only before Lollipop, where views have no native elevation shadow.
        if(elevation != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            elevation.setVisibility(View.VISIBLE);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public int getToolbarResource() {
        return R.id.toolbar;
    }

    protected boolean isToolbarMandatory() {
        return true;
    }
}
