package com.syromex.bigdl.view.deal.list;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.core.model.RichRewardEntryPoint;
import com.syromex.bigdl.core.view.ToolbarActivity;
import com.syromex.bigdl.data.location.LocationData;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.extra.events.CouponsRefreshEvent;
import com.syromex.bigdl.old.adapters.AnonymousDrawerMenuAdapter;
import com.syromex.bigdl.old.adapters.DrawerMenuAdapter;
import com.syromex.bigdl.old.fragments.deals.FaqFragment;
import com.syromex.bigdl.old.fragments.deals.SavedPageListFragment_;
import com.syromex.bigdl.view.deal.detail.DealDetailActivity_;
import com.syromex.bigdl.view.epoints.EpointsLanding_;
import com.syromex.bigdl.view.login.LoginActivity_;
import com.syromex.bigdl.view.messages.MessagesFragment_;
import com.syromex.bigdl.view.richrewards.RichRewardDetailsActivity_;
import com.syromex.bigdl.view.settings.HomeChainActivity_;
import com.syromex.bigdl.view.settings.SettingsFragment_;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

import timber.log.Timber;

/**
 * Legacy deals host from before the bottom navigation: one page at a time under a toolbar, chosen
 * from a navigation drawer. The drawer is DrawerMenuAdapter for a signed-in member and
 * AnonymousDrawerMenuAdapter otherwise; both pass the numeric page ids below to showFragment and
 * compare getCurrentFragment with them to highlight their rows. Older flows (the full-screen
 * wheel, ePoints splash screens, Tools.LoginToDeals) still open it, the wheel ones with
 * startMessages to land on the messages page.
 */
@EActivity
public class DealsActivity extends ToolbarActivity {

    /** Deals list (DealsListFragment); the start page. */
    private static final int PAGE_DEALS = 1;
    /** Saved deals (SavedPageListFragment). */
    private static final int PAGE_SAVED = 2;
    /** ePoints landing (EpointsLanding). */
    private static final int PAGE_EPOINTS = 3;
    /** Help: the deals FAQ (FaqFragment). */
    private static final int PAGE_HELP = 4;
    /** Settings (SettingsFragment). */
    private static final int PAGE_SETTINGS = 6;
    /** Deals of the member's home store (DealsListFragment in home store mode). */
    private static final int PAGE_HOME_STORE = 17;
    /** Won prizes (MessagesFragment). */
    private static final int PAGE_MESSAGES = 24;
    /** Coupons near the user, opened from the deals list's coupon panel (DealCouponsNearbyFragment). */
    private static final int PAGE_COUPONS = 27;

    /**
     * Fragments are tagged with their page id, so the page survives recreation and back-stack
     * pops without a separate record.
     */
    private static final String PAGE_TAG_PREFIX = "deals_page_";

    /**
     * Opens the messages page instead of the deals list on first creation.
     */
    @Extra
    protected boolean startMessages;

    @ViewById(R.id.deals_drawer_layout)
    protected DrawerLayout drawerLayout;

    @ViewById(R.id.deals_drawer_list)
    protected ListView drawerList;

    /**
     * Croutons are shown in this container. Public because a page may move it, as the store
     * locator does to keep croutons below its search bar.
     */
    @ViewById(R.id.crouton_container)
    public ViewGroup croutonContainer;

    @App
    protected BaseApp app;

    @Bean
    protected MemberData memberData;

    @Bean
    protected LocationData locationData;

    /**
     * Page currently shown; 0 before the first page is chosen.
     */
    @InstanceState
    protected int currentFragment;

