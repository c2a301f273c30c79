/*
 * Shows the epoints from an AppdockResponse and up to three local causes as buttons. Each button
 * donates the points to its cause through the host's DonationListener; the keep button keeps them
 * instead. When matchFound is true, the keep button is hidden and the text reports the points as
 * already added. The learn-more link toggles the cause descriptions, tracked in learnMoreShown.
 */
package com.syromex.bigdl.view.epoints;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.AppdockResponse;
import com.syromex.bigdl.core.view.BaseFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_epoints_success_local)
public class EotLocalFragment extends BaseFragment {

	@FragmentArg
	protected AppdockResponse appdockResponse;
	@FragmentArg
	protected boolean matchFound;
	@FragmentArg
	protected String appdockID;

	@ViewById(R.id.button_1)
	protected Button buttonOne;

	@ViewById(R.id.description_1)
	protected TextView descriptionOne;

	@ViewById(R.id.button_2)
	protected Button buttonTwo;

	@ViewById(R.id.description_2)
	protected TextView descriptionTwo;

	@ViewById(R.id.button_3)
	protected Button buttonThird;

	@ViewById(R.id.description_3)
	protected TextView descriptionThree;

	@ViewById(R.id.keep_button)
	protected Button keepButton;

	@ViewById(R.id.epoints_amount)
	protected TextView epointsAmount;

	@ViewById(R.id.match_found_text_container)
	protected View matchTextContainer;

	@ViewById(R.id.epoints_amount_2)
	protected TextView secondEpointsText;

	@ViewById(R.id.epoints_text)
	protected TextView epointsText;

	@ViewById(R.id.epoints_text_2)
	protected TextView epointsText2;

	@ViewById(R.id.local_cause_text_info)
	protected TextView causeTextInfo;

	@ViewById(R.id.learn_more)
	protected TextView learnMore;

	private DonationListener donationListener;
	/**
	 * Whether the cause descriptions are showing; it starts false to match the initial "Learn
	 * more" label.
	 */
	boolean learnMoreShown = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof DonationListener) {
			donationListener = (DonationListener) activity;
		}
	}

	@AfterViews
	protected void afterViews() {
		epointsAmount.setText(String.valueOf(appdockResponse.epoints));
		// The <u> markup passed through Html.fromHtml gives the link an underline.
		learnMore.setText(Html.fromHtml("<u>" + "Learn more" + "</u>"));
		// With a match there is no keep choice, and the second amount line is filled instead.
		if (matchFound) {
			keepButton.setVisibility(View.GONE);
			matchTextContainer.setVisibility(View.VISIBLE);
			causeTextInfo.setVisibility(View.GONE);
			secondEpointsText.setText(String.valueOf(appdockResponse.epoints));
			epointsText.setText("added");
			epointsText2.setText("to your account");
		}
		// Only the first three causes get a button; each button is made visible only when its
		// cause exists. Example: two causes reveal buttons one and two, and button three keeps its
		// layout visibility.
		if (appdockResponse.localCauses != null) {
			if (appdockResponse.localCauses.size() > 0) {
				buttonOne.setVisibility(View.VISIBLE);
				buttonOne.setText(appdockResponse.localCauses.get(0).title);
				descriptionOne.setText(appdockResponse.localCauses.get(0).description);
			}
			if (appdockResponse.localCauses.size() > 1) {
				buttonTwo.setVisibility(View.VISIBLE);
				buttonTwo.setText(appdockResponse.localCauses.get(1).title);
				descriptionTwo.setText(appdockResponse.localCauses.get(1).description);
			}
			if (appdockResponse.localCauses.size() > 2) {
				buttonThird.setVisibility(View.VISIBLE);
				buttonThird.setText(appdockResponse.localCauses.get(2).title);
				descriptionThree.setText(appdockResponse.localCauses.get(2).description);
			}
		}
	}

	@Click(R.id.keep_button)
	protected void onKeepButtonClick() {
		if (donationListener != null) {
			donationListener.keepPoints(appdockResponse, appdockID);
		}
	}

	@Click(R.id.button_1)
	protected void onButtonOneClick() {
		if (donationListener != null) {
			// Index 0 belongs to button one, which is made visible only when a first cause exists.
			donationListener.donate(appdockResponse.localCauses.get(0), appdockID, appdockResponse);
		}
	}

	@Click(R.id.button_2)
	protected void onButtonTwoClick() {
		if (donationListener != null) {
			donationListener.donate(appdockResponse.localCauses.get(1), appdockID, appdockResponse);
		}
	}

	@Click(R.id.button_3)
	protected void onButtonThreeClick() {
		if (donationListener != null) {
			donationListener.donate(appdockResponse.localCauses.get(2), appdockID, appdockResponse);
		}
	}

	@Click(R.id.learn_more)
	protected void onLearnMoreClick() {
		// No causes means no descriptions to toggle
		if (appdockResponse.localCauses == null) {
			return;
		}
		// Shows or hides only the descriptions whose causes exist, matching the buttons revealed
		// in afterViews.
		if (!learnMoreShown) {
			if (appdockResponse.localCauses.size() > 0) {
				descriptionOne.setVisibility(View.VISIBLE);
			}
			if (appdockResponse.localCauses.size() > 1) {
				descriptionTwo.setVisibility(View.VISIBLE);
			}
			if (appdockResponse.localCauses.size() > 2) {
				descriptionThree.setVisibility(View.VISIBLE);
			}
		} else {
			if (appdockResponse.localCauses.size() > 0) {
				descriptionOne.setVisibility(View.GONE);
			}
			if (appdockResponse.localCauses.size() > 1) {
				descriptionTwo.setVisibility(View.GONE);
			}
			if (appdockResponse.localCauses.size() > 2) {
				descriptionThree.setVisibility(View.GONE);
			}
		}
		// Flips the state first, so the label then names the next action.
		learnMoreShown = !learnMoreShown;
		if (!learnMoreShown) {
			learnMore.setText(Html.fromHtml("<u>" + "Learn more" + "</u>"));
		} else {
			learnMore.setText(Html.fromHtml("<u>" + "Hide" + "</u>"));
		}
	}

	/**
	 * Both choices give the host the full response and the appdock id.
	 */
	public interface DonationListener {
		void keepPoints(AppdockResponse appdockResponse, String appdockId);
		void donate(AppdockResponse.LocalCause localCause, String appdockId, AppdockResponse appdockResponse);
	}
}
