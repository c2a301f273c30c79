/*
 * Extends the wheel fragment with dependency setup, view binding, click and menu handling, saved
 * state and threading around the base class's own logic. In onCreate, init_ fills the injected
 * fields and registers this fragment as a view-change listener while its own notifier is
 * installed, then restores saved fields before the base onCreate runs. onCreateView keeps the root
 * view so findViewById can resolve against it. onViewCreated then fires the notifier, whose
 * onViewChanged callback binds the view fields, attaches handlers and calls afterViews.
 * delayedShowPrize and logString run the base versions later on the main thread or on a background
 * executor.
 */
package com.syromex.bigdl.view.wheel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.ConnectionClassReceiver_;
import com.syromex.bigdl.data.analytics.AnalyticsData_;
import com.syromex.bigdl.data.analytics.GoogleAnalyticsScreen;
import com.syromex.bigdl.data.location.LocationData_;
import com.syromex.bigdl.data.member.MemberData_;
import com.syromex.bigdl.data.wheel.WheelData_;
import com.syromex.bigdl.view.preferences.AppsFlyerPrefs_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@GoogleAnalyticsScreen(R.string.analytics_screen_wheelfragemnt)
public final class WheelFragment_
    extends WheelFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects the listeners registered during init_ and is fired once from onViewCreated, after
     * the root view exists.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bound to the main looper, so delayed callbacks run on the UI thread whichever thread posts
     * them.
     */
    private android.os.Handler handler_ = new android.os.Handler(Looper.getMainLooper());
    /**
     * Root view from onCreateView; it is null before creation and after onDestroyView, and
     * findViewById then returns null.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this fragment's notifier so the registration inside init_ attaches to it, and
        // puts the previous one back afterwards. init_ runs before super.onCreate so the base
        // onCreate already sees injected fields and restored state.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Lookups resolve only inside the kept root view; this is the HasViews passed to
     * onViewChanged.
     */
    @Override
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null view from the base class wins; otherwise fragment_wheel is inflated without
        // attaching it, because the fragment manager attaches the returned view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_wheel, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before super so lookups after view destruction return null instead of touching
        // the old hierarchy.
        contentView_ = null;
        super.onDestroyView();
    }

    /**
     * Uses getActivity(), so it needs the fragment to be attached, which holds during onCreate.
     */
    private void init_(Bundle savedInstanceState) {
        appsFlyerPrefs = new AppsFlyerPrefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        vibrator = ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE));
        connectionClassReceiver = ConnectionClassReceiver_.getInstance_(getActivity());
        locationData = LocationData_.getInstance_(getActivity());
        wheelData = WheelData_.getInstance_(getActivity());
        analyticsData = AnalyticsData_.getInstance_(getActivity());
        memberData = MemberData_.getInstance_(getActivity());
        // Without this flag the options-menu callbacks below are never invoked.
        setHasOptionsMenu(true);
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the base onViewCreated, so binding in onViewChanged happens once the
        // hierarchy is in place.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static WheelFragment_.FragmentBuilder_ builder() {
        return new WheelFragment_.FragmentBuilder_();
    }

    /**
     * Each lookup yields null when the layout lacks that id. Listeners are attached only to views
     * that were found, and afterViews is called last so the base class sees every field already
     * bound.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        secondFreeSpin2 = ((TextView) hasViews.findViewById(R.id.second_free_spin_2));
        minutesLabel = ((TextView) hasViews.findViewById(R.id.label_minutes));
        secondaryLotteryLoading = hasViews.findViewById(R.id.secondary_info_lottery_loading);
        countdownRefreshProgress = ((ProgressBar) hasViews.findViewById(R.id.refresh_progress));
        minutesText = ((TextView) hasViews.findViewById(R.id.text_minutes));
        infoArea = hasViews.findViewById(R.id.info_area);
        bottomPopup = hasViews.findViewById(R.id.bottom_popup);
        secondarySpinAvailablePanel = hasViews.findViewById(R.id.secondary_info_spin_available);
        hoursLabel = ((TextView) hasViews.findViewById(R.id.label_hours));
        secondaryDuringLottery = hasViews.findViewById(R.id.secondary_info_during_lottery);
        secondaryOfflineInPanel = hasViews.findViewById(R.id.secondary_info_offline);
        hoursText = ((TextView) hasViews.findViewById(R.id.text_hours));
        wheelPfpAdIv = hasViews.findViewById(R.id.wheel_pfp_ad_iv);
        secondaryCountdownInPanel = hasViews.findViewById(R.id.secondary_info_countdown);
        wheelView = ((WheelView) hasViews.findViewById(R.id.wheel_view));
        secondsText = ((TextView) hasViews.findViewById(R.id.text_seconds));
        secondsLabel = ((TextView) hasViews.findViewById(R.id.label_seconds));
        wheelProgress = ((ProgressBar) hasViews.findViewById(R.id.wheel_progress));
        wheelTermsAndConditionsBtn = ((Button) hasViews.findViewById(R.id.wheel_terms_and_condition_btn));
        bonusSpinButton = hasViews.findViewById(R.id.bonus_spin_button);
        secondFreeSpin1 = ((TextView) hasViews.findViewById(R.id.second_free_spin_1));
        secondarySignInPanel = hasViews.findViewById(R.id.secondary_info_sign_in);
        secondaryInfoPanel = hasViews.findViewById(R.id.secondary_info_panel);
        wheelArea = hasViews.findViewById(R.id.wheel_area);
        blurView = ((ImageView) hasViews.findViewById(R.id.blur_view));
        spinsLeftText = ((TextView) hasViews.findViewById(R.id.text_spins_left));
        if (wheelTermsAndConditionsBtn != null) {
            wheelTermsAndConditionsBtn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    WheelFragment_.this.termsAndConditionsBtnClick();
                }

            }
            );
            wheelTermsAndConditionsBtn.setOnLongClickListener(new View.OnLongClickListener() {


                @Override
                public boolean onLongClick(View view) {
                    WheelFragment_.this.longPresTerms();
                    // Returning true consumes the long press, so the plain click handler does not
                    // also fire for it.
                    return true;
                }

            }
            );
        }
        // The close and sign-in buttons are not kept in fields; they are looked up only to attach
        // their handlers.
        View view_close_button = hasViews.findViewById(R.id.close_button);
        if (view_close_button != null) {
            view_close_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    WheelFragment_.this.closeSecondSpinPopup();
                }

            }
            );
        }
        View view_signin_button = hasViews.findViewById(R.id.signin_button);
        if (view_signin_button != null) {
            view_signin_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    WheelFragment_.this.signinButtonClick();
                }

            }
            );
        }
        if (bonusSpinButton!= null) {
            bonusSpinButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    WheelFragment_.this.bottomPopupClick();
                }

            }
            );
        }
        afterViews();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The wheel menu is inflated before super so the base class can still adjust its items.
        inflater.inflate(R.menu.menu_wheel_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean _result_;
        // Only the refer-a-friend item is handled here; any other item goes to the base class and
        // returns its result.
        if (item.getItemId() == R.id.action_refer_friend) {
            onReferAFriend();
            _result_ = true;
        } else {
            _result_ = super.onOptionsItemSelected(item);
        }
        return _result_;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each key must match the key read in restoreSavedInstanceState_ exactly, or that field
        // silently comes back as false or null.
        outState.putBoolean("wonPrizeRequestError", wonPrizeRequestError);
        outState.putBoolean("bottomPopupVisible", bottomPopupVisible);
        outState.putBoolean("wheelItemsRequestInProgress", wheelItemsRequestInProgress);
        outState.putParcelable("wonPrize", wonPrize);
        outState.putBoolean("wonPrizeRequestInProgress", wonPrizeRequestInProgress);
        outState.putBundle("intanceState", intanceState);
        outState.putBoolean("restoreFreeSpinOnResume", restoreFreeSpinOnResume);
        outState.putBoolean("waitingToShowPrize", waitingToShowPrize);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // The bundle is null on first creation, so every field keeps its default. A missing
        // boolean key reads as false, and a missing parcelable or bundle reads as null.
        if (savedInstanceState!= null) {
            wonPrizeRequestError = savedInstanceState.getBoolean("wonPrizeRequestError");
            bottomPopupVisible = savedInstanceState.getBoolean("bottomPopupVisible");
            wheelItemsRequestInProgress = savedInstanceState.getBoolean("wheelItemsRequestInProgress");
            wonPrize = savedInstanceState.getParcelable("wonPrize");
            wonPrizeRequestInProgress = savedInstanceState.getBoolean("wonPrizeRequestInProgress");
            intanceState = savedInstanceState.getBundle("intanceState");
            restoreFreeSpinOnResume = savedInstanceState.getBoolean("restoreFreeSpinOnResume");
            waitingToShowPrize = savedInstanceState.getBoolean("waitingToShowPrize");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 200 is passed to the one-argument handler with the result code; other
        // codes are left to the base class.
        switch (requestCode) {
            case 200:
                onActivityResult(resultCode);
                break;
        }
    }

    @Override
    public void delayedShowPrize() {
        // Runs the base delayedShowPrize on the main thread 1000 ms after this call returns.
        handler_.postDelayed(new Runnable() {


            @Override
            public void run() {
                WheelFragment_.super.delayedShowPrize();
            }

        }
        , 1000);
    }

    @Override
    public void logString(final String log) {
        // Moves the base logging call onto a background worker. Any throwable is handed to the
        // default uncaught-exception handler so it is not lost inside the worker.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    WheelFragment_.super.logString(log);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * build() puts the collected arguments on a new instance of this subclass, so fragments
     * created through the builder get all of the wiring above.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<WheelFragment_.FragmentBuilder_, WheelFragment>
    {


        @Override
        public WheelFragment build() {
            WheelFragment_ fragment_ = new WheelFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
