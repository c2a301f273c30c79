/*
 * Shows an order screen in one of two modes, chosen by the isConfirmation extra. In confirmation
 * mode, afterViews runs a checkout for the product using the nonce, prize and deal ids, then swaps
 * in an OrderFragment for the order id the checkout returns, or shows an error crouton if it
 * fails. Otherwise it places an OrderFragment at once, using the orderId and prizeId it was given.
 * The progress layout stays visible until a fragment is committed or the checkout fails. In
 * confirmation mode, both the back and up actions go to the parent activity.
 */
package com.syromex.bigdl.view.richrewards;

import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.CheckoutResponse;
import com.syromex.bigdl.core.model.Product;
import com.syromex.bigdl.core.model.RichRewardEntryPoint;
import com.syromex.bigdl.core.view.BaseActivity;
import com.syromex.bigdl.core.view.ToolbarActivity;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.view.richrewards.payment.CheckoutRequest;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity
public class OrderActivity extends ToolbarActivity {

	@Extra String orderId, prizeId, dealId, nonce;
	@Extra Product product;
	@Extra boolean isConfirmation = false;
	@Extra RichRewardEntryPoint richRewardEntryPoint = RichRewardEntryPoint.PRIZES;

	@Bean AnalyticsData analyticsData;

	@ViewById(R.id.layout_progress) View progressBar;

	@Override protected int getLayoutResource() {
		return R.layout.activity_prize;
	}

	@Override protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The title, the analytics screen and the up icon below all depend on the same mode flag.
		setTitle(isConfirmation ? "Confirmation" : "My Orders");

		if(isConfirmation)
			analyticsData.reportScreenView(R.string.analytics_screen_rr_confirmation);
		else
			analyticsData.reportScreenView(R.string.analytics_screen_rr_order_from_messages);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			// The cancel icon in confirmation mode matches onBackPressed, which leaves for the
			// parent activity rather than stepping back.
			actionBar.setHomeAsUpIndicator(isConfirmation ? R.drawable.ic_action_cancel : R.drawable.ic_arrow_back_white_24dp);
		}
	}

	@AfterViews
	void afterViews () {
		// In confirmation mode the product extra must be present, because its price and id are
		// read here.
		if (isConfirmation)
			checkout(product.price, nonce, prizeId, dealId, product.id);
		else {
			Fragment fragment = OrderFragment_
					.builder()
					.richRewardEntryPoint(richRewardEntryPoint)
					.orderId(orderId)
					.prizeId(prizeId)
					.isConfirmation(isConfirmation)
					.build();
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager
					.beginTransaction()
					.replace(R.id.fragment_container, fragment)
					.commit();

			progressBar.setVisibility(View.GONE);
		}
	}

	@OptionsItem(android.R.id.home)
	void onUpArrowClick () {
		// Routing the up arrow through onBackPressed gives up and back the same mode-dependent
		// behaviour.
		onBackPressed();
	}

	@Override public void onBackPressed () {
		// NavUtils starts the declared parent activity and finishes this one, instead of returning
		// to whichever screen launched it.
		if (isConfirmation)
			NavUtils.navigateUpFromSameTask(this);
		else
			super.onBackPressed();
	}

	@UiThread void setupActionBar (String title, @DrawableRes int icon) {
		setTitle(title);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setHomeAsUpIndicator(icon);
	}

	/**
	 * These parameters shadow the fields of the same names; prizeId is final so the anonymous
	 * callback can read it.
	 */
	private void checkout (float price, String nonce, final String prizeId, String dealId, int productId) {
		setupActionBar("Confirmation", R.drawable.ic_action_cancel);

		CheckoutRequest.newRequest(price, nonce, prizeId, dealId, productId, richRewardEntryPoint, new CheckoutRequest.OnCheckoutResponse() {
			@Override public void success (CheckoutResponse result) {
				// The order id comes from the checkout result, not from the orderId extra, and
				// isConfirmation is true here, so the fragment shows its confirmation layout.
				Fragment fragment = OrderFragment_
						.builder()
						.richRewardEntryPoint(richRewardEntryPoint)
						.prizeId(prizeId)
						.orderId(result.orderId)
						.isConfirmation(isConfirmation)
						.build();
				FragmentManager fragmentManager = getSupportFragmentManager();
				fragmentManager
						.beginTransaction()
						.replace(R.id.fragment_container, fragment)
						.commitAllowingStateLoss();

				progressBar.setVisibility(View.GONE);
			}

			// On failure no fragment is added, so only the crouton and the emptied container
			// remain.
			@Override public void failure () {
				showCrouton("Payment transaction communication error.", BaseActivity.CROUTON_ERROR);
				progressBar.setVisibility(View.GONE);
			}
		}).start();
	}
}