    private ActionBarDrawerToggle drawerToggle;
    private DrawerMenuAdapter drawerAdapter;
    /**
     * Whether drawerAdapter was built for a signed-in member; null before it is built.
     */
    private Boolean drawerForLoggedUser;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_deals;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound during super.onCreate (setContentView), but the toolbar becomes the
        // action bar only at its end, so everything here follows it.
        super.onCreate(savedInstanceState);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, getToolbar(), R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // A pop shows an earlier page again; its id is read back from its tag.
                int page = pageOf(getSupportFragmentManager().findFragmentById(R.id.deals_fragment_container));
                if (page != 0) {
                    currentFragment = page;
                    setTitle(titleOf(page));
                    refreshDrawer();
                }
            }
        });

        refreshDrawer();

        if (savedInstanceState == null) {
            showFragment(startMessages ? PAGE_MESSAGES : PAGE_DEALS);
            // Tools.LoginToDeals clears the user and opens this screen with firstStart set: the
            // sign-in flow follows, and this screen is what stays behind it.
            if (!memberData.isUserLogged() && app.isFirstStart()) {
                LoginActivity_.intent(this).start();
            }
        } else if (currentFragment != 0) {
            // The fragment manager restores the page itself; only the title is not restored.
            setTitle(titleOf(currentFragment));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sign-in or sign-out may have happened on another screen.
        refreshDrawer();
    }

    /**
     * Builds the drawer for the current sign-in state, or only redraws it when the state has not
     * changed. An adapter stays on the event bus until this activity is destroyed, so adapters are
     * not rebuilt needlessly.
     */
    private void refreshDrawer() {
        boolean logged = memberData.isUserLogged();
        if (drawerAdapter == null || drawerForLoggedUser != logged) {
            drawerAdapter = logged ? new DrawerMenuAdapter(this) : new AnonymousDrawerMenuAdapter(this);
            drawerForLoggedUser = logged;
            drawerList.setAdapter(drawerAdapter);
            drawerList.setOnItemClickListener(drawerAdapter);
        } else {
            drawerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the page with the given id in place of the current one.
     */
    public void showFragment(int fragment) {
        showFragment(fragment, false, null);
    }

    /**
     * Shows the page with the given id. With addToBackStack, Back returns to the page shown
     * before. Arguments, when given, are added to the page's own arguments. An unknown id is
     * logged and ignored.
     */
    public void showFragment(int fragment, boolean addToBackStack, @Nullable Bundle arguments) {
        Fragment page = createPage(fragment);
        if (page == null) {
            Timber.w("showFragment: unknown page %d", fragment);
            return;
        }
        if (arguments != null) {
            if (page.getArguments() == null) {
                page.setArguments(arguments);
            } else {
                page.getArguments().putAll(arguments);
            }
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.deals_fragment_container, page, PAGE_TAG_PREFIX + fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // The drawer runs its action 300 ms after the tap; by then the activity may already have
        // saved its state, where a plain commit would throw. Losing the page on a later restore is
        // the lesser harm: the restored screen still shows the previous one.
        transaction.commitAllowingStateLoss();

        currentFragment = fragment;
        setTitle(titleOf(fragment));
        if (drawerAdapter != null) {
            drawerAdapter.notifyDataSetChanged();
        }

        if (fragment == PAGE_COUPONS) {
            // The coupons page loads only on a refresh event, as when its tab is selected in the
            // main screen. The page must exist (and be subscribed) before the event goes out.
            getSupportFragmentManager().executePendingTransactions();
            BaseApp.eventBus.post(new CouponsRefreshEvent());
        }
    }

    @Nullable
    private Fragment createPage(int fragment) {
        switch (fragment) {
            case PAGE_DEALS:
                return DealsListFragment_.builder().homeStore(false).build();
            case PAGE_HOME_STORE:
                return DealsListFragment_.builder().homeStore(true).build();
            case PAGE_SAVED:
                return SavedPageListFragment_.builder().build();
            case PAGE_EPOINTS:
                return EpointsLanding_.builder().build();
            case PAGE_HELP:
                return new FaqFragment();
            case PAGE_SETTINGS:
                return SettingsFragment_.builder().build();
            case PAGE_MESSAGES:
                return MessagesFragment_.builder().build();
            case PAGE_COUPONS:
                return DealCouponsNearbyFragment_.builder().build();
            default:
                return null;
        }
    }

    @StringRes
    private static int titleOf(int fragment) {
        switch (fragment) {
            case PAGE_HOME_STORE:
                return R.string.action_home_store;
            case PAGE_SAVED:
                return R.string.action_saved_deals;
            case PAGE_EPOINTS:
                return R.string.action_epoints;
            case PAGE_HELP:
                return R.string.action_help;
            case PAGE_SETTINGS:
                return R.string.action_settings;
            case PAGE_MESSAGES:
                return R.string.action_messages;
            case PAGE_COUPONS:
                return R.string.coupons_nearby;
            default:
                return R.string.action_deals;
        }
    }

    private static int pageOf(@Nullable Fragment fragment) {
        if (fragment == null || fragment.getTag() == null || !fragment.getTag().startsWith(PAGE_TAG_PREFIX)) {
            return 0;
        }
        try {
            return Integer.parseInt(fragment.getTag().substring(PAGE_TAG_PREFIX.length()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Id of the page shown, one of the ids showFragment takes; 0 before the first page.
     */
    public int getCurrentFragment() {
        return currentFragment;
    }

    /**
     * Opens a deal from a list: rich rewards have their own screen, every other deal the deal
     * detail with its closest store and the user's position for the map.
     */
    public void showDealDetailActivity(@NonNull Deal deal) {
        if ("rich_reward".equals(deal.type)) {
            RichRewardDetailsActivity_.intent(this)
                    .deal(deal)
                    .richRewardEntryPoint(RichRewardEntryPoint.DEALS)
                    .start();
        } else {
            DealDetailActivity_.intent(this)
                    .deal(deal)
                    .closestStore(deal.closestStore)
                    .userPosition(locationData.getLastKnownLocation())
                    .start();
        }
    }

    /**
     * One level up: any page other than the deals list goes back to the list, and the list leaves
     * the screen.
     */
    public void upButton() {
        if (currentFragment != PAGE_DEALS) {
            showFragment(PAGE_DEALS);
        } else {
            finish();
        }
    }

    /**
     * Asks the member to choose a home store (the drawer does this when none is set). The choice
     * comes back in onActivityResult and opens the home store page.
     */
    public void updateHomeChain() {
        HomeChainActivity_.intent(this).startForResult(DealsListFragment.CHANGE_HOMECHAIN);
    }

    public void closeMenu() {
        drawerLayout.closeDrawer(drawerList);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(drawerList)) {
            closeMenu();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            upButton();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        // Both codes are also used by DealsListFragment, which starts these screens through this
        // activity, so their results arrive here rather than in the fragment.
        if (requestCode == DealsListFragment.CHANGE_HOMECHAIN) {
            showFragment(PAGE_HOME_STORE);
        } else if (requestCode == DealsListFragment.CHANGE_PREFERENCES
                && (currentFragment == PAGE_DEALS || currentFragment == PAGE_HOME_STORE)) {
            // New likes change the personalised list, so the list is loaded again.
            showFragment(currentFragment);
        }
    }
}
