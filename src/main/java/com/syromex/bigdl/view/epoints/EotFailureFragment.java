/*
 * Shows the scan failure screen with retry and not-now buttons, each forwarded to the host
 * activity if it implements EotFailureNavigationListener. The same listener type serves
 * EotDonateFailureFragment.
 */
package com.syromex.bigdl.view.epoints;

import android.app.Activity;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.view.BaseFragment;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_epoints_scan_fail)
public class EotFailureFragment extends BaseFragment {

	private EotFailureNavigationListener navListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof EotFailureNavigationListener) {
			navListener = (EotFailureNavigationListener) activity;
		}
	}

	@Click(R.id.retry_button)
	protected void onRetryClick() {
		if (navListener != null) {
			navListener.onRetryClick();
		}
	}

	@Click(R.id.not_now_button)
	protected void onNotNowClick() {
		if (navListener != null) {
			// Not now is reported to the host as a cancel.
			navListener.onCancelClick();
		}
	}

	/**
	 * Implemented by the host activity; both failure screens check for it in onAttach.
	 */
	public interface EotFailureNavigationListener {
		void onRetryClick();
		void onCancelClick();
	}
}
