/*
 * Sign-in version of the join screen. It keeps the inherited join flow and overrides only the
 * button labels, the analytics events and the terms handling, and it marks the process as a login
 * once the views are bound.
 */
package com.syromex.bigdl.view.login;

import android.text.Html;

import com.syromex.bigdl.R;
import com.syromex.bigdl.data.analytics.GoogleAnalyticsScreen;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;

/**
 * Fragment that contains buttons for sign in via Facebook or via email.
 */
@EFragment(R.layout.fragment_login)
@GoogleAnalyticsScreen(R.string.analytics_screen_sign_in_method_select)
public class LoginFragment extends JoinFragment {

    @Override
    protected void setTermsText() {
        //Not necessary
    }

    @AfterViews
    public void afterViews() {
        isLoginProcess = true;
        setDiasableReferralCode();
    }

    @Override
    protected void setFacebookButtonText() {
        // The Facebook label goes through Html.fromHtml so its string resource can carry markup,
        // while the email label is set as plain text.
        facebookButton.setText(Html.fromHtml(getString(R.string.signin_with_facebook)));
        emailButton.setText(getString(R.string.signin_with_email));
    }

    @Override
    protected void analyticsFacebookButtonClickked() {
        analyticsData.reportEvent(this,
                R.string.analytics_sign_in_method_select_facebook);
    }

    @Override
    protected void analyticsEmailButtonClickked() {
        analyticsData.reportEvent(this,
                R.string.analytics_sign_in_method_select_email);
    }

}
