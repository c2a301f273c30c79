/*
 * Runs the prize-wheel screen. It asks WheelData for spin counts and the prize list, takes the
 * results back as bus events matched against the fragment's persistent tag, and passes them to
 * WheelView. The instance-state flags are the shared state: items loading, result in flight,
 * result error, waiting to show the prize and popup allowed. Each lifecycle step and event handler
 * changes some of them and then calls updateUI. From the flags, updateUI picks the one secondary
 * info panel to show, sets the bottom popup and decides whether the wheel is locked and greyed. A
 * spin goes from lottery start, which requests the result, to wheel stop, which launches the prize
 * screen after a delay, to a free spin restored on the next resume.
 */
package com.syromex.bigdl.view.wheel;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.Logger;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.app.ConnectionClassReceiver;
import com.syromex.bigdl.core.app.ConnectionStateReceiver;
import com.syromex.bigdl.core.model.PrizeCategory;
import com.syromex.bigdl.core.net.BDVolley;
import com.syromex.bigdl.core.utils.AnimationListenerAdapter;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.analytics.GoogleAnalyticsScreen;
import com.syromex.bigdl.data.location.LocationData;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.data.wheel.WheelData;
import com.syromex.bigdl.extra.events.NavPosition;
import com.syromex.bigdl.extra.events.SelectBottomNavPositionEvent;
import com.syromex.bigdl.extra.tabsadapters.WheelTabsAdapter;
import com.syromex.bigdl.extra.utils.BDUtils;
import com.syromex.bigdl.view.preferences.AppsFlyerPrefs_;
import com.syromex.bigdl.view.referafriend.RAFInitialActivity_;
import com.pgssoft.gimbus.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.LongClick;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.joda.time.Period;

/**
 * The annotations give the layout, options menu and analytics screen. The generated subclass
 * injects the views, beans and preferences below and wires up the click, subscribe, background and
 * UI-thread methods.
 */
@EFragment(R.layout.fragment_wheel)
@OptionsMenu(R.menu.menu_wheel_fragment)
@GoogleAnalyticsScreen(R.string.analytics_screen_wheelfragemnt)
public class WheelFragment extends BaseFragment {

    @ViewById(R.id.text_hours)
    protected TextView hoursText;
    @ViewById(R.id.text_minutes)
    protected TextView minutesText;
    @ViewById(R.id.text_seconds)
    protected TextView secondsText;

    @ViewById(R.id.label_hours)
    protected TextView hoursLabel;
    @ViewById(R.id.label_minutes)
    protected TextView minutesLabel;
    @ViewById(R.id.label_seconds)
    protected TextView secondsLabel;

    @ViewById(R.id.refresh_progress)
    protected ProgressBar countdownRefreshProgress;

    @ViewById(R.id.bonus_spin_button)
    protected View bonusSpinButton;

    @Bean
    protected WheelData wheelData;

    @ViewById(R.id.text_spins_left)
    protected TextView spinsLeftText;
    @Bean
    protected ConnectionClassReceiver connectionClassReceiver;
    @ViewById(R.id.wheel_progress)
    protected ProgressBar wheelProgress;
    @ViewById(R.id.wheel_view)
    protected WheelView wheelView;

    @ViewById(R.id.bottom_popup)
    protected View bottomPopup;
    @ViewById(R.id.wheel_area)
    protected View wheelArea;
    @ViewById(R.id.info_area)
    protected View infoArea;

    @ViewById(R.id.blur_view)
    protected ImageView blurView;

    @ViewById(R.id.secondary_info_panel)
    protected View secondaryInfoPanel;

    @ViewById(R.id.secondary_info_sign_in)
    protected View secondarySignInPanel;

    @ViewById(R.id.secondary_info_lottery_loading)
    protected View secondaryLotteryLoading;

    @ViewById(R.id.secondary_info_spin_available)
    protected View secondarySpinAvailablePanel;

    @ViewById(R.id.secondary_info_offline)
    protected View secondaryOfflineInPanel;

