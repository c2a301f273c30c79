/*
 * Shows the donation success screen: the epoints count with the epoints logo on its right, the
 * chosen cause's title as the description, and the male avatar when that argument is true. The OK
 * button is forwarded to the host activity if it implements
 * EotSuccessFragment.SuccessNavigationListener.
 */
package com.syromex.bigdl.view.epoints;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.widget.ImageView;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.AppdockResponse;
import com.syromex.bigdl.core.view.BaseFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_epoints_donate_success)
public class EotDonateSuccessFragment extends BaseFragment {

	@FragmentArg
	protected String epointsCount;
	@FragmentArg
	protected AppdockResponse.LocalCause localCause;
	@FragmentArg
	protected boolean male;

	@ViewById(R.id.epoints_amount)
	protected TextView epointsAmount;
	@ViewById(R.id.donated_description)
	protected TextView description;
	@ViewById(R.id.avatar)
	protected ImageView imageAvatar;

	private EotSuccessFragment.SuccessNavigationListener navListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Without a matching host, navListener stays null and OK clicks are ignored.
		if (activity instanceof EotSuccessFragment.SuccessNavigationListener) {
			navListener = (EotSuccessFragment.SuccessNavigationListener) activity;
		}
	}

	@AfterViews
	protected void afterViews() {
		// AppCompatResources is used so vector drawables also load on older platform versions.
		Drawable epointsLogo = AppCompatResources.getDrawable(getContext(), R.drawable.ic_epoints_logo_white_2);
		// The four slots are left, top, right, bottom, so the logo sits after the amount text.
		epointsAmount.setCompoundDrawablesWithIntrinsicBounds(null, null, epointsLogo, null);

		if (male) {
			imageAvatar.setImageResource(R.drawable.character_donation_success_male);
		}

		epointsAmount.setText(epointsCount);
		// localCause must be supplied as an argument, since its title is read without a null
		// check.
		description.setText(localCause.title);
	}

	@Click(R.id.ok_button)
	protected void onOkClick() {
		if (navListener != null) {
			navListener.onOkClick();
		}
	}
}
