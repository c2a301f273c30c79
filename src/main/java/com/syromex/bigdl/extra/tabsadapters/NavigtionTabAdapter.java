package com.syromex.bigdl.extra.tabsadapters;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Use this adapter to manage tabs.
 **/
public abstract class NavigtionTabAdapter extends FragmentStatePagerAdapter {

    /**
     * Subclasses override update to react to tab selection; the base version does nothing.
     */
    public NavigtionTabAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     *
     * @param position tab position.
     */
    public void update(int position) {

    }
}