    @ViewById(R.id.secondary_info_countdown)
    protected View secondaryCountdownInPanel;

    @ViewById(R.id.secondary_info_during_lottery)
    protected View secondaryDuringLottery;

    @ViewById(R.id.wheel_terms_and_condition_btn)
    protected Button wheelTermsAndConditionsBtn;

    @ViewById(R.id.second_free_spin_1)
    protected TextView secondFreeSpin1;

    @ViewById(R.id.second_free_spin_2)
    protected TextView secondFreeSpin2;

    @Pref
    protected AppsFlyerPrefs_ appsFlyerPrefs;


    /**
     * True while the prize list request is pending; it shows the wheel spinner and selects the
     * loading panel. It is cleared when a PrizesListEvent with this fragment's tag arrives, or at
     * once when offline.
     */
    @InstanceState
    protected boolean wheelItemsRequestInProgress = false;

    /**
     * Set when a spin starts and cleared when the spin result event arrives; while it is true, a
     * pending item load does not lock the wheel on its own.
     */
    @InstanceState
    protected boolean wonPrizeRequestInProgress = false;

    /**
     * Set on every SpinCountDataEvent once refreshing is done, and cleared by the spend button.
     * The popup also needs no spin available, no lottery, no result error and no cheat flag.
     */
    @InstanceState
    protected boolean bottomPopupVisible = false;

    /**
     * Set when a spin result arrives without a prize. It locks and greys the wheel and hides the
     * bottom popup until the dialog's OK or a reconnect clears it.
     */
    @InstanceState
    protected boolean wonPrizeRequestError = false;

    /**
     * Prize returned by the spin request, kept across recreation; while it is non-null,
     * onActivityCreated skips all data requests. It is cleared once the prize screen is launched.
     */
    @InstanceState
    protected WheelPrize wonPrize = null;

    /**
     * True from the wheel stopping until the prize screen opens. It counts as lottery in progress
     * and keeps the wheel locked, but not greyed.
     */
    @InstanceState
    protected boolean waitingToShowPrize = false;

    @Bean
    MemberData memberData;

    /**
     * Set when the prize screen is launched, so that the next onResume calls freeSpin once and
     * then clears it.
     */
    @InstanceState
    protected boolean restoreFreeSpinOnResume = false;

    @ViewById(R.id.wheel_pfp_ad_iv)
    protected View wheelPfpAdIv;

    @InstanceState
    protected Bundle intanceState;

    /**
     * All switchable info panels, refilled in afterViews; showSecondaryInfoPanel fades out each
     * one that is not the chosen panel.
     */
    protected List<View> secondaryInfoPanels = new ArrayList<>();
    /**
     * The panel most recently chosen; a delayed fade-in only makes its view visible if it is still
     * this panel.
     */
    protected View currentSecondaryInfoPanel = null;

    @SystemService
    protected Vibrator vibrator;

    @Bean
    protected LocationData locationData;

    /**
     * Cancelled and cleared at the start of every SpinCountDataEvent.
     */
    protected CountDownTimer untilNextSpinTimer;

    @Bean
    AnalyticsData analyticsData;

    /**
     * Non-null while the invite-sent dialog is open; the error and spin-count dialogs are skipped
     * then, so they do not stack on top of it.
     */
    private AlertDialog friendsInvitationDialog;

