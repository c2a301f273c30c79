/*
 * Subclass of EotLocalFragment that carries out what its annotations declare: it copies Bundle
 * arguments into fields, inflates fragment_epoints_success_local, binds view fields and click
 * listeners, and then calls afterViews. The order is fixed. onCreate registers this fragment on
 * its own notifier and injects arguments, onCreateView inflates and keeps the root, onViewCreated
 * fires the notifier, and onViewChanged binds everything before afterViews runs. FragmentBuilder_
 * creates instances with arguments stored under the same keys.
 */
package com.syromex.bigdl.view.epoints;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.AppdockResponse;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EotLocalFragment_
		extends EotLocalFragment
		implements HasViews, OnViewChangedListener {

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Swaps in this fragment's notifier so the registration made in init_ lands on it, then
		// restores the previous one so other components keep theirs.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		// Arguments are injected before the base onCreate runs, so the fields are already set
		// there.
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	public static FragmentBuilder_ builder() {
		return new FragmentBuilder_();
	}

	/**
	 * Root view, held only between onCreateView and onDestroyView; outside that window
	 * findViewById returns null.
	 */
	private View contentView_;

	@Override
	public View findViewById(int id) {
		if (contentView_ == null) {
			return null;
		}
		return contentView_.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A view returned by the superclass is kept; otherwise the layout is inflated with
		// attachToRoot false, because the fragment manager adds it to the container itself.
		contentView_ = super.onCreateView(inflater, container, savedInstanceState);
		if (contentView_ == null) {
			contentView_ = inflater.inflate(R.layout.fragment_epoints_success_local, container, false);
		}
		return contentView_;
	}

	@Override
	public void onDestroyView() {
		// Dropping the root means lookups after the view is destroyed return null instead of stale
		// views.
		contentView_ = null;
		super.onDestroyView();
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		injectFragmentArguments_();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Calls onViewChanged with this fragment as the HasViews, so the lookups go through
		// contentView_.
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		buttonOne = (Button) hasViews.findViewById(R.id.button_1);
		keepButton = (Button) hasViews.findViewById(R.id.keep_button);
		epointsText2 = (TextView) hasViews.findViewById(R.id.epoints_text_2);
		epointsAmount = (TextView) hasViews.findViewById(R.id.epoints_amount);
		epointsText = (TextView) hasViews.findViewById(R.id.epoints_text);
		buttonTwo = (Button) hasViews.findViewById(R.id.button_2);
		matchTextContainer = hasViews.findViewById(R.id.match_found_text_container);
		descriptionThree = (TextView) hasViews.findViewById(R.id.description_3);
		learnMore = (TextView) hasViews.findViewById(R.id.learn_more);
		descriptionTwo = (TextView) hasViews.findViewById(R.id.description_2);
		descriptionOne = (TextView) hasViews.findViewById(R.id.description_1);
		buttonThird = (Button) hasViews.findViewById(R.id.button_3);
		secondEpointsText = (TextView) hasViews.findViewById(R.id.epoints_amount_2);
		causeTextInfo = (TextView) hasViews.findViewById(R.id.local_cause_text_info);
		View view_buttonTwo = hasViews.findViewById(R.id.button_2);
		// Listeners are attached only to views the layout actually contains.
		if (view_buttonTwo != null) {
			view_buttonTwo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onButtonTwoClick();
				}
			});
		}

		View view_buttonThird = hasViews.findViewById(R.id.button_3);
		if (view_buttonThird != null) {
			view_buttonThird.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onButtonThreeClick();
				}
			});
		}

		View view_learnMore = hasViews.findViewById(R.id.learn_more);
		if (view_learnMore != null) {
			view_learnMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onLearnMoreClick();
				}
			});
		}

		View view_keepButton = hasViews.findViewById(R.id.keep_button);
		if (view_keepButton != null) {
			view_keepButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onKeepButtonClick();
				}
			});
		}

		View view_buttonOne = hasViews.findViewById(R.id.button_1);
		if (view_buttonOne != null) {
			view_buttonOne.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onButtonOneClick();
				}
			});
		}

		// Runs last, once every view field is assigned.
		afterViews();
	}

	private void injectFragmentArguments_() {
		Bundle args_ = getArguments();
		// A missing key leaves the field at its default, null or false.
		if (args_ != null) {
			if (args_.containsKey("appdockResponse")) {
				appdockResponse = ((AppdockResponse) args_.getParcelable("appdockResponse"));
			}
			if (args_.containsKey("matchFound")) {
				matchFound = args_.getBoolean("matchFound");
			}
			if (args_.containsKey("appdockID")) {
				appdockID = args_.getString("appdockID");
			}
		}
	}

	public static class FragmentBuilder_
			extends FragmentBuilder<FragmentBuilder_, EotLocalFragment> {

		@Override
		public EotLocalFragment build() {
			EotLocalFragment_ fragment_ = new EotLocalFragment_();
			// The builder's args become the fragment's arguments, read back by
			// injectFragmentArguments_ during onCreate.
			fragment_.setArguments(args);
			return fragment_;
		}

		public FragmentBuilder_ appdockResponse(AppdockResponse appdockResponse) {
			args.putParcelable("appdockResponse", appdockResponse);
			return this;
		}

		public FragmentBuilder_ matchFound(boolean matchFound) {
			args.putBoolean("matchFound", matchFound);
			return this;
		}

		public FragmentBuilder_ appdockID(String appdockID) {
			args.putString("appdockID", appdockID);
			return this;
		}
	}

	/**
	 * These constants equal the keys used by the builder and by injectFragmentArguments_.
	 */
	public static final String MATCH_FOUND_ARG = "matchFound";
	public static final String APPDOCK_ID_ARG = "appdockID";
	public static final String APPDOCK_RESPONSE_ARG = "appdockResponse";
}
