/*
 * Runs the prize-wheel screen. On creation it asks WheelData for spin data, the wheel's prizes and
 * a list of past prizes. It then reacts to bus events (@Subscribe) whose results are matched
 * against the activity's persistent tag. Boolean flags, saved with the instance state, record
 * pending requests, errors, popup visibility and a pending prize display; most handlers update
 * these flags and then call updateUI. updateUI works out the info panel, the wheel's lock and
 * colour, and the button states from the flags. WheelView callbacks start the spin request and
 * vibration, and after the lottery they open the prize screen after one second.
 */
package com.syromex.bigdl.view.wheel;

import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.NavUtils;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.app.ConnectionClassReceiver;
import com.syromex.bigdl.core.app.ConnectionStateReceiver;
import com.syromex.bigdl.core.model.PrizeList;
import com.syromex.bigdl.core.utils.AnimationListenerAdapter;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.view.ToolbarActivity;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.location.LocationData;
import com.syromex.bigdl.data.wheel.WheelData;
import com.syromex.bigdl.view.deal.list.DealsActivity_;
import com.syromex.bigdl.view.preferences.AppsFlyerPrefs_;
import com.pgssoft.gimbus.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.joda.time.Period;

@EActivity
public class WheelActivity extends ToolbarActivity {

    @ViewById(R.id.wheel_view)
    protected WheelView wheelView;

    @ViewById(R.id.help_button)
    protected View helpButton;

    @ViewById(R.id.messages_button)
    protected View messagesButton;

    @ViewById(R.id.wheel_terms_and_condition_btn)
    protected View wheelTermsAndConditionsBtn;

    @Bean
    protected LocationData locationData;

    @SystemService
    protected Vibrator vibrator;

    @Bean
    protected WheelData wheelData;

    /**
     * Starts true so the loading panel and progress bar show until a prize list arrives, or until
     * onPostCreate or afterViews clear it when offline.
     */
    @InstanceState
    protected boolean wheelItemsRequestInProgress = true;

    /**
     * Set when a spin starts and cleared when that spin's result event arrives.
     */
    @InstanceState
    protected boolean wonPrizeRequestInProgress = true;

    /**
     * Shown only after a non-refreshing spin-count event, and hidden again by a tap on the popup.
     */
    @InstanceState
    protected boolean bottomPopupVisible = false;

    /**
     * Set when a spin result comes back without a prize; keeps the wheel locked and grey until a
     * reconnect event clears it.
     */
    @InstanceState
    protected boolean wonPrizeRequestError = false;

    /**
     * True from the end of the lottery until delayedShowPrize runs; updateUI treats it as a
     * lottery still in progress.
     */
    @InstanceState
    protected boolean waitingToShowPrize = false;

    /**
     * Kept with the instance state so that delayedShowPrize can pass it to the prize screen.
     */
    @InstanceState
    protected WheelPrize wonPrize;

    @ViewById(R.id.info_area)
    protected View infoArea;

    @ViewById(R.id.bottom_popup)
    protected View bottomPopup;

    @ViewById(R.id.bonus_spin_button)
    protected View bonusSpinButton;

    @ViewById(R.id.secondary_info_sign_in)
    protected View secondarySignInPanel;

    @ViewById(R.id.secondary_info_lottery_loading)
    protected View secondaryLotteryLoading;

    @ViewById(R.id.secondary_info_spin_available)
    protected View secondarySpinAvailablePanel;

    @ViewById(R.id.secondary_info_during_lottery)
    protected View secondaryDuringLottery;

    @ViewById(R.id.secondary_info_offline)
    protected View secondaryOfflineInPanel;

    @ViewById(R.id.secondary_info_countdown)
    protected View secondaryCountdownInPanel;

    @ViewById(R.id.text_hours)
    protected TextView hoursText;

    @ViewById(R.id.label_hours)
    protected TextView hoursLabel;

    @ViewById(R.id.text_minutes)
    protected TextView minutesText;

    @ViewById(R.id.label_minutes)
    protected TextView minutesLabel;

    @ViewById(R.id.text_seconds)
    protected TextView secondsText;

    @ViewById(R.id.label_seconds)
    protected TextView secondsLabel;

    @ViewById(R.id.refresh_progress)
    protected ProgressBar countdownRefreshProgress;