    public static void start(Context context) {
        WheelActivity_.intent(context).start();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the annotated options menu and its refer item handler to take effect.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Skipped when offline or when a prize is already held from saved state, so a restore that
        // happens mid-result does not refetch. The second argument is true only on a fresh
        // creation.
        if (Tools.isConnectedToInternet() && wonPrize == null) {
            wheelData.requestSpinData(getUniqueAndPersistentTag(), savedInstanceState == null);

            // The prize list is fetched only when WheelView has none, sized to its icon width and
            // height in pixels.
            if (!wheelView.arePrizesInitialized()) {
                wheelItemsRequestInProgress = true;
                wheelData.requestAvailablePrizesData(getUniqueAndPersistentTag(),
                        wheelView.getIconWidthPx(),
                        wheelView.getIconHeightPx());
            }
        } else {
            // Offline: clear the flag so that a restored true value does not leave the spinner and
            // loading panel showing.
            wheelItemsRequestInProgress = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Guests get the wheel shifted 150 dp to the left, converted to pixels by display density;
        // for example, -150 dp at density 2.0 becomes -300 px.
        final float moveLeftBy = !memberData.isUserLogged() ? -150 : 0;
        ((ViewGroup.MarginLayoutParams) wheelArea.getLayoutParams())
                .leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, moveLeftBy,
                getResources().getDisplayMetrics()
        );

        // The flag is set by delayedShowPrize; the free spin runs here, once the user comes back
        // from the prize screen.
        if (restoreFreeSpinOnResume) {
            restoreFreeSpinOnResume = false;
            wheelView.freeSpin();
        }

        updateUI();

        // reset so we could show the message again
        spinCountMessageWasShown = false;
    }

    @AfterViews
    protected void afterViews() {
        // Cleared first so that a recreated view does not keep references to the old panel views.
        secondaryInfoPanels.clear();
        secondaryInfoPanels.add(secondarySignInPanel);
        secondaryInfoPanels.add(secondaryLotteryLoading);
        secondaryInfoPanels.add(secondarySpinAvailablePanel);
        secondaryInfoPanels.add(secondaryOfflineInPanel);
        secondaryInfoPanels.add(secondaryCountdownInPanel);
        secondaryInfoPanels.add(secondaryDuringLottery);

        // OR keeps the button's existing paint flags and adds underline.
        wheelTermsAndConditionsBtn.setPaintFlags(wheelTermsAndConditionsBtn.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);

        wheelView.setEventsListener(new WheelView.EventsListener() {
            @Override
            public void onLotteryStart() {
                analyticsData.reportEvent(getActivity(), R.string.analytics_wheel_spins);
                // Marks the result request as in flight before sending it, so that updateUI does
                // not lock the wheel for an item load during the spin.
                wonPrizeRequestInProgress = true;
                wheelData.requestSpinTheWheel(getNewUniqueAndPersistentTag(),
                        locationData.getLastKnownLocation(),
                        wheelView.getPrizes());
                vibrator.vibrate(200);
                updateUI();
            }

            @Override
            public void onLotteryFinished() {

                // The first-spin tracking event is sent only once, because the preference is
                // switched to false before the event is sent.
                if (appsFlyerPrefs.isFirstTimeSpin().get()) {
                    appsFlyerPrefs.isFirstTimeSpin().put(false);

                    Map<String, Object> eventValues = new ArrayMap<>();
                    eventValues.put("spin the wheel", "first time");
                    AppsFlyerLib.getInstance().trackEvent(getActivity().getApplicationContext(),
                            "spin the wheel first time", eventValues);
                }

                // Set before updateUI so the wheel stays locked and the lottery panel stays up
                // during the delay before the prize screen.
                waitingToShowPrize = true;
                updateUI();

                // hard refresh spin count after spin
                wheelData.requestSpinData(null, true);

                // Returns at once; the prize screen opens about one second later on the UI thread.
                delayedShowPrize();
            }

            @Override
            public void onFlipperAndPinCollision() {
                vibrator.vibrate(100);
            }
        });

        // With no connection or a poor one, no item load is treated as pending.
        if (!Tools.isConnectedToInternet() || connectionClassReceiver.isConnectionPoor()) {
            wheelItemsRequestInProgress = false;
        }

        updateUI();
    }

    @OptionsItem(R.id.menu_item_refer_a_friend)
    protected void onReferAFriend() {
        if (memberData.isUserLogged()) {
            // Request code 200 sends the result back to onActivityResult(200).
            RAFInitialActivity_.intent(this).startForResult(200);
            analyticsData.reportEvent(this, R.string.analytics_wheel_raf);
            BaseApp.eventBus.post(new SelectBottomNavPositionEvent(NavPosition.WHEEL, 0, true));
        } else {
            BDUtils.startLoginFlow(getActivity());
        }
    }

