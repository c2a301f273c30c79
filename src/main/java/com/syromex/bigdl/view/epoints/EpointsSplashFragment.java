/*
 * The fragment form of the epoints join splash. Tapping Join shows a non-cancelable spinner and
 * asks EpointsData to create the account. If the creation event carries this fragment's tag and a
 * response, a two-second delayed profile refresh follows, and the matching profile event finishes
 * the flow. That last step either opens redirectLink with the member's epoints token, or sets a
 * result code on the host activity from the returned epoints value and then routes by chain or by
 * host type. Results are applied to the host activity, so this fragment depends on getActivity()
 * throughout the event handlers.
 */
package com.syromex.bigdl.view.epoints;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.model.Chain;
import com.syromex.bigdl.core.model.EpointsAccountResponse;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.analytics.GoogleAnalyticsScreen;
import com.syromex.bigdl.data.epoints.EpointsData;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.extra.MainActivity;
import com.syromex.bigdl.extra.events.NavPosition;
import com.syromex.bigdl.extra.events.SelectBottomNavPositionEvent;
import com.syromex.bigdl.old.activities.ReceiptUploadActivity_;
import com.syromex.bigdl.view.preferences.DealsPrefs_;
import com.pgssoft.gimbus.Subscribe;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.androidannotations.api.view.HasViews;

@EFragment(R.layout.fragment_epoints_splash)
@GoogleAnalyticsScreen(R.string.analytics_screen_epoints_not_logged)
public class EpointsSplashFragment extends BaseFragment implements HasViews {
    /**
     * Same video id as the activity splash, used for both the app URI and the web URL.
     */
    private static final String VIDEO_ID = "VDvXZ12dEEE";
    public static final int REGISTER_EPOINTS = 5684;
    public static final int EXISTING_USER = 435340;
    public static final int NEW_USER = 2349;

    @ViewById(R.id.learn_button)
    protected View learnButton;

    @Bean
    protected EpointsData epointsData;

    @Bean
    AnalyticsData analyticsData;

    @Bean
    protected MemberData memberData;

    /**
     * When set, completion opens this link, with the epoints token appended when the profile has
     * one, and finishes the host activity.
     */
    @FragmentArg
    public Uri redirectLink;

    /**
     * When set and no redirectLink is given, completion moves on to receipt upload for this chain.
     */
    @FragmentArg
    protected Chain chain;

    /**
     * Defaults to the epoints screen label when no argument supplies it.
     */
    @StringRes
    @FragmentArg
    public int GaEvent = R.string.analytics_screen_epoints;

    @Pref
    DealsPrefs_ dealsPrefs;

    /**
     * Non-null only while a request is outstanding; it is cleared on failure and on the profile
     * event.
     */
    protected ProgressDialog createEpointsProgressDialog;
    protected EpointsAccountResponse epointsAccountData;

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Click(R.id.youtubeThumbnail)
    protected void onYoutubeClick() {
        //Launch Youtube app
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + VIDEO_ID));
        intent.putExtra("VIDEO_ID", VIDEO_ID);
        intent.putExtra("force_fullscreen", true);

        // Falls back to the web page when no app handles vnd.youtube; analytics is reported in
        // both cases.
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
        analyticsData.reportEvent(this, R.string.analytics_epoints_join);
        startEpointsRequest();
    }

    private void startEpointsRequest() {
        //Show loading dialog while the epoint account is being created at server side...
        createEpointsProgressDialog = new ProgressDialog(getActivity(), R.style.bigdl_dialog);
        // Not cancelable, so the dialog blocks further taps on Join until the failure or profile
        // event dismisses it; Join itself is never disabled here.
        createEpointsProgressDialog.setCancelable(false);
        createEpointsProgressDialog.show();
        createEpointsProgressDialog.setContentView(new ProgressBar(getActivity()), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The tag lets the two event handlers ignore results meant for other screens.
        epointsData.requestCreateEpointsAccount(getUniqueAndPersistentTag());
    }

    @Subscribe
    protected void onEpointsAccountCreatedEvent(EpointsData.EpointsAccountCreatedEvent epointsAccountCreatedEvent) {
        if (getUniqueAndPersistentTag().equals(epointsAccountCreatedEvent.tag)) {
            // A null response means creation failed: the dialog is removed and an error crouton
            // shown, leaving Join usable again.
            if (epointsAccountCreatedEvent.response != null) {
                epointsAccountData = epointsAccountCreatedEvent.response;
                // The spinner stays up through the delayed refresh and is dismissed in
                // onProfileUpdatedEvent.
                delayedRefreshProfile();
            } else {
                if (createEpointsProgressDialog != null) {
                    createEpointsProgressDialog.dismiss();
                    createEpointsProgressDialog = null;
                }

                showCrouton("Couldn't create epoints account for you, try again latter", CROUTON_ERROR);
            }
        }
    }

    /**
     * Runs on a background thread two seconds after the call, reusing the same tag so
     * onProfileUpdatedEvent can match the result.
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
                // The token comes from the freshly refreshed profile. A token t is added as query
                // parameters epointsToken=t and skipLogin=true, while an empty or null token
                // leaves the link unchanged.
                String tokenEpoints = memberData.getUserProfile().epointsToken;
                if (!TextUtils.isEmpty(tokenEpoints)) {
                    redirectLink = redirectLink.buildUpon().appendQueryParameter("epointsToken", tokenEpoints).appendQueryParameter("skipLogin", "true").build();
                }
                Tools.openInternalWebBrowser(getActivity(), redirectLink);
                // The host activity is closed, not just this fragment.
                getActivity().finish();
            } else {
                if (epointsAccountData == null) {
                    getActivity().setResult(Activity.RESULT_OK);
                } else {
                    // A value of 10 sets EXISTING_USER and 60 sets NEW_USER, each followed by
                    // clearing the multiplier flags. Any other value or a missing response sets
                    // RESULT_OK and leaves the flags alone.
                    if (epointsAccountData.epoints == 10) {
                        getActivity().setResult(EpointsSplash_.EXISTING_USER);
                        clearFlagsAndNotifyActivity();
                    } else if (epointsAccountData.epoints == 60) {
                        getActivity().setResult(EpointsSplash_.NEW_USER);
                        clearFlagsAndNotifyActivity();
                    } else {
                        getActivity().setResult(Activity.RESULT_OK);
                    }
                }

                // With a chain the user goes straight on to receipt upload. With an
                // EpointsJoinActivity host the tabs are told to advance. Any other host stays open
                // with only its result set.
                if (chain != null) {
                    ReceiptUploadActivity_.intent(getActivity())
                            .chain(chain)
                            .start();
                    getActivity().finish();

                } else if (getActivity() instanceof EpointsJoinActivity) {
                    //Notify the tabs activity to activate the next tab
                    BaseApp.eventBus.post(new EpointsUpdateTabsEvent());
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * Resets both multiplier preferences once the account kind is known, and, when the host is
     * MainActivity, posts an event selecting the epoints bottom tab.
     */
    private void clearFlagsAndNotifyActivity() {
        // Writes only when a flag is set, so preferences already both false are not rewritten.
        if (dealsPrefs.isEpointsMultiplier().get() || dealsPrefs.isReceiptEpointsMultiplier().get()) {
            dealsPrefs.isEpointsMultiplier().put(false);
            dealsPrefs.isReceiptEpointsMultiplier().put(false);
        }

        if (getActivity() instanceof MainActivity) {
            BaseApp.eventBus.post(new SelectBottomNavPositionEvent(NavPosition.EPOINTS));
        }
    }
}
