package com.syromex.bigdl.core.utils;

import android.view.animation.Animation;

/**
 * Empty {@link Animation.AnimationListener}, so an anonymous listener overrides only the callback
 * it needs (like AnimatorListenerAdapter does for animators).
 */
public abstract class AnimationListenerAdapter implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
