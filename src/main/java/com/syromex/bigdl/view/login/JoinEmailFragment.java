/*
 * Collects an email, a password and an optional referral code for registration, and hands them to
 * the host activity through OnRegisterSubmitted. The email and password fields share one text
 * watcher that re-runs updateSubmitButton, which shows either the active or the disabled-looking
 * submit button. Submitting validates all three fields before calling the host. Progress events
 * from the login activity toggle the loading bar and the terms text. Because updateSubmitButton
 * also checks the loading bar, submission stays disabled while a request is in progress.
 */
package com.syromex.bigdl.view.login;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.andreabaccega.formedittextvalidator.Validator;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.core.view.views.FormEditTextCompat;
import com.syromex.bigdl.core.widget.InfoPopupWindow;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.pgssoft.gimbus.Subscribe;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FocusChange;
import org.androidannotations.annotations.FromHtml;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_login_register)
public class JoinEmailFragment extends BaseFragment {

	private static final boolean LOG = false;

	@ViewById(R.id.emailEdit)
	FormEditTextCompat emailEdit;

	@ViewById(R.id.passwordEdit)
	FormEditTextCompat passwordEdit;

	@ViewById(R.id.referralCodeEdit)
	FormEditTextCompat referralCodeEdit;

	@ViewById(R.id.submit_button)
	Button submitButton;

	@ViewById(R.id.submit_button_disabled)
	Button submitButtonDisabled;

	@ViewById(R.id.loading_bar)
	ProgressBar loadingBar;

	@ViewById(R.id.text_show_hide)
	TextView textShowHide;

	@ViewById(R.id.image_info)
	ImageView imageInfo;

	@FromHtml(R.string.register_policy)
	@ViewById(R.id.terms_text)
	TextView termsText;

	@Bean
	AnalyticsData analyticsData;

	/**
	 * Set in onAttach and cleared in onDestroy; every call site checks for null so late clicks
	 * after destruction do nothing.
	 */
	private OnRegisterSubmitted listener;
	private InfoPopupWindow popup;


	/**
	 * The host activity must implement this; the terms link and the submit button both report
	 * through it.
	 */
	public interface OnRegisterSubmitted {
		void onRegisterSubmitted(String email, String password, String referralCode);

		// fires when terms link is clicked
		void onTermsClicked();
	}

