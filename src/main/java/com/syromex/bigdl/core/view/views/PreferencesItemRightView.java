/*
 * Preference row whose content comes from the preferences_item_right layout, bound through the
 * AndroidAnnotations @EViewGroup annotation; the class only supplies constructors.
 */
package com.syromex.bigdl.core.view.views;

import android.content.Context;
import android.util.AttributeSet;

import com.syromex.bigdl.R;

import org.androidannotations.annotations.EViewGroup;

@EViewGroup(R.layout.preferences_item_right)
public class PreferencesItemRightView extends PreferencesItemView {

    public PreferencesItemRightView(Context context) {
        super(context);
    }

    public PreferencesItemRightView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
