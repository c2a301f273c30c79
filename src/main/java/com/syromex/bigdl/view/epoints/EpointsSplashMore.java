/*
 * Shows a four-page info pager about epoints with a Join button, for a caller that started it for
 * a result. When existingAccount is false, Join just finishes with RESULT_OK and leaves account
 * creation to the caller. When it is true, the screen requests the account itself, waits two
 * seconds after success, refreshes the profile and finishes on the matching tagged profile event.
 * Back navigation uses the redirect extras only in the existingAccount case.
 */
package com.syromex.bigdl.view.epoints;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.EpointsAccountResponse;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.view.ToolbarActivity;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.epoints.EpointsData;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.view.deal.list.DealsActivity_;
import com.pgssoft.gimbus.Subscribe;
import com.viewpagerindicator.CirclePageIndicator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity
public class EpointsSplashMore extends ToolbarActivity {
    @ViewById(R.id.pager)
    protected ViewPager mViewPager;

    @ViewById(R.id.join_button)
    protected Button joinButton;

    @ViewById(R.id.titles)
    protected CirclePageIndicator mPageIndicator;

    @StringRes
    @Extra
    protected int GaEvent;

    /**
     * Chooses between returning straight to the caller (false) and creating the account here
     * (true); it also changes the error wording and the back behaviour.
     */
    @Extra
    protected boolean existingAccount;

    @Extra
    public Uri deepLink;

    /**
     * Checked only after a successful account request, where it replaces the result code with a
     * browser redirect.
     */
    @Extra
    public Uri redirectLink;

    /**
     * Consulted by onBackPressed only when existingAccount is true.
     */
    @Extra
    public boolean redirectMessagesOnNotNow;

    @Bean
    protected EpointsData epointsData;

    /**
     * Non-null only while a request is outstanding; both event handlers dismiss it and set it to
     * null.
     */
    protected ProgressDialog createEpointsProgressDialog;
    @Bean
    protected MemberData memberData;
    @Bean
    AnalyticsData analyticsData;

    /**
     * Set from the creation response and read when the profile event arrives.
     */
    protected EpointsAccountResponse epointsAccountData;

    /**
     * The number of info pages to show.
     */
    private static final int NUM_PAGES = 4;

    protected PagerAdapter mPagerAdapter;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_epoints_splash_more;
    }

    @Override
    protected boolean isToolbarMandatory() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.SetEpointsToolbar(this, toolbar);
    }

    @AfterViews
    protected void afterViews() {
        // The pager pages are fragments from the support fragment manager. The indicator is bound
        // only after the adapter is set, because it reads the pager's adapter.
        mPagerAdapter = new ScreenSliderApdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);

        mPageIndicator.setViewPager(mViewPager);
    }

    @Click(R.id.join_button)
    protected void onJoinClick() {
        // Disabled at once; the request path re-enables it only on failure.
        joinButton.setEnabled(false);
        // Without an existing account the caller, such as EpointsSplash, handles RESULT_OK by
        // starting the account request itself.
        if (!existingAccount) {
            setResult(RESULT_OK);
            this.finish();
        } else {
            startEpointsRequest();
        }
    }

    private void startEpointsRequest() {
        createEpointsProgressDialog = new ProgressDialog(this, R.style.bigdl_dialog);
        createEpointsProgressDialog.show();
        // Not cancelable, so the spinner stays until one of the tagged events dismisses it.
        createEpointsProgressDialog.setCancelable(false);
        createEpointsProgressDialog.setContentView(new ProgressBar(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        epointsData.requestCreateEpointsAccount(getUniqueAndPersistentTag());
    }

    @Subscribe
    protected void onEpointsAccountCreatedEvent(EpointsData.EpointsAccountCreatedEvent epointsAccountCreatedEvent) {
        if (getUniqueAndPersistentTag().equals(epointsAccountCreatedEvent.tag)) {
            if (epointsAccountCreatedEvent.response != null) {
                epointsAccountData = epointsAccountCreatedEvent.response;
                delayedRefreshProfile();
            } else {
                if (createEpointsProgressDialog != null) {
                    createEpointsProgressDialog.dismiss();
                    createEpointsProgressDialog = null;
                }

                joinButton.setEnabled(true);

                // The message says "link" or "create" to match existingAccount.
                showCrouton("Couldn't " + (existingAccount ? "link" : "create") + " epoints account for you, try again latter", CROUTON_ERROR);
            }
        }
    }

    /**
     * Runs on a background thread two seconds after the call; the tagged ProfileUpdatedEvent it
     * leads to is handled below.
     */
    @Background(delay = 2000)
    protected void delayedRefreshProfile() {
        memberData.refreshProfile(getUniqueAndPersistentTag());
    }

    @Subscribe
    protected void onProfileUpdatedEvent(MemberData.ProfileUpdatedEvent profileUpdatedEvent) {
        if (getUniqueAndPersistentTag().equals(profileUpdatedEvent.tag)) {
            if (createEpointsProgressDialog != null) {
                createEpointsProgressDialog.dismiss();
                createEpointsProgressDialog = null;
            }

            if (redirectLink != null) {
                Tools.openInternalWebBrowser(this, redirectLink, false);
                this.finish();
            } else {
                if (epointsAccountData == null) {
                    setResult(RESULT_OK);
                } else {
                    // Same mapping as EpointsSplash: 10 returns EXISTING_USER (435340), 60 returns
                    // NEW_USER (2349), and any other value or no response returns RESULT_OK.
                    if (epointsAccountData.epoints == 10) {
                        setResult(EpointsSplash.EXISTING_USER);
                    } else if (epointsAccountData.epoints == 60) {
                        setResult(EpointsSplash.NEW_USER);
                    } else {
                        setResult(RESULT_OK);
                    }
                }
                EpointsSplashMore.this.finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The redirect options apply only to the existingAccount flow. Otherwise the screen
        // finishes without setting a result, so the caller receives RESULT_CANCELED.
        if (existingAccount) {
            if (redirectMessagesOnNotNow) {
                //Open messages screen
                DealsActivity_.intent(this)
                        .startMessages(true)
                        .start();
                finishAffinity();
            } else if (deepLink != null) {
                Tools.openInternalWebBrowser(this, deepLink, false);
                this.finish();
            } else {
                setResult(RESULT_CANCELED);
                this.finish();
            }
        } else {
            super.finish();
        }
    }

    /**
     * A simple pager adapter that shows NUM_PAGES EpointsInfoFragment pages in
     * sequence.
     */
    private static class ScreenSliderApdapter extends FragmentStatePagerAdapter {
        public ScreenSliderApdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each page is a new EpointsInfoFragment given its position, from 0 to NUM_PAGES - 1; the
         * state adapter may destroy and rebuild pages as the user swipes.
         */
        @Override
        public Fragment getItem(int position) {
            return EpointsInfoFragment_.builder()
                    .position(position)
                    .build();
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
