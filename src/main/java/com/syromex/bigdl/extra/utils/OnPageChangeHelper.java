package com.syromex.bigdl.extra.utils;

import android.support.v4.view.ViewPager;

/**
 * Page change listener whose callbacks do nothing, so a caller overrides only the one it needs
 * (MainActivity uses onPageSelected).
 */
public class OnPageChangeHelper implements ViewPager.OnPageChangeListener {

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
