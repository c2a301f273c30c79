package com.syromex.bigdl.extra;

import android.support.v4.view.ViewPager;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.extra.tabsadapters.DealTabsAdapter;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * Fragment showing the deal tabs in a view pager.
 */
@EFragment(R.layout.fragment_tabbed)
public class TabbedFragment extends BaseFragment {

    @ViewById(R.id.view_pager)
    ViewPager viewPager;

    @AfterViews
    void afterViews() {
        // Each time the views are set up, the pager gets a new DealTabsAdapter backed by the
        // fragment's child fragment manager.
        viewPager.setAdapter(new DealTabsAdapter(getChildFragmentManager()));
    }

}
