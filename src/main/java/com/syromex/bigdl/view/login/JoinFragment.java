/*
 * Offers the choice between joining by email or by Facebook. Email simply calls the host's
 * emailSelected. Facebook may first ask for a referral code in a dialog and verify it with
 * VerifyReferralCode before starting SDK login. The SDK result comes back through onActivityResult
 * into the callback manager, and the registered callback passes the token, the referral code and
 * isLoginProcess to the host. Progress is not drawn here: it is posted as LoginStartProgressEvent
 * on the app event bus. The host must implement JoinEmailFragment.OnRegisterSubmitted, while
 * OnRegisterMethodSelected is optional.
 */
package com.syromex.bigdl.view.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.andreabaccega.formedittextvalidator.Validator;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.core.view.views.FormEditTextCompat;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.analytics.GoogleAnalyticsScreen;
import com.syromex.bigdl.data.referafirend.VerifyReferralCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * selection screen, join with either Facebook or Email
 */
@GoogleAnalyticsScreen(R.string.analytics_screen_join_method_select)
@EFragment(R.layout.fragment_join)
public class JoinFragment extends BaseFragment {

	@ViewById(R.id.facebook_button)
	protected Button facebookButton;

	@ViewById(R.id.email_button)
	protected Button emailButton;

	@ViewById(R.id.loading_bar)
	protected ProgressBar progressBar;

	@Bean
	protected AnalyticsData analyticsData;

	// Required empty public constructor
	public JoinFragment() {
	}

	// facebook callback manager
	private final CallbackManager callbackManager = CallbackManager.Factory.create();

	// facebook permissions
	private List<String> permissions = new ArrayList<>(Collections.singletonList("email"));

	/**
	 * Forwarded unchanged with every Facebook token; this class never assigns it beyond its
	 * initial false.
	 */
	protected boolean isLoginProcess = false;


	public interface OnRegisterMethodSelected{
		void emailSelected();
		/**
		 * referralCode is null when the dialog was skipped or referral entry is disabled.
		 */
		void facebookRegisterSelected(String token, String referralCode, boolean isLoginProcess);
	}
	private OnRegisterMethodSelected listener;

	/**
	 * Used only for the terms link, which reuses the email form's onTermsClicked.
	 */
	private JoinEmailFragment.OnRegisterSubmitted registerListener;

	@AfterViews
	protected void setFacebookButtonText() {
		facebookButton.setText(Html.fromHtml(getString(R.string.join_with_facebook)));
	}

	@ViewById(R.id.terms_text)
	TextView termsText;

	@AfterViews
	protected void setTermsText() {
		if(termsText != null){
			SpannableString spannableString = new SpannableString(Html.fromHtml(getString(R.string.register_policy_short)));
			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					if(registerListener != null)
						registerListener.onTermsClicked();
				}
			};
			// Makes the text from offset 49 to the end clickable; the rendered short policy must
			// be longer than 49 characters or setSpan throws.
			spannableString.setSpan(clickableSpan, 49, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			termsText.setText(spannableString);
			termsText.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Listeners are bound before the callback is registered so that login results can reach
		// the host.
		bindListener();
		FacebookSdk.sdkInitialize(getActivity());
		// Turns the requested permissions from just "email" into "email" plus "user_birthday".
		permissions.add("user_birthday");
		// Registers on the shared LoginManager with this fragment's callback manager, which
		// onActivityResult feeds.
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// Progress is switched on before the token goes to the host.
				setProgress(true);
				String facebookAccessToken = loginResult.getAccessToken().getToken();
				if (listener != null)
					listener.facebookRegisterSelected(facebookAccessToken, referralCode, isLoginProcess);
			}

			@Override
			public void onCancel() {

				// A cancelled login falls back to a token cached from an earlier login; when there
				// is none, progress is turned off again.
				setProgress(true);
				//login cancelled, check if there is previous logged user data
				AccessToken accessToken = AccessToken.getCurrentAccessToken();
				if(accessToken != null){
					String facebookAccessToken = accessToken.getToken();
					if (listener != null)
						listener.facebookRegisterSelected(facebookAccessToken, referralCode, isLoginProcess);
				}
				else{
					setProgress(false);
				}
			}

