/*
 * Common RelativeLayout base for the left and right preference row variants, adding nothing beyond
 * the forwarded constructors.
 */
package com.syromex.bigdl.core.view.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class PreferencesItemView extends RelativeLayout {

    public PreferencesItemView(Context context) {
        super(context);
    }

    public PreferencesItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
