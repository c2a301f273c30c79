/*
 * Shows the epoints sign-up splash screen, with a promo video, a Learn button that opens
 * EpointsSplashMore and a Join button that asks EpointsData to create an epoints account. Creation
 * and the later profile refresh run asynchronously, and their results come back as bus events.
 * Each event is matched against this screen's persistent tag, so events meant for other screens
 * are ignored. After a successful creation the progress dialog stays up through a two-second wait
 * and a member profile refresh. Only when that profile event arrives does the screen close, either
 * into redirectLink or with a result code chosen from the returned epoints value. Back navigation
 * picks the messages screen, deepLink or a plain cancel, depending on the launch extras.
 */
package com.syromex.bigdl.view.epoints;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.view.MenuItem;
import android.view.View;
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
import com.syromex.bigdl.view.preferences.DealsPrefs_;
import com.pgssoft.gimbus.Subscribe;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity
public class EpointsSplash extends ToolbarActivity {
    /**
     * Video id shared by the app URI and the web fallback URL in onYoutubeClick.
     */
    private static final String VIDEO_ID = "VDvXZ12dEEE";
    public static final int REGISTER_EPOINTS = 5684;
    /**
     * Request code used to launch EpointsSplashMore; onResultJoinEpoints is bound to it.
     */
    public static final int JOIN_EPOINTS = 12466;
    /**
     * Custom result codes returned to the caller in place of RESULT_OK, chosen in
     * onProfileUpdatedEvent from the epoints value of the created account.
     */
    public static final int EXISTING_USER = 435340;
    public static final int NEW_USER = 2349;

    @ViewById(R.id.join_button)
    protected Button joinButton;

    @ViewById(R.id.learn_button)
    protected View learnButton;

    @Bean
    protected EpointsData epointsData;

    @Bean
    AnalyticsData analyticsData;

    @Bean
    protected MemberData memberData;

    @Pref
    DealsPrefs_ dealsPrefs;

    /**
     * When set, a completed join opens this link in the internal browser instead of returning a
     * result.
     */
    @Extra
    public Uri redirectLink;

    /**
     * String resource of the analytics label, sent with the join report and passed on to
     * EpointsSplashMore.
     */
    @StringRes
    @Extra
    public int GaEvent;

    /**
     * Opened by onBackPressed when the user backs out and redirectMessagesOnNotNow is false.
     */
    @Extra
    public Uri deepLink;

    /**
     * Takes priority over deepLink on back: the messages screen is opened and finishAffinity then
     * closes this screen and those beneath it in the task.
     */
    @Extra
    public boolean redirectMessagesOnNotNow;

