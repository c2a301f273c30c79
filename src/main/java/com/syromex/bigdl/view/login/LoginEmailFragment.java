package com.syromex.bigdl.view.login;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.core.view.views.FormEditTextCompat;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.analytics.GoogleAnalyticsScreen;
import com.pgssoft.gimbus.Subscribe;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FocusChange;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Fragment that contains login form.
 */
@EFragment(R.layout.fragment_login_email)
@GoogleAnalyticsScreen(R.string.analytics_screen_sign_in_email)
public class LoginEmailFragment extends BaseFragment {

    /**
     * Interface for communication with activity. Is notified when user clicks 'Submit' button
     * and passes login parameters to holding activity.
     */
    public interface OnLoginSubmitted {

        /**
         * Passes email address and password to holding activity.
         * @param email Email address.
         * @param password Password.
         */
        void onLoginSubmitted(String email, String password);

        /**
         * Called when user logged in via facebook.
         * @param facebookToken Token returned from facebook.
         */
        void onFacebookLoggedIn(String facebookToken);
    }

    /**
     * Text field containing email address.
     */
    @ViewById(R.id.emailEdit)
    FormEditTextCompat emailEdit;

    /**
     * Text field containing password.
     */
    @ViewById(R.id.passwordEdit)
    FormEditTextCompat passwordEdit;

    /**
     * Enabled submit button.
     */
    @ViewById(R.id.signin_button)
    Button submitButton;

    /**
     * Disabled submit button.
     */
    @ViewById(R.id.signin_button_disabled)
    Button submitButtonDisabled;

    @ViewById(R.id.loading_bar)
    ProgressBar loadingBar;

    @Bean
    AnalyticsData analyticsData;

    /**
     * Listener to be notified about form submission.
     */
    private OnLoginSubmitted listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The holding activity must implement OnLoginSubmitted. Otherwise attaching fails here
            // with a message that names the context.
            listener = (OnLoginSubmitted) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " +
                    OnLoginSubmitted.class.toString());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so that later clicks and events are not forwarded. The submit handler
        // checks for null.
        listener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        listener = null;
    }

    @AfterViews
    protected void afterViews() {
        // Both fields share one watcher, so an edit to either field recomputes the submit button
        // state.
        emailEdit.addTextChangedListener(enableSubmitButton);
        passwordEdit.addTextChangedListener(enableSubmitButton);
        // Sets the initial button state before any typing, since the watcher only fires on change.
        updateSubmitButton();
        // The keyboard request runs on the UI thread after a 1000 ms delay.
        showSoftKeyboard(emailEdit);
    }

    /**
     * Text field listener that allows to enable/disable submit button when necessary.
     */
    TextWatcher enableSubmitButton = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        // Only the final text matters for the button state, so the other two callbacks stay empty.
        public void afterTextChanged(Editable s) {
            updateSubmitButton();
        }
    };

    /**
     * Called when user clicks 'Submit' button. Forwards data to holding activity.
     */
    @Click(R.id.signin_button)
    protected void signinButtonClick() {
        // Only the email is checked by testValidity. The password only has to be non-empty, which
        // the button state already requires. A click after detach is dropped.
        if (emailEdit.testValidity() && listener != null) {
        listener.onLoginSubmitted(emailEdit.getText().toString(), passwordEdit.getText()
                .toString());
        }
    }

    /**
     * Called when user clicks 'Cancel' button. Reverts to previous screen.
     */

    @Click(R.id.cancelButton)
    protected void cancelButtonClick() {
        // isAdded guards getActivity, which would be null once the fragment is detached.
        if (isAdded()) {
            getActivity().onBackPressed();
        }
    }
    /**
     * Opens the forgot password page in the internal web browser.
     */
    @Click(R.id.button_forgot_password)
    protected void passwordButton() {
        // The web_url resource must end with a path separator, because the segment is appended
        // directly.
        Uri webUri = Uri.parse(getString(R.string.web_url) + "forgot-password");
        Tools.openInternalWebBrowser(this.getActivity(), webUri, false);
    }
    /**
     * Sets initial input field hint.
     * Clears hint, if field is focused, otherwise sets it to initial value.
     */
    @Click({R.id.emailEdit, R.id.passwordEdit})
    @FocusChange({R.id.emailEdit, R.id.passwordEdit})
    protected void onEditTextClickAndFocus(View view) {
        EditText editText = (EditText) view;
        // The hint is hidden while a field has focus and restored when focus leaves. Any id other
        // than emailEdit gets the password hint.
        if (editText.hasFocus()) {
            editText.setHint("");
        } else if (view.getId() == R.id.emailEdit) {
            editText.setHint(R.string.hint_email);
        } else {
            editText.setHint(R.string.hint_password);
        }
    }

    /**
     * Called if error occured during login request in holding activity.
     * @param event Login error event.
     */
    @Subscribe
    void onLoginActivityLoginRequestErrorEvent(LoginActivity.LoginRequestErrorEvent event) {
        // A missing message, or a fragment that is no longer added, falls back to a generic
        // connection error.
        if (!isAdded() || event.errorMsg == null) {
            showCrouton("Unable to connect with server", CROUTON_ERROR);
        } else {
            // This exact message is not shown to the user. Every other message is shown as an
            // error.
            if (!event.errorMsg.equals("Failed to receive token")) {
                showCrouton(event.errorMsg, CROUTON_ERROR);
            }
        }
    }

    /**
     * Called when holding activity is starting or stopping login progress.
     * @param event Login progress event.
     */
    @Subscribe
    void onLoginActivityLoginStartProgressEvent(LoginActivity.LoginStartProgressEvent event) {
        setProgress(event.state);
    }

    /**
     * Starts or stops login progress bar.
     * @param state Progress bar state.
     */
    private void setProgress(boolean state) {
        // The loading bar visibility must be set before updateSubmitButton runs, because that
        // method reads it. Its result overrides the setEnabled calls here.
        if (state) {
            loadingBar.setVisibility(View.VISIBLE);
            submitButton.setEnabled(false);
        } else {
            loadingBar.setVisibility(View.GONE);
            submitButton.setEnabled(true);
        }
        updateSubmitButton();
    }

    /**
     * Updates submit button state depending on fields contents.
     */
    void updateSubmitButton() {
        // Enabled only when no login is in progress and both fields are non-empty.
        submitButton.setEnabled(loadingBar.getVisibility() != View.VISIBLE &&
                !TextUtils.isEmpty(emailEdit.getText()) &&
                !TextUtils.isEmpty(passwordEdit.getText()));
        // The two buttons swap, so exactly one of them is visible at a time.
        submitButton.setVisibility(submitButton.isEnabled() ? View.VISIBLE
                : View.GONE);
        submitButtonDisabled.setVisibility(!submitButton.isEnabled() ? View.VISIBLE
                : View.GONE);
    }

    @UiThread(delay = 1000)
    public void showSoftKeyboard(View view) {
        // requestFocus returning false means the view cannot take focus, so no keyboard is
        // requested.
        if (isAdded() && view.requestFocus()) {
            Activity act = getActivity();
            if (act != null) {
                InputMethodManager imm = (InputMethodManager) act.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // SHOW_IMPLICIT asks for the keyboard without forcing it open.
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }
}
