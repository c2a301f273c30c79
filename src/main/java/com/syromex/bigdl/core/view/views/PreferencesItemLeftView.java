/*
 * Preference row whose content comes from the preferences_item_left layout, bound through the
 * AndroidAnnotations @EViewGroup annotation; the class only supplies constructors.
 */
package com.syromex.bigdl.core.view.views;

import android.content.Context;
import android.util.AttributeSet;

import com.syromex.bigdl.R;

import org.androidannotations.annotations.EViewGroup;

@EViewGroup(R.layout.preferences_item_left)
public class PreferencesItemLeftView extends PreferencesItemView {

    public PreferencesItemLeftView(Context context) {
        super(context);
    }

    public PreferencesItemLeftView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
