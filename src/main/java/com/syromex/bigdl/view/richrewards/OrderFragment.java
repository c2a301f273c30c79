/*
 * Loads one order and fills a detail layout with it. afterViews chooses which id to request, and
 * getOrder sends OrderRequest from a background thread. On success the response is kept in order
 * and passed to updateUi, which the generated code runs on the main thread. The isConfirmation
 * flag, the entry point and the order's productType decide which header, delivery, address and
 * contact sections are visible. The contact actions and the two bottom buttons work after loading;
 * the buttons end by pressing back on the host activity.
 */
package com.syromex.bigdl.view.richrewards;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.model.OrderResponse;
import com.syromex.bigdl.core.model.RichRewardEntryPoint;
import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;
import com.syromex.bigdl.core.utils.TextUtils;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.extra.events.NavPosition;
import com.syromex.bigdl.extra.events.SelectBottomNavPositionEvent;
import com.syromex.bigdl.view.richrewards.payment.OrderRequest;

import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTime;

@EFragment(R.layout.fragment_order)
public class OrderFragment extends BaseFragment {

	@FragmentArg
	String orderId;
	@FragmentArg
	String prizeId;
	@FragmentArg
	RichRewardEntryPoint richRewardEntryPoint = RichRewardEntryPoint.PRIZES;
	@FragmentArg
	boolean isConfirmation = false;

	@ViewById(R.id.nav_container)
	View navContainer;
	@ViewById(R.id.textHeader)
	TextView textHeader;
	@ViewById(R.id.imageView)
	ImageView imageView;
	@ViewById(R.id.textName)
	TextView textName;
	@ViewById(R.id.textEpoints)
	TextView textEpoints;
	@ViewById(R.id.textOldPrice)
	TextView textOldPrice;
	@ViewById(R.id.textCurrentPrice)
	TextView textCurrentPrice;
	@ViewById(R.id.textDeliveryDate)
	TextView textDeliveryDate;
	@ViewById(R.id.textFirstLastName)
	TextView textFirstLastName;
	@ViewById(R.id.textAddress1)
	TextView textAddress1;
	@ViewById(R.id.textAddress2)
	TextView textAddress2;
	@ViewById(R.id.textCity)
	TextView textCity;
	@ViewById(R.id.textCounty)
	TextView textCountry;
	@ViewById(R.id.textOrderNumber)
	TextView textOrderNumber;
	@ViewById(R.id.textOrderDate)
	TextView textOrderDate;

	@ViewById(R.id.rowDeliveryDate1)
	View rowDeliveryDate1;
	@ViewById(R.id.rowDeliveryDate2)
	View rowDeliveryDate2;

	@ViewById(R.id.layoutAddress)
	View layoutAddress;
	@ViewById(R.id.layoutContact)
	View layoutContact;

	/**
	 * Set only by a successful getOrder, so it is null until the first response arrives.
	 */
	OrderResponse order;

	@AfterViews
	void afterViews () {
		// A prizeId is preferred only for the PRIZES entry point; for example, DEALS with both ids
		// set requests orderId. The entry point is passed along too, so the request can tell which
		// kind of id it gets.
		if (richRewardEntryPoint == RichRewardEntryPoint.PRIZES && prizeId != null)
			getOrder(prizeId);
		else
			getOrder(orderId);
	}

	@Click(R.id.contact_email)
	void onContactEmail () {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");

		String email = getString(R.string.order_email_address);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});

		// The subject takes the id of the last loaded order, so this depends on order having been
		// set.
		String subject = String.format(Locale.UK, getString(R.string.order_email_subject_format), order.orderId);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

		startActivity(Intent.createChooser(emailIntent, "Send e-mail..."));
	}

	@Click(R.id.contact_phone)
	void onContactPhone () {
		Intent intent = new Intent(Intent.ACTION_DIAL);
		// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
		intent.setData(Uri.parse(String.format(Locale.UK, "tel:%s", getString(R.string.order_phone_number))));
		startActivity(intent);
	}

	/**
	 * The parameter is called prizeId but receives an orderId too, as chosen in afterViews.
	 */
	@Background void getOrder (final String prizeId) {
		OrderRequest.newRequest(prizeId, richRewardEntryPoint, new BaseAuthenticatedRequest.OnRequestCallback<OrderResponse>() {
			@Override public void success (OrderResponse result) {
				order = result;
				updateUi(result);
			}

			@Override
			public void failure () {
				showCrouton("Error getting order data. Try again later.", CROUTON_ERROR);
			}
		}).start();
	}

	@UiThread void updateUi (OrderResponse order) {
		// The deals header and the nav container are shown only for a confirmation reached from
		// deals.
		if (isConfirmation && richRewardEntryPoint == RichRewardEntryPoint.DEALS) {
			navContainer.setVisibility(View.VISIBLE);
			textHeader.setText(R.string.rr_order_deals_header);
		}

		// An "epoints" product hides both delivery rows and the address block; any other
		// productType shows them.
		rowDeliveryDate1.setVisibility(order.productType.equals("epoints") ? View.GONE : View.VISIBLE);
		rowDeliveryDate2.setVisibility(order.productType.equals("epoints") ? View.GONE : View.VISIBLE);
		layoutAddress.setVisibility(order.productType.equals("epoints") ? View.GONE : View.VISIBLE);

		textHeader.setVisibility(isConfirmation ? View.VISIBLE : View.GONE);
		layoutContact.setVisibility(isConfirmation ? View.GONE : View.VISIBLE);

		// getActivity() is null when the fragment is detached, which can happen before this posted
		// update runs, so the image load is skipped in that case.
		if (isAdded())
			Glide.with(getActivity())
					.load(order.imageUrl)
					.into(imageView);
		textName.setText(order.title);

		// This is the project's TextUtils; the android.text.TextUtils used below for the address2
		// check is a different class.
		TextUtils.formatEpointsBonus(textEpoints, order.epointsBonus);
		TextUtils.formatOldCurrentPrices(textOldPrice, textCurrentPrice, order.price, order.rrp);
		textFirstLastName.setText(String.format(Locale.UK, "%s %s", order.firstName, order.lastName));
		textAddress1.setText(order.address1);
		// A null or empty second address line hides its row rather than leaving a blank gap.
		textAddress2.setVisibility(android.text.TextUtils.isEmpty(order.address2) ? View.GONE : View.VISIBLE);
		textAddress2.setText(order.address2);
		textCity.setText(String.format(Locale.UK, "%s %s", order.city, order.postCode));
		textCountry.setText(order.county);
		// Formatting with %d means orderId is an integer type, not a String.
		textOrderNumber.setText(String.format(Locale.UK, "%d", order.orderId));
		// The pattern gives an unpadded day, a short month name and the year, all in UK form.
		textOrderDate.setText(new DateTime(order.createdDate).toString("d MMM y", Locale.UK));
	}

	@Click(R.id.newActionsBottom)
	void openYourOrdersClicked() {
		// The event is sent before the back press, so whoever handles it can switch to the
		// SETTINGS position with index 1. In OrderActivity's confirmation mode, that back press
		// goes to the parent activity.
		BaseApp.eventBus.sendSticky(new SelectBottomNavPositionEvent(NavPosition.SETTINGS, 1));
		if(getActivity() != null) {
			getActivity().onBackPressed();
		}
	}

	@Click(R.id.newActionsTop)
	void openDealsClicked() {
		if(getActivity() != null) {
			getActivity().onBackPressed();
		}
	}
}