			@Override
			public void onError(FacebookException e) {
				if(e instanceof FacebookAuthorizationException){
					// On an authorization error with a current session, logs out and starts a
					// fresh login.
					if (AccessToken.getCurrentAccessToken() != null) {
						LoginManager.getInstance().logOut();
						setProgress(false);
						doFacebookLogin();
					}
				}
				else{
					setProgress(false);
					showCrouton("Facebook error!", CROUTON_ERROR);
				}
			}
		});
	}

	protected void bindListener(){
		// OnRegisterMethodSelected is optional and checked with instanceof, whereas a host lacking
		// OnRegisterSubmitted makes the cast below throw.
		if (getActivity() instanceof OnRegisterMethodSelected) {
			listener = (OnRegisterMethodSelected) getActivity();
		}
		try {
			registerListener = (JoinEmailFragment.OnRegisterSubmitted) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(
					getActivity().toString() + " must implement " + JoinEmailFragment.OnRegisterSubmitted.class.toString());
		}
	}
	
	@Click(R.id.facebook_button)
	protected void facebookButtonClick(){
		analyticsFacebookButtonClickked();
		// Unless referral entry was disabled, the referral dialog comes before login.
		if (!disableReferralCode)
			showReferralDialog();
		else
			doFacebookLogin();
	}

	private String referralCode;
	boolean disableReferralCode;

	/**
	 * One-way switch: once set, the Facebook button goes straight to login with no referral code.
	 */
	public void setDiasableReferralCode() {
		disableReferralCode = true;
	}

	/**
	 * actual login with facebook, result is handled by the registered callback
	 */
	protected void doFacebookLogin(){
		setProgress(true);
		// The result arrives asynchronously via onActivityResult and the callback registered in
		// onActivityCreated.
		LoginManager.getInstance().logInWithReadPermissions(this, permissions);
	}

	protected void doEmailLogin(){
		if(listener != null)
			listener.emailSelected();
	}

	/**
	 * OK verifies the entered code before logging in; Skip logs in without a code.
	 */
	private void showReferralDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
		builder.setTitle(R.string.referral_code);
		builder.setMessage(R.string.referral_code_info);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View dialoghView = inflater.inflate(R.layout.view_promo_code_enter, null);
		builder.setView(dialoghView);
		final FormEditTextCompat referralCodeEdit = (FormEditTextCompat) dialoghView.findViewById(R.id.referral_code_edit_text);
		referralCodeEdit.addValidator(new Validator(getString(R.string.please_enter_referral_code)) {
			@Override
			public boolean isValid(EditText et) {
				String referralCode = referralCodeEdit.getText().toString();
				analyticsData.reportEvent(JoinFragment.this, R.string.analytics_raf_valid_code_facebook);
				// Unlike the email form, an empty code fails here: only exactly eight characters
				// pass.
				return referralCode.length() == 8;
			}
		});

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				checkReferralCodeAndLogin(referralCodeEdit);
			}
		});
		builder.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The Facebook analytics event was already reported on the button click and is
				// reported again here.
				analyticsFacebookButtonClickked();
				doFacebookLogin();
			}
		});
		builder.show();
	}

	private void checkReferralCodeAndLogin(final FormEditTextCompat referralCodeEdit) {
		// The local length check runs first; only codes that pass are sent to VerifyReferralCode,
		// which runs asynchronously after start.
		if(!referralCodeEdit.testValidity())
			Toast.makeText(getContext(), R.string.referral_code_not_valid, Toast.LENGTH_LONG).show();
		else
			new VerifyReferralCode(referralCodeEdit.getText().toString()) {
				@Override
				protected void success(Object o) {
					// Stored so the login callback forwards it to the host; on failure it stays
					// unchanged and no login starts.
					JoinFragment.this.referralCode = referralCodeEdit.getText().toString();
					analyticsFacebookButtonClickked();
					doFacebookLogin();
				}

				@Override
				protected void failure() {
					Toast.makeText(JoinFragment.this.getContext(), R.string.referral_code_not_valid, Toast.LENGTH_LONG).show();
				}
			}.start();
	}

	@Click(R.id.email_button)
	protected void emailButtonClick(){
		analyticsEmailButtonClickked();
		doEmailLogin();
	}

	protected void analyticsFacebookButtonClickked() {
		analyticsData.reportEvent(this, R.string.analytics_join_method_select_facebook);
	}

	protected void analyticsEmailButtonClickked() {
		analyticsData.reportEvent(this, R.string.analytics_join_method_select_email);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding to the callback manager is what triggers the FacebookCallback registered
		// above.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	//dispatch to main loginActivity
	private void setProgress(boolean b) {
		// Posts to the app event bus; JoinEmailFragment subscribes to this event and toggles its
		// loading bar.
		BaseApp_.eventBus.post(new LoginActivity.LoginStartProgressEvent(b));
	}

}
