/*
 * Robolectric tests walk a member through claiming a rich-reward deal, paying for it and finding
 * the order, against the server that the ApiServerRule rule provides. Each test reads a deal over
 * the API, builds its details screen with dealPage, follows each started activity with
 * Prizes.started, and checks each step's side effect on the server through Prizes.call: saved
 * deals, the default address, the order list. The paymentScreen helper takes the payment intent
 * off the form's queue of started activities, so each later payment needs another claim click
 * first. Results go back into the form by hand with receiveResult, so the form's result handling
 * runs without a real payment activity.
 */
package com.syromex.bigdl.view.richrewards;

import static com.syromex.bigdl.Prizes.fragment;
import static com.syromex.bigdl.Prizes.started;
import static com.syromex.bigdl.Prizes.waitStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.braintreepayments.api.BraintreePaymentActivity;
import com.braintreepayments.api.models.CardNonce;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.Prizes;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.core.model.RichRewardEntryPoint;
import com.syromex.bigdl.extra.MainActivity_;
import com.syromex.bigdl.view.login.LoginActivity_;
import com.syromex.bigdl.view.settings.orders.YourOrdersFragment;
import it.sephiroth.android.library.bottomnavigation.BottomNavigation;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Get a rich reward; my orders. */
@RunWith(RobolectricTestRunner.class)
public class RichRewardJobTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own rule
     * instance.
     */
    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @Test
    public void memberBuysARichRewardDealAndSeesTheOrder() throws Exception {
        // The member signs in before the deal page is built; the second test shows that a
        // signed-out claim opens a sign-in dialog instead of the form.
        Jobs.signedInMember("bea@example.com", "secret12");
        Prizes.profile();
        // The Deal is parsed from the server's own JSON, so the price, products and images
        // asserted below come from what the server holds for d8.
        Deal deal = new Gson().fromJson(Prizes.call("GET", "deals/d8", null), Deal.class);
        RichRewardDetailsActivity_ details = dealPage(deal);
        RichRewardDetailsFragment page = fragment(details, RichRewardDetailsFragment.class);
        // header with the first product's two images, the save row, the other product
        assertEquals(3, page.recyclerDetails.getAdapter().getItemCount());
        // Position 0 is bound once setup has laid the list out; an unbound position would give a
        // null view holder here.
        View header = page.recyclerDetails.findViewHolderForAdapterPosition(0).itemView;
        // The header row holds a nested image list, and its adapter shows the first product's two
        // images.
        assertEquals(2, ((RecyclerView) header.findViewById(R.id.listImages)).getAdapter().getItemCount());
        assertEquals("£29.99", page.textCurrentPrice.getText().toString());
        // the save row keeps the deal in the member's saved deals
        page.recyclerDetails.scrollToPosition(1);
        // Settling after the scroll lets row 1 be bound, since findViewHolderForAdapterPosition(1)
        // gives null for a row that is not laid out.
        Jobs.settle(100);
        page.recyclerDetails.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.save_button).performClick();
        // The quotes make this match the id "d8" exactly, so an id such as "d80" in the saved list
        // would not satisfy it.
        Jobs.waitFor("the deal saved", () -> Prizes.call("GET", "members/me/deals/saved", null).toString().contains("\"d8\""));

        page.claimButton.performClick();
        // started returns the activity that the details screen launched, so the claim must have
        // opened the form directly rather than a dialog.
        RichRewardFormActivity_ formScreen = started(details, RichRewardFormActivity_.class);
        final RichRewardFormFragment form = fragment(formScreen, RichRewardFormFragment.class);
        // The fields are filled only after the address layout is visible, because the form shows
        // it only after it has loaded.
        Jobs.waitFor("the address form", () -> form.layoutAddressEdit.getVisibility() == View.VISIBLE);
        form.editFirstName.setText("Bea");
        form.editLastName.setText("Smith");
        form.editAddress.setText("2 Mill Lane");
        form.editAddress2.setText("Flat 3");
        form.editCity.setText("York");
        form.editZip.setText("YO1 7HH");
        form.editCounty.setText("North Yorkshire");
        form.getView().findViewById(R.id.buttonClaim).performClick();
        // The default address is read only after the payment screen has been started, so the form
        // has saved the address before asking for payment.
        Intent pay = paymentScreen(formScreen);
        assertEquals("2 Mill Lane", Prizes.call("GET", "members/me/addresses/default", null).getAsJsonObject()
                .get("address1").getAsString());

        // the drop-in's stand-in takes no payment: the form stays, nothing is ordered
        Activity dropIn = Robolectric.buildActivity(BraintreePaymentActivity.class, pay).setup().get();
        // The drop-in finishes as soon as it is set up, and its shadow keeps the result code and
        // intent it set.
        ShadowActivity dropInShadow = shadowOf(dropIn);
        assertTrue(dropIn.isFinishing());
        // The form receives whatever the drop-in returned, passed back against the same intent it
        // started.
        shadowOf(formScreen).receiveResult(pay, dropInShadow.getResultCode(), dropInShadow.getResultIntent());
        Jobs.settle(300);
        assertFalse(formScreen.isFinishing());
        assertNull(shadowOf(formScreen).peekNextStartedActivity());
        assertEquals(0, orders().size());

        // paid: the drop-in hands back the nonce of a card tokenised by the payment gateway
        form.getView().findViewById(R.id.buttonClaim).performClick();
        // A second paymentScreen call is needed because the first one took that intent off the
        // queue of started activities.
        pay = paymentScreen(formScreen);
        // The card is tokenised through the payment gateway's client API, and the JSON reply is
        // turned into a string for CardNonce.fromJson.
        String card = Prizes.call("POST", "client_api/v1/payment_methods/credit_cards",
                "{\"creditCard\":{\"number\":\"4111111111111111\",\"expirationDate\":\"12/30\"}}").toString();
        // The nonce goes under the drop-in's own result key, which is where the form reads a paid
        // result.
        Intent paid = new Intent().putExtra("com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE", CardNonce.fromJson(card));
        shadowOf(formScreen).receiveResult(pay, Activity.RESULT_OK, paid);
        // Only a RESULT_OK answer carrying a nonce leads the form on to the order confirmation
        // screen.
        final OrderActivity_ confirmation = started(formScreen, OrderActivity_.class);
        // the checkout answers, then the confirmation shows the order
        Jobs.waitFor("the order confirmation", () -> confirmation.getSupportFragmentManager().getFragments().size() > 0);
        // The fragment is looked up only after the wait, since the confirmation adds its fragment
        // only once the checkout has answered.
        final OrderFragment_ order = fragment(confirmation, OrderFragment_.class);
        // The order number appears only after the order has loaded, so waiting on it also waits
        // for the checkout.
        Jobs.waitFor("the order", () -> text(order, R.id.textOrderNumber).equals("1001"));
        assertEquals("Smart speaker, charcoal", text(order, R.id.textName));
        assertEquals("2 Mill Lane", text(order, R.id.textAddress1));
        // Exactly one order now exists on the server, while the cancelled attempt above left zero.
        assertEquals(1, orders().size());

        // "your orders" opens the account tab's orders page
        order.getView().findViewById(R.id.newActionsBottom).performClick();
        // A new main screen is built by hand rather than from a started intent, so these asserts
        // pass only if the click left the account tab and its orders page as the selection a new
        // main screen shows.
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        Jobs.settle(300);
        assertEquals(3, ((BottomNavigation) main.findViewById(R.id.bottom_navigation)).getSelectedIndex());
        assertEquals(1, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void anIncompleteAddressIsRefusedAndASignedOutMemberIsAskedToSignIn() throws Exception {
        // No member is signed in yet, so this claim meets the sign-in prompt.
        Deal deal = new Gson().fromJson(Prizes.call("GET", "deals/d8", null), Deal.class);
        RichRewardDetailsActivity_ details = dealPage(deal);
        fragment(details, RichRewardDetailsFragment.class).claimButton.performClick();
        // The latest dialog is the one the claim button just showed.
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.sign_in_button).performClick();
        assertEquals(LoginActivity_.class.getName(),
                shadowOf(details).getNextStartedActivity().getComponent().getClassName());

        // The page is rebuilt after sign-in because the first one was created while signed out.
        Jobs.signedInMember("ian@example.com", "secret12");
        details = dealPage(deal);
        fragment(details, RichRewardDetailsFragment.class).claimButton.performClick();
        RichRewardFormActivity_ formScreen = started(details, RichRewardFormActivity_.class);
        final RichRewardFormFragment form = fragment(formScreen, RichRewardFormFragment.class);
        Jobs.waitFor("the address form", () -> form.layoutAddressEdit.getVisibility() == View.VISIBLE);
        form.editFirstName.setText("Ian");
        form.editLastName.setText("Lee");
        form.editAddress.setText("4 Brook Road");
        form.editZip.setText("BA1 1AA");
        form.editCounty.setText("Somerset");
        form.getView().findViewById(R.id.buttonClaim).performClick();
        // Settling gives any request that the click might send time to reach the server before the
        // checks below.
        Jobs.settle(500);
        // the city is needed
        assertNull(shadowOf(formScreen).peekNextStartedActivity());
        assertTrue(Prizes.call("GET", "members/me/addresses/default", null).toString().contains("No default address"));
        // the second address line is not
        form.editCity.setText("Bath");
        form.getView().findViewById(R.id.buttonClaim).performClick();
        // Reaching the payment screen with editAddress2 never filled shows that the second address
        // line is optional.
        paymentScreen(formScreen);
        assertEquals("Bath", Prizes.call("GET", "members/me/addresses/default", null).getAsJsonObject()
                .get("city").getAsString());
    }

    @Test
    public void pointsRewardOpensAnEpointsAccountInsteadOfAskingForAnAddress() throws Exception {
        Jobs.signedInMember("pia@example.com", "secret12");
        // Deal d9 is a points reward, so the form hides its address fields.
        Deal deal = new Gson().fromJson(Prizes.call("GET", "deals/d9", null), Deal.class);
        RichRewardDetailsActivity_ details = dealPage(deal);
        fragment(details, RichRewardDetailsFragment.class).claimButton.performClick();
        RichRewardFormActivity_ formScreen = started(details, RichRewardFormActivity_.class);
        RichRewardFormFragment form = fragment(formScreen, RichRewardFormFragment.class);
        assertEquals(View.GONE, form.layoutAddressEdit.getVisibility());
        // The payment screen starts with no claim click, so a points reward's form goes straight
        // to payment.
        Intent pay = paymentScreen(formScreen);
        // The ePoints account exists by the time payment opens, so the form's flow creates it
        // before asking for payment.
        assertTrue(Prizes.call("GET", "members/me/epointsaccountexists", null).getAsJsonObject()
                .get("epointsAccountExists").getAsBoolean());
        // backing out of the payment closes a points reward's form, which has nothing else to show
        shadowOf(formScreen).receiveResult(pay, Activity.RESULT_CANCELED, null);
        assertTrue(formScreen.isFinishing());
        // No order is created when the payment is cancelled.
        assertEquals(0, orders().size());
    }

    @Test
    public void myOrdersListsTheOrdersAndOpensOne() throws Exception {
        Jobs.signedInMember("otto@example.com", "secret12");
        // The address and the order are set up through the API, so this test only reads them
        // through the orders screen.
        Prizes.call("PUT", "members/me/addresses/default", "{\"firstName\":\"Otto\",\"lastName\":\"Berg\",\"address1\":\"5 Quay\","
                + "\"address2\":\"\",\"city\":\"Hull\",\"county\":\"East Riding\",\"postCode\":\"HU1 1AA\",\"phone\":\"07700900000\"}");
        // Product 502 is the chalk variant that the order detail shows below, while the first test
        // bought charcoal.
        Prizes.call("POST", "members/me/checkouts?amount=29.99&payment_method_nonce=fake-valid-nonce&productId=502"
                + "&dealId=d8&acquisitionType=PURCHASE", null);
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        main.findViewById(R.id.action_settings).performClick();
        Jobs.settle(200);
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        final YourOrdersFragment orders = fragment(main, YourOrdersFragment.class);
        final RecyclerView list = (RecyclerView) orders.getView().findViewById(R.id.orders_rv);
        // The orders list fills once its request has answered, with exactly the one seeded order.
        Jobs.waitFor("the orders", () -> list.getAdapter().getItemCount() == 1);
        // A fixed 480x800 measure and layout makes the list bind row 0, without which
        // findViewHolderForAdapterPosition(0) would be null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        OrderActivity_ detail = started(main, OrderActivity_.class);
        final OrderFragment_ order = fragment(detail, OrderFragment_.class);
        Jobs.waitFor("the order", () -> text(order, R.id.textName).equals("Smart speaker, chalk"));
        // The contact layout is visible on an order opened from the list.
        assertEquals(View.VISIBLE, order.getView().findViewById(R.id.layoutContact).getVisibility());
    }

    /**
     * The intent carries the deal and the DEALS entry point, and setup takes the screen through
     * create, start and resume.
     */
    private static RichRewardDetailsActivity_ dealPage(Deal deal) {
        return Robolectric.buildActivity(RichRewardDetailsActivity_.class,
                RichRewardDetailsActivity_.intent(RuntimeEnvironment.getApplication()).deal(deal)
                        .richRewardEntryPoint(RichRewardEntryPoint.DEALS).get()).setup().get();
    }

    /**
     * Peeking leaves the intent queued while waiting, and getNextStartedActivity then removes it,
     * so a later call sees only later starts.
     */
    private static Intent paymentScreen(final Activity form) {
        Jobs.waitFor("the payment screen", () -> shadowOf(form).peekNextStartedActivity() != null);
        Intent pay = shadowOf(form).getNextStartedActivity();
        assertEquals(BraintreePaymentActivity.class.getName(), pay.getComponent().getClassName());
        return pay;
    }

    /**
     * Reads the results array of the member's order list from the server, which is empty when
     * nothing has been bought.
     */
    private static JsonArray orders() throws Exception {
        return Prizes.call("GET", "members/me/orders/list", null).getAsJsonObject().getAsJsonArray("results");
    }

    /**
     * Reads a view's current text and throws ClassCastException if the id is not a TextView.
     */
    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }
}
