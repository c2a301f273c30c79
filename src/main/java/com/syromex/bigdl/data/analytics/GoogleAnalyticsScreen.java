/*
 * Marks a class with the string resource that names its analytics screen; runtime retention lets
 * getScreenId read it by reflection, and 0 means no screen name.
 */
package com.syromex.bigdl.data.analytics;

import android.support.annotation.StringRes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface GoogleAnalyticsScreen {
    @StringRes
    int value() default 0;
}
