/*
 * Runs the main screen: a bottom navigation bar picks one of four tab adapters held in
 * pagerAdapters, and setupPage swaps that adapter into one shared ViewPager, sets the toolbar
 * title and logo, shows or hides the sub-tab strip and the onboarding overlay, and refreshes the
 * wheel badge. Event-bus handlers and the login result can replace the rewards adapter or jump to
 * another page, and setTabLayoutPosition carries a requested sub-tab into the next tab binding or
 * resume. resetServices, run on view setup and on each new intent, starts or stops beacons and
 * registers push notifications based on login state.
 */
package com.syromex.bigdl.extra;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.IdRes;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.events.RefreshDealsAfterPermGranted;
import com.syromex.bigdl.core.gcm.GcmRegistrationIntentService;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.utils.permissions.EasyPermissions;
import com.syromex.bigdl.core.utils.permissions.PermRequestCodes;
import com.syromex.bigdl.core.view.ToolbarActivity;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.deal.CouponRedeemingService;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.data.wheel.WheelData;
import com.syromex.bigdl.extra.badges.AmountBadgeProvider;
import com.syromex.bigdl.extra.events.NavPosition;
import com.syromex.bigdl.extra.events.ScrollDealsToTopEvent;
import com.syromex.bigdl.extra.events.SelectBottomNavPositionEvent;
import com.syromex.bigdl.extra.tabsadapters.DealTabsAdapter;
import com.syromex.bigdl.extra.tabsadapters.EpointsTabsAdapter;
import com.syromex.bigdl.extra.tabsadapters.NavigtionTabAdapter;
import com.syromex.bigdl.extra.tabsadapters.SettingsTabsAdapter;
import com.syromex.bigdl.extra.tabsadapters.WheelTabsAdapter;
import com.syromex.bigdl.extra.utils.BDUtils;
import com.syromex.bigdl.extra.utils.OnPageChangeHelper;
import com.syromex.bigdl.view.epoints.EpointsUpdateTabsEvent;
import com.syromex.bigdl.view.login.LoginActivity;
import com.syromex.bigdl.view.preferences.LocationPrefs_;
import com.syromex.bigdl.view.preferences.LoginPrefs_;
import com.syromex.bigdl.view.preferences.ProfilePrefs_;
import com.pgssoft.gimbus.Subscribe;

import it.sephiroth.android.library.bottomnavigation.BottomNavigation;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import timber.log.Timber;

@EActivity
public class MainActivity extends ToolbarActivity implements BottomNavigation.OnMenuItemSelectionListener, EasyPermissions.PermissionCallbacks {

    /**
     * These indexes are used both as positions in pagerAdapters and as bottom-bar positions passed
     * to setupPage, so they must match the order of the bottom-bar items, getMenuItemName,
     * sendAnalytics and the NavPosition ordinals.
     */
    private static final int DEALS_TABS_POSITION = 0;
    private static final int WHEEL_TABS_POSITION = 1;
    private static final int EPOINTS_TABS_POSITION = 2;
    private static final int SETTING_TABS_POSITION = 3;
    /**
     * Request code that onActivityResult treats as a login outcome.
     */
    public static final int LOGIN_REQUEST = 1;
    private BluetoothAdapter mBluetoothAdapter;

    @App
    protected BaseApp app;
    @Bean
    protected MemberData memberData;
    @Bean
    protected WheelData wheelData;

    @Bean
    protected AnalyticsData analyticsData;

    @Pref
    public ProfilePrefs_ profilePrefs;

    @Pref
    LocationPrefs_ locationPrefs;

    @Pref
    LoginPrefs_ loginPrefs;

    @ViewById(R.id.toolbar)
    Toolbar toolbar;

    @ViewById(R.id.bottom_navigation)
    BottomNavigation bottomNav;
    @ViewById(R.id.view_pager)
    ViewPager viewPager;
    @ViewById(R.id.tab_layout)
    TabLayout tabLayout;

    @ViewById(R.id.onboarding_layout)
    View onBoardingView;

    /**
     * Saved across recreation so afterViews reopens the same page and onResume can resync the
     * bottom bar.
     */
    @InstanceState
    int selectedPosition = 0;

    /**
     * Last spin count taken from a non-refreshing spin event; refreshBadges shows it on the wheel
     * item.
     */
    @InstanceState
    int wheelSpinsAmount = 0;

    private boolean doubleBackToExitPressedOnce = false;
    /**
     * -1 means no sub-tab is requested; any other value is the pager item to select after the tab
     * strip is bound and on each resume.
     */
    private int setTabLayoutPosition = -1;
    List<NavigtionTabAdapter> pagerAdapters;

