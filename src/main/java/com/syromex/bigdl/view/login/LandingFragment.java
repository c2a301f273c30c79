/*
 * Shows the first screen with register and login buttons. onAttach requires the host to implement
 * both listener interfaces and throws otherwise. Once the views exist, it tells the host the
 * landing screen is shown and wires each button to the matching listener call. methodSelected
 * records that a choice was made and is reset in onResume.
 */
package com.syromex.bigdl.view.login;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.data.analytics.AnalyticsData;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * first screen with two buttons, register or login
 */
@EFragment(R.layout.fragment_login_landing)
public class LandingFragment extends BaseFragment {

	public interface OnLandingFragmentDisplayed{
		void onFragmentLandingShown();
	}
	private OnLandingFragmentDisplayed displayedListener;

	@ViewById(R.id.registerButton)
	Button registerButton;

	@ViewById(R.id.loginButton)
	Button loginButton;

	@ViewById(R.id.infoText)
	TextView infoText;

	@Bean
	protected AnalyticsData analyticsData;

	public interface OnLoginMethodPickListener {
		void onRegisterMethodSelected();
		void onLoginSelected();
	}
	private OnLoginMethodPickListener listener;

	/**
	 * Set by either button and cleared in onResume.
	 */
	boolean methodSelected = false;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// Each cast failure is rethrown with a message naming the interface the host is
			// missing.
			listener = (OnLoginMethodPickListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					context.toString() + " must implement " + OnLoginMethodPickListener.class.toString());
		}
		try {
			displayedListener = (OnLandingFragmentDisplayed) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					context.toString() + " must implement " + OnLandingFragmentDisplayed.class.toString());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resets the flag so that returning to this screen starts with no method chosen.
		methodSelected = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared here; the click handlers check for null, so taps after destruction call nothing.
		listener = null;
		displayedListener = null;
	}

	@AfterViews
	protected void afterViews(){
		infoText.setText(Html.fromHtml(getString(R.string.landing_info)));
		// Fires each time the views are built, not only on the first display.
		if(displayedListener != null)
			displayedListener.onFragmentLandingShown();
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.onRegisterMethodSelected();
				methodSelected = true;
			}
		});
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.onLoginSelected();
				methodSelected = true;
			}
		});
	}
}