    @ViewById(R.id.secondary_info_panel)
    protected View secondaryInfoPanel;

    @ViewById(R.id.wheel_area)
    protected View wheelArea;

    @ViewById(R.id.wheel_pfp_ad_iv)
    protected View wheelPfpAdIv;

    @ViewById(R.id.wheel_progress)
    protected ProgressBar wheelProgress;

    /**
     * Set once the prize screen has been launched, so the wheel goes back to free spinning when
     * this screen resumes.
     */
    @InstanceState
    protected boolean restoreFreeSpinOnResume = false;

    @Bean
    protected ConnectionClassReceiver connectionClassReceiver;

    @Bean
    AnalyticsData analyticsData;

    @Pref
    protected AppsFlyerPrefs_ appsFlyerPrefs;

    protected CountDownTimer untilNextSpinTimer;

    @InstanceState
    protected Bundle intanceState;

    /**
     * Every panel that showSecondaryInfoPanel cross-fades; filled in afterViews.
     */
    protected List<View> secondaryInfoPanels = new ArrayList<>();

    /**
     * The panel most recently asked for; fade-in listeners check it so that a panel replaced
     * during its 200 ms start offset is not made visible.
     */
    protected View currentSecondaryInfoPanel = null;

    /**
     * Empty until the past-prizes callback replaces it; an error leaves it empty.
     */
    protected PrizeList oldPrizeList = new PrizeList();

