/*
 * Shows a single rich reward by hosting a RichRewardDetailsFragment and passing all of its extras
 * on to it. If the caller sends only a deal, the reward is taken from that deal. The title is the
 * name of the reward's first product. The fragment is added only on a fresh start, because on
 * recreation the fragment manager restores it.
 */
package com.syromex.bigdl.view.richrewards;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.core.model.RichReward;
import com.syromex.bigdl.core.model.RichRewardEntryPoint;
import com.syromex.bigdl.core.view.ToolbarActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

@EActivity
public class RichRewardDetailsActivity extends ToolbarActivity {

	@Extra String prizeId;
	@Extra Deal deal;
	@Extra RichReward richReward;
	@Extra RichRewardEntryPoint richRewardEntryPoint = RichRewardEntryPoint.PRIZES;
	/**
	 * Stays -1 when the caller passes no selection, and goes to the fragment unchanged.
	 */
	@Extra int selectedId = -1;

	@ViewById(R.id.layout_progress) View progressBar;

	@Override protected int getLayoutResource () {
		return R.layout.activity_prize;
	}

	@Override
	protected boolean isToolbarMandatory() {
		return true;
	}

	@Override protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The caller must supply a deal or a richReward; richReward is read on the next line
		// without a null check.
		if (deal != null && richReward == null)
			richReward = deal.richReward;

		if (richReward.products != null && richReward.products.size() > 0) {
			setTitle(richReward.products.get(0).name);
		}
		else {
			setTitle("NO PRODUCTS???");
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
		}

		// Skipped on recreation, because the restored fragment is already in the container and
		// replacing it would reload the fragment.
		if (savedInstanceState == null) {
			Fragment fragment = RichRewardDetailsFragment_
					.builder()
					.prizeId(prizeId)
					.deal(deal)
					.richRewardEntryPoint(richRewardEntryPoint)
					.richReward(richReward)
					.selectedId(selectedId)
					.build();
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.fragment_container, fragment)
					.commit();
		}
	}

	/**
	 * The fragment shows the content, so the activity's progress layout is hidden as soon as the
	 * views are bound.
	 */
	@AfterViews protected void afterViews() {
		progressBar.setVisibility(View.GONE);
	}

	@OptionsItem(android.R.id.home)
	void onUpArrowClick() {
		onBackPressed();
	}
}
