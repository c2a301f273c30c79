/*
 * Shows a two-tab pager for choosing a home store. Tab 0 is "FEATURED STORES" and tab 1 is "ALL
 * STORES", and each holds a SelectChainFragment built with the last known location. onCreate sets
 * the toolbar title and the up arrow. afterViews wires up the pager and tabs once the views are
 * bound, and the up button finishes the activity.
 */
package com.syromex.bigdl.view.settings;

import android.Manifest;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.utils.permissions.EasyPermissions;
import com.syromex.bigdl.core.view.ToolbarActivity;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.location.LocationData;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.view.preferences.DealsPrefs_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity
public class HomeChainActivity extends ToolbarActivity {

    @ViewById(R.id.toolbar)
    Toolbar toolbar;
    @ViewById(R.id.viewpager)
    ViewPager viewpager;
    @ViewById(R.id.tab_layout)
    TabLayout tablayout;

    @Bean
    protected LocationData locationData;
    @Bean
    protected MemberData memberData;
    @Bean
    AnalyticsData analyticsData;

    @Pref
    DealsPrefs_ prefs;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar();
    }

    @AfterViews
    protected void afterViews() {
        // Waits for view injection, because the setup reads viewpager and tablayout.
        setupViewPager();
    }

    private void setupViewPager() {
        viewpager.setAdapter(new ChainPagerAdapter());
        // setupWithViewPager builds the tabs from the adapter's getPageTitle, so the tab labels
        // follow the adapter.
        tablayout.setupWithViewPager(viewpager);
    }

    private void setupToolbar() {
        setTitle("Pick your home store");
        // Without a support action bar the title is still set, but no up arrow is shown.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }
    }

    @OptionsItem(android.R.id.home)
    void onUpButton() {
        finish();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_chain;
    }

    private void checkLocationAvailability() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                locationData.isLocationEnabled()) {
        }

    }

    public final class ChainPagerAdapter extends FragmentPagerAdapter {

        /**
         * Private, so only the enclosing activity creates it, using that activity's support
         * fragment manager.
         */
        private ChainPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(final int position) {
            // Only position 0 gets the featured flag. FragmentPagerAdapter calls getItem only when
            // no fragment exists yet for a position, so the location is read when the fragment is
            // first created.
            return SelectChainFragment.newInstance(position == 0, locationData.getLastKnownLocation());
        }

        @Override
        public int getCount() {
            // Fixed at two pages, one for each position that getItem and getPageTitle tell apart.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            // Position 1 is "ALL STORES" and any other position is "FEATURED STORES", which
            // matches getItem, where only position 0 is featured.
            return position == 1 ? "ALL STORES" : "FEATURED STORES";
        }
    }
}