    public static void start(Context context) {
        final WheelActivity_.IntentBuilder_ builder = WheelActivity_.intent(context);
        builder.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.action_wheel));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Offline, nothing is requested and the loading flag is cleared, so the progress bar does
        // not stay up.
        if (Tools.isConnectedToInternet()) {

            // The second argument is true only on a fresh start, not when restoring saved state.
            wheelData.requestSpinData(getUniqueAndPersistentTag(), savedInstanceState == null);

            // Prizes are fetched only when the wheel has none yet, sized to the wheel's icon pixel
            // dimensions.
            if (!wheelView.arePrizesInitialized()) {
                wheelItemsRequestInProgress = true;
                wheelData.requestAvailablePrizesData(getUniqueAndPersistentTag(), wheelView.getIconWidthPx(), wheelView.getIconHeightPx());
            }

            wheelData.requestOldPrizesList(getUniqueAndPersistentTag(), new WheelData.OldPrizeListCallback() {
                @Override
                public void onListLoaded(Object tag, PrizeList prizeList) {
                    oldPrizeList = prizeList;
                }

                @Override
                public void onError(Object tag) {
                }
            });

        } else {
            wheelItemsRequestInProgress = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared before the spin starts so that a later resume does not spin the wheel again.
        if (restoreFreeSpinOnResume) {
            restoreFreeSpinOnResume = false;
            wheelView.freeSpin();
        }

        updateUI();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_wheel;
    }

    @Override
    protected boolean isToolbarMandatory() {
        return true;
    }

    @AfterViews
    protected void afterViews() {
        // Cleared first so that a repeated call does not add the panels twice.
        secondaryInfoPanels.clear();
        secondaryInfoPanels.add(secondarySignInPanel);
        secondaryInfoPanels.add(secondaryLotteryLoading);
        secondaryInfoPanels.add(secondarySpinAvailablePanel);
        secondaryInfoPanels.add(secondaryOfflineInPanel);
        secondaryInfoPanels.add(secondaryCountdownInPanel);
        secondaryInfoPanels.add(secondaryDuringLottery);

        // Logged-out users get the wheel area shifted 150 dp to the left, converted to pixels by
        // screen density; at density 2.0 this is -300 px.
        if (!BaseApp_.getInstance().profilePrefs.isLogged().get()) {
            ((ViewGroup.MarginLayoutParams) wheelArea.getLayoutParams()).leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -150, getResources().getDisplayMetrics());
        }

        wheelView.setEventsListener(new WheelView.EventsListener() {
            @Override
            public void onLotteryStart() {
                wonPrizeRequestInProgress = true;
                // Sends the current location and the wheel's prizes; the result comes back as a
                // WheelSpunPrizeEvent.
                wheelData.requestSpinTheWheel(getNewUniqueAndPersistentTag(), locationData.getLastKnownLocation(), wheelView.getPrizes());

                vibrator.vibrate(200);

                updateUI();
            }

            @Override
            public void onLotteryFinished() {

                // The pref flag makes the AppsFlyer first-spin event fire once per install of the
                // prefs.
                if ( appsFlyerPrefs.isFirstTimeSpin().get() ) {
                    appsFlyerPrefs.isFirstTimeSpin().put(false);
                    Map<String, Object> eventValue = new ArrayMap<String, Object>();
                    eventValue.put("spin the wheel", "first time");
                    AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "spin the wheel first time", eventValue);
                }

                waitingToShowPrize = true;
                updateUI();

                // With a null tag the resulting SpinCountDataEvent fails the tag check in
                // onSpinCountDataEvent, so no spins crouton appears for this refresh.
                wheelData.requestSpinData(null, true);

                delayedShowPrize();
            }

            @Override
            public void onFlipperAndPinCollision() {
                vibrator.vibrate(100);
            }
        });

        // A poor connection also clears the loading flag, even though onPostCreate may have
        // started a request.
        if (!Tools.isConnectedToInternet() || connectionClassReceiver.isConnectionPoor()) {
            wheelItemsRequestInProgress = false;
        }

        updateUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                // If the parent would belong to another task, the back stack is rebuilt; otherwise
                // the activity navigates up within the current task.
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder.create(this)
                            .addNextIntentWithParentStack(upIntent)
                            .startActivities();
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Subscribe
    protected void onPrizesListEvent(WheelData.PrizesListEvent event) {
        // Events carrying another tag are ignored completely, including the UI refresh.
        if (getUniqueAndPersistentTag().equals(event.tag)) {
            wheelItemsRequestInProgress = false;
            if (event.prizesList != null) {
                wheelView.setPrizes(event.prizesList);
            } else {
                // A null list means loading failed; closing the dialog finishes the activity
                // because the wheel cannot run without prizes.
                new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                        .setMessage("Couldn't load list of prizes!\nPlease try again later.")
                        .setNegativeButton(R.string.ok, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        })
                        .show();
            }

            updateUI();
        }
    }

    @Subscribe
    protected void onWheelSpunPrizeEvent(WheelData.WheelSpunPrizeEvent event) {
        if (getUniqueAndPersistentTag().equals(event.tag)) {

            wonPrizeRequestInProgress = false;

            if (event.wonPrize != null) {
                // Stored in the field so the delayed prize display can use it, and handed to the
                // wheel for its landing.
                wonPrize = event.wonPrize;
                wheelView.setWonPrize(event.wonPrize);
            } else {
                wonPrizeRequestError = true;
                new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                        .setMessage("Oops we have lost internet connection!\nPlease try again.")
                        .setNegativeButton(R.string.ok, null)
                        .show();
            }

            updateUI();
        }
    }

    @Subscribe
    protected void onSpinCountDataEvent(WheelData.SpinCountDataEvent event) {

        // Any running countdown timer is dropped before the new counts take effect.
        if (untilNextSpinTimer != null) {
            untilNextSpinTimer.cancel();
            untilNextSpinTimer = null;
        }

        bottomPopupVisible = !event.refreshing;

        // While refreshing, a progress bar takes the place of the countdown digits and labels.
        countdownRefreshProgress.setVisibility(event.refreshing ? View.VISIBLE : View.GONE);
        hoursText.setVisibility(event.refreshing ? View.GONE : View.VISIBLE);
        minutesText.setVisibility(event.refreshing ? View.GONE : View.VISIBLE);
        secondsText.setVisibility(event.refreshing ? View.GONE : View.VISIBLE);
        hoursLabel.setVisibility(event.refreshing ? View.GONE : View.VISIBLE);
        minutesLabel.setVisibility(event.refreshing ? View.GONE : View.VISIBLE);
        secondsLabel.setVisibility(!event.refreshing ? View.VISIBLE : View.GONE);

        if (!event.refreshing) {
            // The spins-left crouton appears only for this screen's own requests; refreshes that
            // use a null tag are skipped.
            if (getUniqueAndPersistentTag().equals(event.tag)) {
                showSpinsLeftCrouton(wheelData.getSpinCount());
            }

            // With no spins left, counter events are started; they feed onWheelCounterEvent.
            if (!wheelData.canPlay()) {
                wheelData.requestCounterEvents();
            }
        }

        updateUI();
    }

    @Subscribe
    protected void onWheelCounterEvent(WheelData.WheelCounterEvent event) {

        if (event.millisUntilFinished != WheelData.WheelCounterEvent.NO_COUNTDOWN) {
            // Joda splits the milliseconds into hour, minute and second fields; 3,725,000 ms shows
            // as 1, 2 and 5.
            Period p = new Period(event.millisUntilFinished);
            hoursText.setText(String.valueOf(p.getHours()));
            minutesText.setText(String.valueOf(p.getMinutes()));
            secondsText.setText(String.valueOf(p.getSeconds()));
        }
    }

    @Subscribe
    protected void onConnectionStateChangedEvent(ConnectionStateReceiver.ConnectionStateChangedEvent event) {

        // A reconnect clears the spin error, refreshes the spin data and re-requests prizes if the
        // wheel still has none; a disconnect only refreshes the UI.
        if (event.isConnected) {
            wonPrizeRequestError = false;

            wheelData.requestSpinData(getUniqueAndPersistentTag(), false);

            if (!wheelView.arePrizesInitialized()) {
                wheelItemsRequestInProgress = true;
                wheelData.requestAvailablePrizesData(getUniqueAndPersistentTag(), wheelView.getIconWidthPx(), wheelView.getIconHeightPx());
            }
        }

        updateUI();
    }

    @Click(R.id.messages_button)
    protected void messagesButtonClick() {
        DealsActivity_.intent(this).startMessages(true).start();
        // finishAffinity also closes the activities below this one that share its affinity, which
        // leaves the deals screen on top.
        finishAffinity();
    }

    @Click(R.id.bottom_popup)
    protected void closeSecoendSpinPopup() {
        bottomPopupVisible = false;
        updateUI();
    }

    @Click(R.id.secondary_info_sign_in)
    protected void signinButtonClick() {
        Tools.LoginToDeals(this);
    }

    @Click(R.id.help_button)
    protected void helpButtonClick() {
        WheelHelpActivity_.intent(this).startForResult(1);
    }

    @Click(R.id.bonus_spin_button)
    protected void bonusSpinButtonClick() {
        analyticsData.reportEvent(this, R.string.analytics_wheel_second_spin_clicked);
        DealsActivity_.intent(this).start();
        finishAffinity();
    }

    @Click(R.id.wheel_terms_and_condition_btn)
    protected void termsAndConditionsBtnClick() {
        analyticsData.reportEvent(this, R.string.analytics_wheel_second_spin_clicked);
        WheelHelpActivity_.intent(this).helpType(WheelHelpActivity.TERMS_AND_CONS).startForResult(1);
    }

    /**
     * AndroidAnnotations runs this on the UI thread 1000 ms after it is called, so the wheel's
     * final position stays on screen briefly.
     */
    @UiThread(delay = 1000)
    protected void delayedShowPrize() {
        PrizeActivity_.intent(this).prize(wonPrize).start();
        waitingToShowPrize = false;
        restoreFreeSpinOnResume = true;

        // Rich-reward prizes close the wheel screen, so the user does not come back to it.
        if ( wonPrize.getClaimFlow().equals(WheelPrize.ClaimFlow.RICH_REWARD) ) {
            finish();
        }
    }

    protected void updateUI() {

        wheelProgress.setVisibility(wheelItemsRequestInProgress ? View.VISIBLE : View.GONE);

        // Logged-out users see the sign-in panel and a locked grey wheel, and the messages button
        // is hidden.
        if (!BaseApp_.getInstance().profilePrefs.isLogged().get()) {

            showSecondaryInfoPanel(secondarySignInPanel);

            wheelView.setLocked(true);
            wheelView.setMonochrome(true);

            messagesButton.setVisibility(View.GONE);

        } else {
            boolean connectionState = true;

            // The screen counts as offline only when there is no internet and the connection class
            // is also poor.
            if (!Tools.isConnectedToInternet() && connectionClassReceiver.isConnectionPoor()) {
                connectionState = false;
            }

            boolean canPlay = wheelData.canPlay();
            // The one-second wait before the prize screen counts as in progress, so the
            // during-lottery panel stays up.
            boolean isLotteryInProgress = wheelView.isLotteryInProgress() || waitingToShowPrize;

            final View currentInfoPanel;
            boolean showWheelPfp = false;

            // Priority order: offline, then loading, then lottery running, then spin available or
            // countdown.
            if (!connectionState) {
                currentInfoPanel = secondaryOfflineInPanel;
            } else if (wheelItemsRequestInProgress) {
                currentInfoPanel = secondaryLotteryLoading;
            } else if (isLotteryInProgress) {
                currentInfoPanel = secondaryDuringLottery;
            } else {
                if (canPlay) {
                    currentInfoPanel = secondarySpinAvailablePanel;
                    showWheelPfp = false;
                } else {
                    currentInfoPanel = secondaryCountdownInPanel;
                    showWheelPfp = false;
                }
            }

            wheelPfpAdIv.setVisibility(showWheelPfp ? View.VISIBLE : View.GONE);

            showSecondaryInfoPanel(currentInfoPanel);

            // The popup needs a non-refreshing count, no lottery, no share, no cheat flag, no
            // spins left and no spin error.
            bottomPopup.setVisibility(bottomPopupVisible && !isLotteryInProgress
                    && !wheelData.shared()
                    && !wheelData.cheatDetected()
                    && !canPlay && !wonPrizeRequestError ? View.VISIBLE : View.GONE);

            boolean locked = !connectionState || !canPlay || wheelItemsRequestInProgress || wonPrizeRequestError;

            // While waiting to show a prize the wheel is locked but keeps its colour. After a last
            // spin, for example, canPlay is false and waiting is true, so locked but coloured;
            // when waiting clears, it turns grey.
            wheelView.setLocked(waitingToShowPrize || locked);
            wheelView.setMonochrome((locked && !waitingToShowPrize) || wonPrizeRequestError);

            messagesButton.setVisibility(View.VISIBLE);

            // The messages and help buttons are disabled while a spin, its result or the prize
            // list is pending, or after a spin error.
            boolean buttonsEnabled = !isLotteryInProgress && !wonPrizeRequestError && !waitingToShowPrize && !wheelItemsRequestInProgress;

            messagesButton.setEnabled(buttonsEnabled);
            helpButton.setEnabled(buttonsEnabled);
        }
    }

    /**
     * Passing null hides every panel.
     */
    private void showSecondaryInfoPanel(@Nullable final View newInfoPanel) {

        currentSecondaryInfoPanel = newInfoPanel;
        boolean somethingFadedOut = false;

        for (final View infoPanel : secondaryInfoPanels) {
            // Each other panel that is still showing fades out over 200 ms and is set to GONE when
            // its animation ends.
            if (newInfoPanel != infoPanel && infoPanel.getVisibility() != View.GONE) {
                final Animation fadeout = AnimationUtils.loadAnimation(WheelActivity.this, R.anim.fadeout);
                fadeout.setDuration(200);
                fadeout.setAnimationListener(new AnimationListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        infoPanel.setVisibility(View.GONE);
                    }
                });
                infoPanel.startAnimation(fadeout);
                somethingFadedOut = true;
            }
        }

        if (newInfoPanel != null && newInfoPanel.getVisibility() != View.VISIBLE) {
            final Animation fadein = AnimationUtils.loadAnimation(WheelActivity.this, R.anim.fadein);
            fadein.setDuration(200);
            // The fade-in waits 200 ms when another panel is fading, so two panels never fade at
            // once.
            fadein.setStartOffset(somethingFadedOut ? 200 : 0);
            fadein.setAnimationListener(new AnimationListenerAdapter() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (currentSecondaryInfoPanel == newInfoPanel) {
                        newInfoPanel.setVisibility(View.VISIBLE);
                    }
                }
            });
            newInfoPanel.startAnimation(fadein);
        }
    }

    protected void showSpinsLeftCrouton(int spinsCount) {

        // Skipped only when there is no internet and the connection is poor.
        if (Tools.isConnectedToInternet() || !connectionClassReceiver.isConnectionPoor()) {

            final String info;
            // Zero gives "No spins available", 1 gives "1 spin available" and 3 gives "3 spins
            // available".
            info = spinsCount == 0 ? "No spins available"
                    : String.format("%d spin%s available", spinsCount, spinsCount > 1 ? "s" : "");

            // Existing croutons are cleared so that messages do not stack up.
            croutonManager.clearAllCroutons();
            showCrouton(info, CROUTON_DEFAULT);
        }
    }
}