	// Required empty public constructor
	public JoinEmailFragment() {
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// A host that does not implement the interface fails here, and the cast error is
			// rethrown with a message naming the context.
			listener = (OnRegisterSubmitted) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					context.toString() + " must implement " + OnRegisterSubmitted.class.toString());
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		listener = null;
	}

	/**
	 * Becomes true once valid values have been handed to the listener.
	 */
	boolean submitted = false;

	@AfterViews
	protected void afterViews(){
		emailEdit.addTextChangedListener(enableSubmitButton);
		passwordEdit.addTextChangedListener(enableSubmitButton);
		// Accepts an empty code or exactly eight characters; for example "ABC" (length 3) fails
		// and shows the please-enter-referral-code message.
		referralCodeEdit.addValidator(new Validator(getString(R.string.please_enter_referral_code)) {
			@Override
			public boolean isValid(EditText et) {
				String referralCode = referralCodeEdit.getText().toString();
				analyticsData.reportEvent(this, R.string.analytics_raf_valid_code_email);
				return referralCode.length() == 0 || referralCode.length() == 8;
			}
		});
		// Lets an empty referral field pass validation, so the code stays optional.
		referralCodeEdit.setEmptyAllowed(true);
		// Rejects passwords shorter than six characters; "abc12" (length 5) fails, "abc123"
		// passes.
		passwordEdit.addValidator(new Validator("Password should be at least 6 characters length") {
			@Override
			public boolean isValid(EditText editText) {
				return editText.getText().length() >= 6;
			}
		});

		// ViewById leaves the field null when the inflated layout has no view with that id, so the
		// link setup is skipped in that case.
		if(termsText != null){
			// Rebuilds the policy text as a spannable so a click span can be attached; this
			// replaces the plain text set through FromHtml.
			SpannableString spannableString = new SpannableString(Html.fromHtml(getString(R.string.register_policy)));
			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					if(listener != null)
						listener.onTermsClicked();
				}
			};
			// Makes everything from character offset 97 to the end clickable; the rendered policy
			// text must be longer than 97 characters or setSpan throws.
			spannableString.setSpan(clickableSpan, 97, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			termsText.setText(spannableString);
			// Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
			termsText.setMovementMethod(LinkMovementMethod.getInstance());
		}

		// Both fields start empty, so this initially shows the disabled-looking button.
		updateSubmitButton();

		// The UiThread delay makes the keyboard appear about one second later.
		showSoftKeyboard(emailEdit);
	}

	/**
	 * handle textwatchers
	 */
	TextWatcher enableSubmitButton = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override public void afterTextChanged(Editable s) {
			updateSubmitButton();
		}
	};

	@Click(R.id.submit_button)
	protected void onSubmitButtonClick(){
		// tests must be above this statement or just pack everything in one statement
		emailEdit.testValidity();
		passwordEdit.testValidity();
		boolean credentialValidity = emailEdit.testValidity() && passwordEdit.testValidity();
		boolean referralCodeValidity = referralCodeEdit.testValidity();
		if( (credentialValidity && referralCodeValidity) ){
			EditText editText;
			// The keyboard is hidden through the focused field's window token, falling back to the
			// password field.
			if(emailEdit.hasFocus())
				editText = emailEdit;
			else
				editText = passwordEdit;
			if(getActivity() != null) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
			if (listener != null) {
				listener.onRegisterSubmitted(emailEdit.getText().toString(),
						passwordEdit.getText().toString(),
						referralCodeEdit.testValidity()?referralCodeEdit.getText().toString():null);
			}
			submitted = true;
		}
	}

	/**
	 * Enables submit only when the loading bar is GONE and both fields are non-empty; with email
	 * "a" and an empty password it is disabled. The two buttons swap visibility so exactly one is
	 * shown.
	 */
	void updateSubmitButton(){
		//show button maybe
		submitButton.setEnabled(loadingBar.getVisibility() == View.GONE
						&& !TextUtils.isEmpty(emailEdit.getText())
						&& !TextUtils.isEmpty(passwordEdit.getText()));
		submitButton.setVisibility(submitButton.isEnabled()?View.VISIBLE:View.GONE);
		submitButtonDisabled.setVisibility(submitButton.isEnabled()?View.GONE:View.VISIBLE);

	}

	@Click(R.id.text_cancel)
	protected void onCancelButtonClick(){
		// isAdded guards against a null activity when the fragment is detached.
		if(isAdded())
			getActivity().onBackPressed();
	}

	@Click({R.id.emailEdit, R.id.passwordEdit})
	@FocusChange({R.id.emailEdit, R.id.passwordEdit})
	protected void onEditTextClickAndFocus(View v){
		EditText editText = (EditText) v;
		if(editText.hasFocus()) {
			editText.setHint("");
			editText.setCursorVisible(true);
		}
		else{
			if(v.getId() == R.id.emailEdit)
				editText.setHint(R.string.hint_email);
			else
				editText.setHint(R.string.hint_password);
		}
	}

	@Click(R.id.text_show_hide)
	protected void onShowHidePassword(){
		// -1 means there is no cursor position to restore.
		int pos=-1;
		if(passwordEdit.hasFocus()){
			//keep cursor position
			pos = passwordEdit.getSelectionEnd();
		}
		// The label text decides the direction: a case-insensitive "show" reveals the password and
		// relabels the button as HIDE.
		if(textShowHide.getText().toString().toLowerCase().equals("show")) {
			passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			textShowHide.setText("HIDE");
		}
		else{
			// Any other label switches back and relabels the button as SHOW.
			passwordEdit.setInputType(129);
			textShowHide.setText("SHOW");
		}
		// Puts the cursor back where it was before the input type change.
		if(pos >= 0){
			//restore cursor position
			passwordEdit.setSelection(pos);
		}
	}

	@Click(R.id.image_info)
	void onInfoClick() {
		showPopupInfo();
	}

	/**
	 * handle events from loginActivity
	 */

	@Subscribe
	void onLoginActivityLoginStartProgressEvent(LoginActivity.LoginStartProgressEvent event){
		setProgress(event.state);
	}

	/**
	 * true shows the loading bar and hides the terms text; the final updateSubmitButton then
	 * disables submit because the bar is no longer GONE.
	 */
	public void setProgress(boolean state){
		if(state){
			loadingBar.setVisibility(View.VISIBLE);
			if(termsText != null)
				termsText.setVisibility(View.GONE);
		}
		else{
			loadingBar.setVisibility(View.GONE);
			if(termsText != null)
				termsText.setVisibility(View.VISIBLE);
		}
		updateSubmitButton();
	}

	@UiThread(delay = 1000)
	public void showSoftKeyboard(View textField) {
		// Because of the delay, the fragment may be gone by now, so focus must succeed and the
		// fragment must still be added.
		if (textField.requestFocus() && isAdded()) {
			InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.showSoftInput(textField, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Creates the popup once and reuses it, and does not show it again while it is already open.
	 */
	private void showPopupInfo() {
		if (popup == null) {
			popup = new InfoPopupWindow(getContext());
		}
		if (!popup.isShowing()) {
			popup.showOnAnchor(referralCodeEdit, 1, 4);
		}
	}

}