    @AfterViews
    protected void afterViews() {

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        bottomNav.setOnMenuItemClickListener(this);
        // The null check keeps an existing list, including a replaced rewards adapter, if
        // afterViews runs again on this instance.
        if (pagerAdapters == null) {
            pagerAdapters = new ArrayList<>();
            // add(index, element) on a growing list works only in ascending order; adding at index
            // 1 into an empty list would throw IndexOutOfBoundsException.
            pagerAdapters.add(DEALS_TABS_POSITION, new DealTabsAdapter(getSupportFragmentManager()));
            pagerAdapters.add(WHEEL_TABS_POSITION, new WheelTabsAdapter(getSupportFragmentManager()));
            pagerAdapters.add(EPOINTS_TABS_POSITION, new EpointsTabsAdapter(getSupportFragmentManager(), this));
            pagerAdapters.add(SETTING_TABS_POSITION, new SettingsTabsAdapter(getSupportFragmentManager()));

        }

        setupPage(this.selectedPosition);
        resetServices();

        // selectedPosition is read on each page change, not at registration, so the current page's
        // adapter is told; swiping to item 1 on the rewards page calls
        // pagerAdapters.get(2).update(1).
        viewPager.addOnPageChangeListener(new OnPageChangeHelper() {
            @Override
            public void onPageSelected(int position) {
                NavigtionTabAdapter adapter = pagerAdapters.get(selectedPosition);
                adapter.update(position);
            }
        });
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_main;
    }

    @Override
    public void onMenuItemSelect(@IdRes int itemId, int position, boolean fromUser) {
        setupPage(position);
        sendAnalytics(position);
    }

    @Override
    public void onMenuItemReselect(@IdRes int itemId, int position, boolean fromUser) {
        // Reselecting the deals item while its first sub-tab is showing asks the deals list to
        // scroll to the top; other reselections do nothing.
        if (position == 0 && tabLayout.getSelectedTabPosition() == 0) {
            BaseApp.eventBus.post(new ScrollDealsToTopEvent());
        }
    }

