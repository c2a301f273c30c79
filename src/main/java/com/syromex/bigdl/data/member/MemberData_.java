/*
 * Provides one shared MemberData per process. The first getInstance_ call builds it from the
 * application context, fills its two preference fields and runs afterInject; later calls return
 * that same object whatever context they pass.
 */
package com.syromex.bigdl.data.member;

import android.content.Context;

import com.syromex.bigdl.view.preferences.LoginPrefs_;
import com.syromex.bigdl.view.preferences.ProfilePrefs_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MemberData_
    extends MemberData
{

    private static MemberData_ instance_;
    private android.content.Context context_;

    private MemberData_(Context context) {
        context_ = context;
    }

    public static MemberData_ getInstance_(Context context) {
        if (instance_ == null) {
            org.androidannotations.api.view.OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept rather than the caller's, so this long-lived
            // singleton never holds on to an activity.
            instance_ = new MemberData_(context.getApplicationContext());
            instance_.init_();
            org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        profilePrefs = new ProfilePrefs_(context_);
        loginPrefs = new LoginPrefs_(context_);
        // Runs last, so that afterInject sees both preference fields already set.
        afterInject();
    }

}