    /**
     * Non-null only while a request is in flight; the failure and profile handlers both dismiss it
     * and set it to null, so the null check prevents a second dismissal.
     */
    protected ProgressDialog createEpointsProgressDialog;
    /**
     * Holds the creation response until the profile refresh completes; it stays null if a matching
     * profile event arrives without a prior creation, which then yields RESULT_OK.
     */
    protected EpointsAccountResponse epointsAccountData;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_epoints_splash;
    }

    @Override
    protected boolean isToolbarMandatory() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.SetEpointsToolbar(this, toolbar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // When either multiplier flag is set the screen just closes back to its caller;
                // otherwise control falls out of the switch to the toolbar's default home
                // handling.
                if ((dealsPrefs.isReceiptEpointsMultiplier().get() || dealsPrefs.isEpointsMultiplier().get())) {
                    finish();
                    return true;
                }
                // Otherwise respect the default flow to go to Main Screen
        }

        return super.onOptionsItemSelected(item);
    }

    @AfterViews
    protected void afterViews() {
        learnButton.setVisibility(View.VISIBLE);
    }

    @Click(R.id.youtubeThumbnail)
    protected void onYoutubeClick() {
        //Launch Youtube app
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + VIDEO_ID));
        intent.putExtra("VIDEO_ID", VIDEO_ID);
        intent.putExtra("force_fullscreen", true);

        // If no app handles the vnd.youtube scheme, the same video is opened as a web page; the
        // analytics event is reported in both cases.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            //Launch Youtube web browser
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + VIDEO_ID)));
        }

        analyticsData.reportEvent(this, R.string.analytics_epoints_watch_youtube);
    }

    @Click(R.id.join_button)
    protected void onJoinClick() {
        // Stays disabled until a failure re-enables it, so repeated taps cannot send duplicate
        // creation requests; on success the screen closes instead.
        joinButton.setEnabled(false);
        analyticsData.reportEvent(this, R.string.analytics_epoints_join, GaEvent);
        startEpointsRequest();
    }

    @Click(R.id.learn_button)
    protected void onLearnClick() {
        // No existingAccount is passed, so Join there just returns RESULT_OK, which
        // onResultJoinEpoints turns into the account request here.
        EpointsSplashMore_.intent(this)
                .GaEvent(GaEvent)
                .startForResult(JOIN_EPOINTS);
    }

    private void startEpointsRequest() {
        //Show loading dialog while the epoint account is being created at server side...
        createEpointsProgressDialog = new ProgressDialog(this, R.style.bigdl_dialog);
        createEpointsProgressDialog.show();
        // Cancelable, so the user can dismiss the spinner, but the request still runs and its
        // tagged events are still handled.
        createEpointsProgressDialog.setCancelable(true);
        createEpointsProgressDialog.setContentView(new ProgressBar(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The tag comes back in EpointsAccountCreatedEvent and then in ProfileUpdatedEvent, which
        // lets both handlers pick out their own responses.
        epointsData.requestCreateEpointsAccount(getUniqueAndPersistentTag());
    }

    @Subscribe
    protected void onEpointsAccountCreatedEvent(EpointsData.EpointsAccountCreatedEvent epointsAccountCreatedEvent) {
        if (getUniqueAndPersistentTag().equals(epointsAccountCreatedEvent.tag)) {
            // A null response is the failure path: the dialog is dropped, Join is enabled again
            // and an error crouton is shown.
            if (epointsAccountCreatedEvent.response != null) {
                epointsAccountData = epointsAccountCreatedEvent.response;
                // The dialog stays visible through the delay and the refresh;
                // onProfileUpdatedEvent dismisses it.
                delayedRefreshProfile();
            } else {
                if (createEpointsProgressDialog != null) {
                    createEpointsProgressDialog.dismiss();
                    createEpointsProgressDialog = null;
                }

                joinButton.setEnabled(true);

                showCrouton("Couldn't create epoints account for you, try again latter", CROUTON_ERROR);
            }
        }
    }

    @OnActivityResult(JOIN_EPOINTS)
    void onResultJoinEpoints(int resultCode) {
        // Any other code, such as backing out of EpointsSplashMore, leaves this screen as it was.
        if (resultCode == RESULT_OK) {
            startEpointsRequest();
        }
    }

    /**
     * Runs on a background thread two seconds after the call; completion is picked up by
     * onProfileUpdatedEvent through the same tag.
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
                Tools.openInternalWebBrowser(this, redirectLink);
                this.finish();
            } else {
                if (epointsAccountData == null) {
                    setResult(RESULT_OK);
                } else {
                    // Maps the returned epoints: 10 gives EXISTING_USER, 60 gives NEW_USER, and
                    // any other value or no response gives RESULT_OK. For example, a response with
                    // epoints 60 finishes with result code 2349.
                    if (epointsAccountData.epoints == 10) {
                        setResult(EpointsSplash_.EXISTING_USER);
                    } else if (epointsAccountData.epoints == 60) {
                        setResult(EpointsSplash_.NEW_USER);
                    } else {
                        setResult(RESULT_OK);
                    }
                }
                EpointsSplash.this.finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (redirectMessagesOnNotNow) {
            //Open messages screen
            DealsActivity_.intent(this)
                    .startMessages(true)
                    .start();
            finishAffinity();
        } else if (deepLink != null) {
            Tools.openInternalWebBrowser(this, deepLink);
            this.finish();
        } else {
            setResult(RESULT_CANCELED);
            this.finish();
        }
    }
}