    @Subscribe
    protected void onPrizesListEvent(final WheelData.PrizesListEvent event) {
        // Events carrying other tags are ignored, so another screen's request cannot clear this
        // flag.
        if (getUniqueAndPersistentTag().equals(event.tag)) {
            wheelItemsRequestInProgress = false;
            if (event.prizesList != null) {

                // One extra slot for the fake item; for example, 7 prizes from the server become 8
                // categories, with the fake item at index 7.
                final PrizeCategory[] categories =
                        new PrizeCategory[event.prizesList.length + 1];

                System.arraycopy(event.prizesList, 0,
                        categories, 0, event.prizesList.length);

                // used to display fake prize item on wheel area
                categories[event.prizesList.length] = PrizeCategory.buildFakePrizeCategory();

                wheelView.setPrizes(categories);
            } else {
                // A null list means the load failed; the loading flag is still cleared, so the
                // spinner goes away.
                new AlertDialog.Builder(getActivity())
                        .setMessage("Couldn't load list of prizes!\nPlease try again later.")
                        .setNegativeButton(R.string.ok, null)
                        .show();
            }

            updateUI();
        }
    }

    @Subscribe
    protected void onWheelSpunPrizeEvent(WheelData.WheelSpunPrizeEvent event) {
        if (getUniqueAndPersistentTag().equals(event.tag)) {
            wonPrizeRequestInProgress = false;

            // With a prize, WheelView is given the outcome to stop on; without one, the error flag
            // locks and greys the wheel.
            if (event.wonPrize != null) {
                wonPrize = event.wonPrize;
                wheelView.setWonPrize(event.wonPrize);
            } else {
                wonPrizeRequestError = true;
                // Returns before updateUI while the invite dialog is open, leaving the error flag
                // set for the next refresh.
                if (friendsInvitationDialog != null) {
                    return;
                }

                String message = "Oops we have lost internet connection!\nPlease try again.";
                if (event.message != null) {
                    message = event.message;
                }

                // OK clears the error, lets the wheel spin freely again, removes the blur and
                // refreshes the UI.
                new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                        .setMessage(message)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                wonPrizeRequestError = false;
                                wheelView.freeSpin();
                                setBlurView(false);
                                updateUI();
                            }
                        })
                        .show();

