package com.syromex.bigdl.view.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.Button;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.view.preferences.LoginPrefs_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * Welcome screen shown before login. Skipped once it has been confirmed.
 */
@EFragment(R.layout.fragment_login_welcome)
public class WelcomeFragment extends BaseFragment {

    /**
     * Interface used to notify holding activity when welcome is shown.
     */
    public interface OnWelcomeShownListener {

        /**
         * Called when user clicks on Start button on in initial screen.
         */
        void onWelcomeShown();
    }

    /**
     * Listener to be notified about login from welcome screen.
     */
    private OnWelcomeShownListener listener;

    @ViewById(R.id.infoText)
    TextView infoText;

    @ViewById(R.id.ok_button)
    Button okButton;

    @Pref
    LoginPrefs_ prefs;

    /**
     * The holding activity must implement OnWelcomeShownListener, or attaching fails here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnWelcomeShownListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " +
                    OnWelcomeShownListener.class.toString());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onAttach, so the listener is already set. Once the welcome has been
        // confirmed, the activity is told immediately so that it can skip this screen.
        if (prefs.welcomeShown().get() && listener != null) {
            listener.onWelcomeShown();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared on destroy so that a late click does not reach a destroyed activity.
        listener = null;
    }

    @AfterViews
    protected void afterViews() {
        infoText.setText(Html.fromHtml(getString(R.string.welcome_info)));
    }

    /**
     * Called when user clicks on Start button on in initial screen.
     * Forwards this event to holding activity via listener.
     */
    @Click(R.id.ok_button)
    protected void onOkButtonClick() {
        // The flag is saved before notifying, so the screen is skipped next time even if no
        // listener is attached now.
        prefs.welcomeShown().put(true);
        if (listener != null) {
            listener.onWelcomeShown();
        }
    }
}
