/*
 * Shows the donation failure screen, using the male avatar when the male argument is true. The
 * retry button is forwarded to the host activity if it implements
 * EotFailureFragment.EotFailureNavigationListener; this screen calls no other method of it.
 */
package com.syromex.bigdl.view.epoints;

import android.app.Activity;
import android.widget.ImageView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.view.BaseFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_epoints_donate_failure)
public class EotDonateFailureFragment extends BaseFragment {

	@FragmentArg
	protected boolean male;
	@ViewById(R.id.avatar)
	protected ImageView imageAvatar;

	private EotFailureFragment.EotFailureNavigationListener navListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// A host that doesn't implement the listener leaves navListener null, and retry clicks
		// then do nothing.
		if (activity instanceof EotFailureFragment.EotFailureNavigationListener) {
			navListener = (EotFailureFragment.EotFailureNavigationListener) activity;
		}
	}

	@AfterViews
	protected void afterViews() {
		// When false the layout's own avatar image is kept.
		if (male) {
			imageAvatar.setImageResource(R.drawable.character_donation_failure_male);
		}
	}

	@Click(R.id.retry_button)
	protected void onRetryClick() {
		if (navListener != null) {
			navListener.onRetryClick();
		}
	}
}