    /**
     * Order matters here: selectedPosition is set first because refreshBadges reads it, and the
     * rewards adapter's fragments are set up before the adapter is attached to the pager.
     */
    private synchronized void setupPage(int position) {

        this.selectedPosition = position;

        if (selectedPosition != WHEEL_TABS_POSITION) {
            wheelData.requestSpinData(null, true);
        }
        if (selectedPosition == DEALS_TABS_POSITION) {
            // Entering the deals page drops any pending sub-tab request and offers the location
            // permission.
            setTabLayoutPosition = -1;
            checkLocationPermission();
        }

        // The splash is added on each wheel visit until the user taps it, which sets the pref.
        if (selectedPosition == WHEEL_TABS_POSITION && !(loginPrefs.referAFriendSplashShown().get())) {
            showReferAFriendSplash();
        }
        // Clears the pager's child views from the previous adapter before the new one is attached.
        viewPager.removeAllViews();

        PagerAdapter adapter = pagerAdapters.get(position);


        if (position == EPOINTS_TABS_POSITION) {
            if (adapter instanceof EpointsTabsAdapter) {
                ((EpointsTabsAdapter) adapter).initEpointFragments();
            }
        }

        viewPager.setAdapter(adapter);
        this.setTitle(getMenuItemName(position));

        if (position == EPOINTS_TABS_POSITION) {
            toolbar.setLogo(R.drawable.ic_menu_epoints_right_padding);
            // An empty listener makes the overlay clickable, so it consumes taps instead of
            // passing them to the views underneath.
            onBoardingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // The overlay covers the rewards page only while no user profile is loaded.
            onBoardingView.setVisibility(memberData.getUserProfile() == null ? View.VISIBLE : View.GONE);
        } else {
            onBoardingView.setVisibility(View.GONE);
            toolbar.setLogo(null);
        }

        refreshBadges();

        // The sub-tab strip is shown only for pages with more than one tab; a null adapter also
        // hides it.
        if (adapter != null && adapter.getCount() > 1) {
            tabLayout.setVisibility(View.VISIBLE);
            // Binding is posted to run later on the UI thread, and the requested sub-tab is
            // applied only if it differs from the current item; with setTabLayoutPosition 1 and
            // item 0 showing, item 1 is selected.
            tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    tabLayout.setupWithViewPager(viewPager);
                    if (setTabLayoutPosition != -1 && setTabLayoutPosition != viewPager.getCurrentItem()) {
                        viewPager.setCurrentItem(setTabLayoutPosition);
                    }
                }
            });

            // The deals page uses scrollable, centred tabs; the other pages use fixed tabs that
            // fill the width.
            if (position != 0) {
                tabLayout.setTabMode(TabLayout.MODE_FIXED);
                tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            } else {
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
            }

            // The settings adapter is notified each time it is shown, so the pager re-reads its
            // pages.
            if (adapter instanceof SettingsTabsAdapter) {
                adapter.notifyDataSetChanged();
            }

        } else {
            tabLayout.setVisibility(View.GONE);

        }

    }

    protected void checkLocationPermission() {
        // The prompt is shown at most once: the pref is written before the dialog opens, so later
        // visits skip it whatever the user picks; the dialog listener requests the permission and
        // the answer comes back through onPermissionsGranted or onPermissionsDenied.
        if (selectedPosition == DEALS_TABS_POSITION && !EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (!locationPrefs.permissionAsked().get()) {
                locationPrefs.permissionAsked().put(true);
                Tools.showYesNoDialogButton(MainActivity.this, R.string.i_understand, R.string.cancel, R.string.deals_locations_perm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EasyPermissions.requestPermissions(MainActivity.this, null, PermRequestCodes.LOCATION_PERM, Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                });
            }
        }
    }

    private void showReferAFriendSplash() {
        // The splash is added to the activity's content root; tapping it removes it and records it
        // as shown.
        final ViewGroup viewGroup = (ViewGroup) findViewById(android.R.id.content);
        View v = LayoutInflater.from(this).inflate(R.layout.view_refer_a_friend_explanation, null, false);
        viewGroup.addView(v);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewGroup.removeView(v);
                loginPrefs.referAFriendSplashShown().put(true);
            }
        });
    }

    @Click(R.id.login_button)
    public void login() {
        analyticsData.reportEvent(this, R.string.analytics_epoints_sign_in);
        BDUtils.startLoginFlowFromEpoints(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Services are re-evaluated before the superclass handles the new intent, so a login
        // change is picked up without recreating the activity.
        resetServices();
        super.onNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // A second back press exits only while the flag is still set.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        showCrouton(R.string.back_to_exit, CROUTON_CONFIRMATION);

        // The flag clears after 2000 ms, so two presses within two seconds exit, while a later
        // press shows the message again.
        uiThread().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);

    }

    /**
     * Starts or stops beacons and registers push notifications depending on whether the user is logged in.
     */
    private void resetServices() {
        // Beacons start only when alarms are enabled and Bluetooth exists and is on;
        // getDefaultAdapter returns null on devices without Bluetooth, which this check covers. A
        // logged-in user also gets pending offline deals redeemed, push registration and a
        // spin-data refresh.
        if (memberData.isUserLogged()) {

            if (app.isAlarmEnabled() && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                app.startBeacons();
            } else {
                app.stopBeacons();
            }

            // The first-start flag is cleared on the first pass where the user is logged in.
            if (app.isFirstStart()) {
                app.setFirstStart(false);
            }

            CouponRedeemingService.redeemPendingOfflineDeals();

            enablePushNotifications();

            wheelData.requestSpinData(null, false);

        } else {
            app.stopBeacons();
        }
    }

    private void enablePushNotifications() {
        boolean playServices;
        // Without Play Services only a debug log is written; otherwise old tokens are deleted
        // before a new registration starts.
        playServices = Tools.CheckPlayServices(this);
        if (playServices) {
            Tools.deleteOldTokens(this);
            GcmRegistrationIntentService.startRegisterToken(this);
        } else {
            Timber.d("No valid Google Play Services APK found.");
        }


    }

    /**
     * Unknown positions fall back to the app name.
     */
    private String getMenuItemName(int position) {
        switch (position) {
            case DEALS_TABS_POSITION:
                return getString(R.string.deals);
            case WHEEL_TABS_POSITION:
                return getString(R.string.prizes);
            case EPOINTS_TABS_POSITION:
                return getString(R.string.rewards);
            case SETTING_TABS_POSITION:
                return getString(R.string.your_account);
            default:
                return getString(R.string.app_name);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Puts the bottom bar back on the saved page when the two differ, then reapplies any
        // pending sub-tab.
        if (selectedPosition != bottomNav.getSelectedIndex()) {
            bottomNav.setSelectedIndex(selectedPosition, false);
        }
        if (setTabLayoutPosition != -1)
            this.viewPager.setCurrentItem(setTabLayoutPosition);

    }

    @Subscribe
    public void updateEpointsTab(EpointsUpdateTabsEvent event) {
        // Only the list entry is replaced; the pager keeps its current adapter until setupPage
        // runs for the rewards page again.
        pagerAdapters.set(EPOINTS_TABS_POSITION, new EpointsTabsAdapter(getSupportFragmentManager(), this));
    }

    @Subscribe
    public void selectBottomNavPositionEvent(SelectBottomNavPositionEvent selectBottomNavPositionEvent) {
        // The sticky event is removed first, so it is handled once rather than redelivered on a
        // later registration.
        BaseApp.eventBus.removeStickyEvent(SelectBottomNavPositionEvent.class);
        setTabLayoutPosition = selectBottomNavPositionEvent.tabLayoutPosition;

        // With updateOnlyUpTabs set, only the sub-tab index is stored; it takes effect at the next
        // tab binding or resume.
        if (!selectBottomNavPositionEvent.updateOnlyUpTabs) {
            // The enum ordinal is used directly as a page index, so NavPosition must list pages in
            // the same order as the position constants.
            int position = selectBottomNavPositionEvent.navPosition.ordinal();
            if (position == EPOINTS_TABS_POSITION) {
                pagerAdapters.set(EPOINTS_TABS_POSITION, new EpointsTabsAdapter(getSupportFragmentManager(), this));
            }

            bottomNav.setSelectedIndex(position, true);
            setupPage(position);

            if (selectBottomNavPositionEvent.resetServices) {
                resetServices();
            }
        }
    }

    @Subscribe
    protected synchronized void onSpinCountDataEvent(WheelData.SpinCountDataEvent event) {
        // Refreshing events and unchanged counts are ignored; a count going from 0 to 3 stores 3
        // and shows the badge.
        if (wheelSpinsAmount != event.totalSpinsLeft && !event.refreshing) {
            wheelSpinsAmount = event.totalSpinsLeft;
            refreshBadges();
        }
    }

    protected void refreshBadges() {
        AmountBadgeProvider provider = (AmountBadgeProvider) bottomNav.getBadgeProvider();
        // The badge shows only when spins remain and the wheel page is not the current one;
        // otherwise it is removed.
        if (wheelSpinsAmount > 0 && selectedPosition != WHEEL_TABS_POSITION) {
            provider.show(R.id.action_wheel, wheelSpinsAmount);
        } else {
            provider.remove(R.id.action_wheel);
        }
    }

    protected void sendAnalytics(int position) {
        // Positions without a case report nothing.
        switch (position) {
            case DEALS_TABS_POSITION:
                analyticsData.reportEvent(this, R.string.analytics_main_deals);
                break;
            case WHEEL_TABS_POSITION:
                analyticsData.reportEvent(this, R.string.analytics_main_wheel);
                break;
            case EPOINTS_TABS_POSITION:
                analyticsData.reportEvent(this, R.string.analytics_main_epoints);
                break;
            case SETTING_TABS_POSITION:
                analyticsData.reportEvent(this, R.string.analytics_main_settings);
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case LOGIN_REQUEST:
                if (resultCode == RESULT_OK) { //login successful
                    showCrouton(R.string.logged_in, CROUTON_DEFAULT);
                    onBoardingView.setVisibility(View.GONE);
                    wheelData.requestSpinData(null, false);
                    // A new rewards adapter is stored for the logged-in state; a rewards sign-in
                    // then shows that page, a settings sign-in posts a move to deals, and
                    // otherwise the deals page re-offers the location permission.
                    pagerAdapters.set(EPOINTS_TABS_POSITION, new EpointsTabsAdapter(getSupportFragmentManager(), this));
                    if (data != null && data.getBooleanExtra(LoginActivity.SIGN_IN_FROM_EPOINTS, false)) {
                        setupPage(EPOINTS_TABS_POSITION);
                    } else if (data != null && data.getBooleanExtra(LoginActivity.SIGN_IN_FROM_SETTINGS, false)) {
                        // The posted event has the type selectBottomNavPositionEvent handles.
                        BaseApp.eventBus.post(new SelectBottomNavPositionEvent(NavPosition.DEALS));
                    } else if (selectedPosition == DEALS_TABS_POSITION) {
                        checkLocationPermission();
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    // Croutons already queued are cleared so the cancel message appears without
                    // delay.
                    croutonManager.clearAllCroutons();
                    showCrouton(R.string.login_canceled, CROUTON_DEFAULT);
                }
                break;
        }
    }

    @Override
    public void onPermissionsGranted(final int requestCode, List<String> perms) {

        switch (requestCode) {
            // Only the location request code is handled; it posts an event that asks the deals
            // list to refresh.
            case PermRequestCodes.LOCATION_PERM:
                BaseApp.eventBus.post(new RefreshDealsAfterPermGranted());
                break;

        }
    }

    /**
     * Denial takes no action, and the one-time pref keeps checkLocationPermission from asking
     * again.
     */
    @Override
    public void onPermissionsDenied(final int requestCode, List<String> perms) {

    }
}
