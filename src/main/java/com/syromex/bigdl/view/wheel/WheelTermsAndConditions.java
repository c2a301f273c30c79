/*
 * Shows the wheel terms and conditions, taken from a string resource, as HTML in a WebView.
 */
package com.syromex.bigdl.view.wheel;

import android.webkit.WebView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.view.BaseFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * Terms & Conditions Fragment
 */

@EFragment(R.layout.fragment_wheel_terms_and_conditions)
public class WheelTermsAndConditions extends BaseFragment {

    @ViewById(R.id.wheel_terms_and_condition_wv)
    WebView wheelTermsAndConditionsWv;

    @AfterViews
    void afterViews() {
        // The page is rendered from in-app resource text with UTF-8 encoding rather than loaded
        // from a URL.
        wheelTermsAndConditionsWv.loadDataWithBaseURL(
                "",
                getString(R.string.faq_wheel_detail_6),
                "text/html",
                "UTF-8",
                ""
        );
    }
}