                // The blur sits behind the error dialog until its OK is pressed.
                setBlurView(true);
            }

            updateUI();
        }
    }

    private void setBlurView(boolean enable) {
        blurView.setVisibility(enable ? View.VISIBLE : View.GONE);
    }


    @OnActivityResult(200)
    public void onActivityResult(final int resultCode) {
        if (resultCode == Activity.RESULT_OK) {


                // Shown only when the invite screen returns RESULT_OK. It cannot be cancelled, and
                // the field is cleared on OK so later dialogs can be shown again.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                        .setTitle(R.string.invite_was_sent)
                        .setCancelable(false)
                        .setMessage(R.string.get_5_free_spins_info)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                friendsInvitationDialog = null;
                            }
                        });

                friendsInvitationDialog = alertDialog.show();

        }
    }

    /**
     * Limits the no-spins message to one dialog per resume; onResume resets it.
     */
    private boolean spinCountMessageWasShown = false;

    @Subscribe
    protected void onSpinCountDataEvent(WheelData.SpinCountDataEvent event) {
        if (untilNextSpinTimer != null) {
            untilNextSpinTimer.cancel();
            untilNextSpinTimer = null;
        }

        // The bottom popup becomes allowed again whenever a count update finishes.
        bottomPopupVisible = !event.refreshing;

        countdownRefreshProgress.setVisibility(event.refreshing
                ? View.VISIBLE
                : View.GONE);

        // The countdown digits and labels are hidden while refreshing, and the progress bar takes
        // their place.
        hoursText.setVisibility(event.refreshing ? View.GONE : View.VISIBLE);
        minutesText.setVisibility(event.refreshing ? View.GONE : View.VISIBLE);
        secondsText.setVisibility(event.refreshing ? View.GONE : View.VISIBLE);
        hoursLabel.setVisibility(event.refreshing ? View.GONE : View.VISIBLE);
        minutesLabel.setVisibility(event.refreshing ? View.GONE : View.VISIBLE);
        secondsLabel.setVisibility(event.refreshing ? View.GONE : View.VISIBLE);

        // When the counts are final and no spin is left, counter events are requested so the
        // countdown fields tick.
        if (!event.refreshing && !wheelData.canPlay()) {

            wheelData.requestCounterEvents();

            if (event.message != null && !spinCountMessageWasShown) {
                spinCountMessageWasShown = true;
                // The flag is set even when the dialog is skipped, so this message stays hidden
                // until the next resume.
                if (friendsInvitationDialog != null) {
                    return;
                }
                new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                        .setMessage(event.message)
                        .setNegativeButton(R.string.ok, null)
                        .show();
            }
        }

        updateUI();
    }

    @Subscribe
    protected void onWheelCounterEvent(WheelData.WheelCounterEvent event) {
        // NO_COUNTDOWN marks an event with nothing to show; the fields keep their last values.
        final boolean updated = event.millisUntilFinished != WheelData.WheelCounterEvent.NO_COUNTDOWN;

        if (updated) {
            // A Period made from milliseconds fills only time fields, so hours can exceed 23. For
            // example, 3,725,000 ms gives 1 h 2 min 5 s, and 90,000,000 ms gives 25 h.
            final Period p = new Period(event.millisUntilFinished);
            hoursText.setText(String.valueOf(p.getHours()));
            minutesText.setText(String.valueOf(p.getMinutes()));
            secondsText.setText(String.valueOf(p.getSeconds()));
        }
    }

    @Subscribe
    protected void onConnectionStateChangedEvent(ConnectionStateReceiver.ConnectionStateChangedEvent event) {
        // On reconnect, clears an earlier spin error and refetches the counts and, if needed, the
        // prize list.
        if (event.isConnected) {
            wonPrizeRequestError = false;
            wheelData.requestSpinData(getUniqueAndPersistentTag(), false);

            if (!wheelView.arePrizesInitialized()) {
                wheelItemsRequestInProgress = true;
                wheelData.requestAvailablePrizesData(getUniqueAndPersistentTag(),
                        wheelView.getIconWidthPx(),
                        wheelView.getIconHeightPx());
            }
        }

        updateUI();
    }

    @Click(R.id.spend_to_use_button)
    protected void closeSecondSpinPopup() {
        // Hides the popup until the next finished count update sets the flag again.
        bottomPopupVisible = false;
        updateUI();
    }

    @Click(R.id.secondary_sign_in_button)
    protected void signinButtonClick() {
        BDUtils.startLoginFlow(getActivity());
    }

    /**
     * Runs one second after the call, on the UI thread. If the fragment is detached by then it
     * does nothing, and waitingToShowPrize and wonPrize keep their values.
     */
    @UiThread(delay = 1000)
    protected void delayedShowPrize() {
        if (isAdded()) {
            PrizeActivity_.intent(this)
                    .prize(wonPrize)
                    .start();
            waitingToShowPrize = false;
            restoreFreeSpinOnResume = true;
            // Reports only the rich-reward type, and is checked before wonPrize is cleared.
            if (wonPrize != null && wonPrize.getPrizeType().equals(WheelPrize.PrizeType.RICH_REWARD)) {
                analyticsData.reportEvent(this, R.string.analytics_wheel_rr);
            }
            wonPrize = null;
        }
    }

    protected void updateUI() {
        // Does nothing while detached, since handlers and delayed calls can arrive after the view
        // has gone.
        if (!isAdded()) return;

        wheelProgress.setVisibility(wheelItemsRequestInProgress ? View.VISIBLE : View.GONE);

        spinsLeftText.setText(createSpinsLeftText(wheelData.getSpinCount()));

        // Login state is read from the app's profile preferences here, not from memberData.
        final boolean loggedIn = BaseApp_.getInstance().profilePrefs.isLogged().get();
        if (!loggedIn) {
            showSecondaryInfoPanel(secondarySignInPanel);
            wheelView.setLocked(true);
            wheelView.setMonochrome(true);
        } else {

            final boolean connected = Tools.isConnectedToInternet()
                    || !connectionClassReceiver.isConnectionPoor();

            final boolean canPlay = wheelData.canPlay();

            final boolean isLotteryInProgress = wheelView.isLotteryInProgress() || waitingToShowPrize;

            View secondaryInfoPanel = null;

            // Panel priority: offline, then items loading, then lottery or prize pending, then
            // spin available, otherwise the countdown.
            if (!connected) {
                secondaryInfoPanel = secondaryOfflineInPanel;
                wheelPfpAdIv.setVisibility(View.GONE);
            } else if (wheelItemsRequestInProgress) {
                secondaryInfoPanel = secondaryLotteryLoading;
                wheelPfpAdIv.setVisibility(View.GONE);
            } else if (isLotteryInProgress) {
                secondaryInfoPanel = secondaryDuringLottery;
                wheelPfpAdIv.setVisibility(View.GONE);
            } else if (canPlay) {
                secondaryInfoPanel = secondarySpinAvailablePanel;
                wheelPfpAdIv.setVisibility(View.GONE);
            } else {
                secondaryInfoPanel = secondaryCountdownInPanel;
                wheelPfpAdIv.setVisibility(View.GONE);
            }

            showSecondaryInfoPanel(secondaryInfoPanel);

            showBottomPopup(canPlay, isLotteryInProgress);

            // Locks when offline, when no spin is left, on a result error, or while items load
            // with no result pending; waitingToShowPrize also locks.
            boolean shouldLock = !connected
                    || !canPlay
                    || wonPrizeRequestError
                    || (!wonPrizeRequestInProgress && wheelItemsRequestInProgress);

            wheelView.setLocked(waitingToShowPrize || shouldLock);

            // Greys the wheel for any lock except the prize wait alone, and always on error. For
            // example, canPlay false with no wait gives true; waiting with no error gives false.
            boolean lock = (shouldLock && !waitingToShowPrize) || wonPrizeRequestError;
            final boolean changed = wheelView.setMonochrome(lock);

            // Logs only a change to grey while a spin is allowed and the connection check passes,
            // which leaves the item-load or result-error cases.
            if (lock && changed && canPlay && connected) {
                String logEntry = "setMonochrome(true)\r\n";
                logEntry += String.format("shouldLock [%b], connected [%b], canPlay [%b], wheelItemsRequestInProgress [%b], wonPrizeRequestError [%b]\r\n",
                        shouldLock, connected, canPlay, wheelItemsRequestInProgress, wonPrizeRequestError);
                logEntry += String.format("wonPrizeRequestInProgress [%b], waitToShowPrize [%b], isConnectionPoor [%b, %s], isConnectedToInternet [%b]",
                        wonPrizeRequestInProgress, waitingToShowPrize,
                        connectionClassReceiver.isConnectionPoor(), connectionClassReceiver.getConnectionQualityName(), Tools.isConnectedToInternet());

                logString(logEntry);
            }
        }
    }

    /**
     * Runs off the UI thread so writing the log does not block the screen.
     */
    @Background
    void logString(String logEntry) {
        Logger.getInstance().addLog(Logger.getLogEntry(null, Tools.getUserAgent(), logEntry));
    }

    private void showBottomPopup(boolean canPlay, boolean isLotteryInProgress) {
        // The popup text follows shared(): invite wording when true, share wording otherwise;
        // bottomPopupClick branches the same way.
        if (wheelData.shared()) {
            secondFreeSpin1.setText(R.string.second_free_invite_spin_1);
            secondFreeSpin2.setText(R.string.second_free_invite_spin_2);

        } else {
            secondFreeSpin1.setText(R.string.second_free_share_spin_1);
            secondFreeSpin2.setText(R.string.second_free_share_spin_2);
        }

        bottomPopup.setVisibility(bottomPopupVisible
                && !isLotteryInProgress
                && !wheelData.cheatDetected()
                && !canPlay
                && !wonPrizeRequestError ? View.VISIBLE : View.GONE);
    }

    protected String createSpinsLeftText(int spinsAmount) {
        // Exactly 1 takes the singular string; 0 and every other count take the plural, for
        // example "0 " followed by the plural text.
        return spinsAmount == 1
                ? spinsAmount + " " + getString(R.string.spins_left_single)
                : spinsAmount + " " + getString(R.string.spins_left_plural);
    }

    @Click(R.id.wheel_terms_and_condition_btn)
    protected void termsAndConditionsBtnClick() {
        WheelHelpActivity_.intent(this)
                .helpType(WheelHelpActivity.TERMS_AND_CONS)
                .startForResult(1);
    }

    @Click(R.id.bottom_popup)
    protected void bottomPopupClick() {
        if (wheelData.shared()) {
            RAFInitialActivity_.intent(this).startForResult(200);
        } else {
            analyticsData.reportEvent(this, R.string.analytics_wheel_second_spin_clicked);
            BaseApp.eventBus.post(new SelectBottomNavPositionEvent(NavPosition.DEALS));
        }
    }

    @LongClick(R.id.wheel_terms_and_condition_btn)
    protected void longPresTerms() {

    }

    /**
     * Passing null fades out every visible panel and shows none.
     */
    private void showSecondaryInfoPanel(@Nullable final View infoPanel) {

        final int FADE_TIME_IN_MS = 200;

        boolean isPreviousHiding = false;
        currentSecondaryInfoPanel = infoPanel;

        // Each other panel that is not already GONE fades out and is set to GONE when its
        // animation ends.
        for (final View inactiveInfoPanel : secondaryInfoPanels) {
            if (infoPanel != inactiveInfoPanel) {
                if (inactiveInfoPanel.getVisibility() != View.GONE) {
                    Animation fadeout = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
                    fadeout.setDuration(FADE_TIME_IN_MS);
                    fadeout.setAnimationListener(new AnimationListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            inactiveInfoPanel.setVisibility(View.GONE);
                        }
                    });
                    inactiveInfoPanel.startAnimation(fadeout);
                    isPreviousHiding = true;
                }
            }
        }

        // When something is fading out, the fade-in starts after a 200 ms offset so the two do not
        // overlap.
        if (infoPanel != null && infoPanel.getVisibility() != View.VISIBLE) {
            Animation fadein = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
            fadein.setDuration(FADE_TIME_IN_MS);
            fadein.setStartOffset(!isPreviousHiding ? 0 : FADE_TIME_IN_MS);
            fadein.setAnimationListener(new AnimationListenerAdapter() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // A newer call may pick another panel during the offset; in that case this
                    // view stays hidden.
                    if (currentSecondaryInfoPanel == infoPanel) {
                        infoPanel.setVisibility(View.VISIBLE);
                    }
                }
            });

            infoPanel.startAnimation(fadein);
        }
    }

    @Subscribe
    public void onUpdateTabEvent(WheelTabsAdapter.UpdateWheelTabsEvent event) {
        // Position 0 forces a spin-count refresh; any other position cancels spin loading through
        // BDVolley.
        switch (event.position) {
            case 0: //Wheel Tab active
                wheelData.requestSpinData(null, true);
                break;
            default: //Wheel tab was hidden, cancel loading
                BDVolley.cancelSpinsLoading();
                break;
        }
    }
}
