/*
 * Hosts one help fragment chosen by the helpType extra: terms and conditions, or the FAQ for HELP
 * and any other value. On first creation the fragment is added under a fixed tag. After recreation
 * the fragment manager already holds it, so only the toolbar title is set again.
 */
package com.syromex.bigdl.view.wheel;

import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.view.ToolbarActivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

// widget is wheel_help_fragment
@EActivity
public class WheelHelpActivity extends ToolbarActivity {

    /**
     * Both fragment types share this tag, so the lookup finds whichever one was added.
     */
    protected static final String FAQ_FRAGMENT_TAG = "FAQ_FRAGMENT_TAG";

    /**
     * Source-only check that limits annotated ints to HELP and TERMS_AND_CONS.
     */
    @IntDef({HELP, TERMS_AND_CONS})
    @Retention(RetentionPolicy.SOURCE)
    @interface HelpType {}

    public static final int HELP = 0;
    public static final int TERMS_AND_CONS = 1;

    @Extra
    int helpType = HELP;

    protected Fragment fragment;

    @Override
    public int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_wheel_help;
    }

    @Override
    protected boolean isToolbarMandatory() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The toolbar must exist in the layout because every branch below sets its title.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragment = fragmentManager.findFragmentByTag(FAQ_FRAGMENT_TAG);
        // Null only on first creation. On recreation the manager restores the fragment, and adding
        // it again would stack a second copy.
        if (fragment == null) {

			switch (helpType) {
				case TERMS_AND_CONS:
					fragment = new WheelTermsAndConditions_();
					toolbar.setTitle(R.string.wheel_tc);
					break;
				case HELP:
				// Unknown values fall through to the FAQ.
				default:
					fragment = new WheelFaq();
					toolbar.setTitle("FAQ");
					break;
			}

            fragmentManager
                .beginTransaction()
                .replace(R.id.wheel_help_fragment, fragment, FAQ_FRAGMENT_TAG)
                .commit();
        } else if (helpType == TERMS_AND_CONS) {
            toolbar.setTitle(R.string.wheel_tc);
        } else {
            toolbar.setTitle("FAQ");
        }
    }
}
