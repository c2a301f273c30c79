/*
 * Checkout form for a rich reward: it shows the product, loads or collects a delivery address,
 * optionally creates an epoints account, fetches a Braintree client token and opens the drop-in
 * payment screen, then hands the nonce to OrderActivity. Control passes through event-bus events:
 * claim, then saveAddress, then SaveAddressEvent; when an account is needed it goes on to
 * EpointsAccountCreatedEvent, a delayed profile refresh and ProfileUpdatedEvent, and in every case
 * to getPaymentToken, payment and onResult. The dataProcessing flag blocks repeated claims while
 * this chain runs. Epoints rewards skip the address UI and start the chain automatically after 500
 * ms.
 */
package com.syromex.bigdl.view.richrewards;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.braintreepayments.api.PaymentRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.bumptech.glide.Glide;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.PaymentToken;
import com.syromex.bigdl.core.model.Product;
import com.syromex.bigdl.core.model.RichReward;
import com.syromex.bigdl.core.model.RichRewardEntryPoint;
import com.syromex.bigdl.core.model.UserAddress;
import com.syromex.bigdl.core.utils.TextUtils;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.analytics.GoogleAnalyticsScreen;
import com.syromex.bigdl.data.epoints.EpointsData;
import com.syromex.bigdl.data.member.GetMemberAddress;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.data.wheel.SetMemberAddressRequest;
import com.syromex.bigdl.view.richrewards.payment.GetPaymentTokenRequest;
import com.pgssoft.gimbus.Subscribe;

import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_rich_reward_form)
@GoogleAnalyticsScreen(R.string.analytics_screen_rr_checkout)
public class RichRewardFormFragment extends BaseFragment {

    @Bean
    MemberData memberData;

    @Bean
    EpointsData epointsData;

    @Bean
    AnalyticsData analyticsData;

    @FragmentArg
    String prizeId;

    @FragmentArg
    String dealId;

    @FragmentArg
    Product product;

    @FragmentArg
    RichReward richReward;

    @FragmentArg
    RichRewardEntryPoint richRewardEntryPoint = RichRewardEntryPoint.PRIZES;

    @ViewById(R.id.layout_visible)
    View layoutVisible;
    
    @ViewById(R.id.layoutAddressEdit)
    View layoutAddressEdit;

    @ViewById(R.id.layoutCreditCard)
    View layoutCreditCard;

    @ViewById(R.id.layoutEpoints)
    View layoutEpoints;

    @ViewById(R.id.layoutEpointsInfo)
    View layoutEpointsInfo;

    @ViewById(R.id.textName)
    TextView textName;

    @ViewById(R.id.textOldPrice)
    TextView textOldPrice;

    @ViewById(R.id.textCurrentPrice)
    TextView textCurrentPrice;

    @ViewById(R.id.textEpoints)
    TextView textEpoints;

    @ViewById(R.id.layoutAddressView)
    View layoutAddressView;

    @ViewById(R.id.textFirstLastName)
    TextView textFirstLastName;

    @ViewById(R.id.textAddress1)
    TextView textAddress1;

    @ViewById(R.id.textAddress2)
    TextView textAddress2;

    @ViewById(R.id.textCity)
    TextView textCity;

    @ViewById(R.id.textCounty)
    TextView textCounty;

    @ViewById(R.id.editFirstName)
    EditText editFirstName;

    @ViewById(R.id.editLastName)
    EditText editLastName;

    @ViewById(R.id.editAddress)
    EditText editAddress;

    @ViewById(R.id.editAddress2)
    EditText editAddress2;

    @ViewById(R.id.editCity)
    EditText editCity;

    @ViewById(R.id.editZip)
    EditText editZip;

    @ViewById(R.id.editCounty)
    EditText editCounty;

    @ViewById(R.id.switchCreateAccount)
    Switch switchCreateAccount;

    @ViewById(R.id.buttonEdit)
    TextView buttonEdit;

    @ViewById(R.id.imageView)
    ImageView imageView;

    /**
     * True while the address comes from the edit fields and must be validated and sent on claim;
     * set false once a read-only address is shown.
     */
    boolean editMode = true;

    private ProgressDialog progressDialog;

    /**
     * Shared between getAddress, isAddressValid, showReadOnlyAddress and showEditAddress; it stays
     * null until a fetch succeeds or validation creates it.
     */
    UserAddress userAddress;

    @AfterViews
    void afterViews() {
        layoutCreditCard.setVisibility(View.GONE);

        // The epoints section appears only for non-epoints rewards when the member does not
        // already use epoints.
        layoutEpoints.setVisibility(!richReward.isRichRewardsEpoints() &&
                !memberData.getUserUsesEpoints() ? View.VISIBLE : View.GONE);
        layoutEpointsInfo.setVisibility(richReward.isRichRewardsEpoints() ? View.VISIBLE : View.GONE);

        textName.setText(product.name);

        TextUtils.formatEpointsBonus(textEpoints, richReward.epoints);
        TextUtils.formatOldCurrentPrices(textOldPrice, textCurrentPrice, product.price, product.rrp);

        Glide.with(getActivity())
                .load(product.imageUrl)
                .into(imageView);

        // For epoints rewards, setting editMode to false makes saveAddress post a success event
        // without validating or sending any address.
        if (richReward.isRichRewardsEpoints()) {
            layoutVisible.setVisibility(View.GONE);
            editMode = false;
            layoutAddressEdit.setVisibility(View.GONE);
            layoutAddressView.setVisibility(View.GONE);
            handleRichRewardEpoints();
        } else {
            // The address is fetched in the background; a non-null result switches to the
            // read-only view, while a failure switches to the edit form.
            getAddress();
            layoutVisible.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resetting on pause lets the user claim again after coming back, for example from the
        // payment screen.
        dataProcessing = false;
    }

    /**
     * Runs off the UI thread 500 ms after afterViews; the isAdded check skips the work if the
     * fragment was detached in the meantime. The result arrives either as
     * EpointsAccountCreatedEvent or, through the profile refresh, as ProfileUpdatedEvent.
     */
    @Background(delay = 500)
    protected void handleRichRewardEpoints() {
        if (isAdded()) {
            if (!memberData.getUserUsesEpoints()) {
                if (!richReward.isRichRewardsEpoints()) {
                    showProgress();
                }
                epointsData.requestCreateEpointsAccount(getUniqueAndPersistentTag());
            } else {
                delayedRefreshProfile();
            }
        }
    }

    @Background
    void getAddress() {
        new GetMemberAddress() {
            @Override
            protected void success(UserAddress result) {
                // A null result leaves the form in its initial edit state with editMode still
                // true.
                if (result != null) {
                    userAddress = result;
                    showReadOnlyAddress();
                }
            }

            @Override
            protected void failure() {
                showEditAddress();
            }
        }.start();
    }

    /**
     * Copies the edit fields into userAddress as a side effect, creating it if needed, even when
     * the check then fails. All fields but the optional address2 are required.
     */
    boolean isAddressValid() {
        if (userAddress == null) {
            userAddress = new UserAddress();
        }
        userAddress.firstName = editFirstName.getText().toString();
        userAddress.lastName = editLastName.getText().toString();
        userAddress.address1 = editAddress.getText().toString();
        userAddress.address2 = editAddress2.getText().toString();
        userAddress.city = editCity.getText().toString();
        userAddress.postCode = editZip.getText().toString();
        userAddress.county = editCounty.getText().toString();

        // Worked example: an empty county makes this false even when every other field is filled,
        // while an empty address2 does not.
        return
                !android.text.TextUtils.isEmpty(userAddress.firstName) &&
                        !android.text.TextUtils.isEmpty(userAddress.lastName) &&
                        !android.text.TextUtils.isEmpty(userAddress.address1) &&
                        !android.text.TextUtils.isEmpty(userAddress.city) &&
                        !android.text.TextUtils.isEmpty(userAddress.postCode) &&
                        !android.text.TextUtils.isEmpty(userAddress.county);
    }

    /**
     * Every path except an invalid address ends by posting a SaveAddressEvent, and
     * onSaveAddressEvent decides what happens next.
     */
    void saveAddress() {
        // Short-circuit: outside edit mode isAddressValid is not called, so a loaded userAddress
        // is not overwritten from the edit fields.
        if (editMode && !isAddressValid()) {
            showCrouton("Please provide all address data required.", CROUTON_ERROR);
            dataProcessing = false;
        } else {
            if (editMode && !richReward.isRichRewardsEpoints()) {
                new SetMemberAddressRequest(userAddress) {
                    @Override
                    protected void success(String result) {
                        editMode = false;

                        showReadOnlyAddress();

                        // A non-null result tells onSaveAddressEvent to continue the claim.
                        BaseApp_.eventBus.post(new SaveAddressEvent(result));
                    }

                    @Override
                    protected void failure() {
                        showCrouton("Error saving address. Try again later.", CROUTON_ERROR);

                        // A null result makes onSaveAddressEvent reset dataProcessing so the user
                        // can retry.
                        BaseApp_.eventBus.post(new SaveAddressEvent());
                    }
                }.start();
            } else {
                // Any non-null string works here, because onSaveAddressEvent only checks for null.
                BaseApp_.eventBus.post(new SaveAddressEvent("ok"));
            }
        }
    }

    @UiThread
    void showReadOnlyAddress() {
        // Epoints rewards never show the address, even when one was loaded.
        if (userAddress != null && !richReward.isRichRewardsEpoints()) {
            editMode = false;

            layoutAddressView.setVisibility(View.VISIBLE);
            layoutAddressEdit.setVisibility(View.GONE);

            textFirstLastName.setText(String.format(Locale.UK, "%s %s", userAddress.firstName, userAddress.lastName));
            textAddress1.setText(userAddress.address1);
            textAddress2.setText(userAddress.address2);

            // address2 is optional, so its line is hidden when empty instead of leaving a blank
            // row.
            textAddress2.setVisibility(!android.text.TextUtils.isEmpty(userAddress.address2) ? View.VISIBLE : View.GONE);
            textCity.setText(String.format(Locale.UK, "%s %s", userAddress.city, userAddress.postCode));
            textCounty.setText(userAddress.county);
        }
    }

    /**
     * Fills the edit fields from userAddress so that editing starts from the loaded values rather
     * than from blanks.
     */
    private void showEditAddress() {
        editMode = true;

        layoutAddressView.setVisibility(View.GONE);
        layoutAddressEdit.setVisibility(View.VISIBLE);

        if (userAddress != null) {
            editFirstName.setText(userAddress.firstName);
            editLastName.setText(userAddress.lastName);
            editAddress.setText(userAddress.address1);
            editAddress2.setText(userAddress.address2);
            editCity.setText(userAddress.city);
            editZip.setText(userAddress.postCode);
            editCounty.setText(userAddress.county);
        }
    }

    @Click(R.id.buttonEdit)
    void onEditClick() {
        showEditAddress();
    }

    /**
     * Request code 8453 matches the startActivityForResult call in payment.
     */
    @OnActivityResult(8453)
    void onResult(int resultCode, Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                // The extra key is the one the drop-in screen uses to return the payment method
                // nonce.
                PaymentMethodNonce paymentMethodNonce = data.getParcelableExtra("com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE");
                String nonce = paymentMethodNonce.getNonce();
                checkout(nonce, prizeId, dealId);
                break;
            case Activity.RESULT_CANCELED:
                // A cancelled payment closes the screen only for epoints rewards, which have no
                // visible form to return to.
                if (isAdded()) {
                    if (richReward.isRichRewardsEpoints()) {
                        getActivity().finish();
                    }
                }
                break;
            // Braintree drop-in error result codes
            case 2:
            case 3:
            case 4:
                showCrouton("Payment transaction failed. Try again later.", CROUTON_ERROR);
                break;
        }
    }

    /**
     * Finishing the host activity right after starting OrderActivity means back navigation does
     * not return to this form.
     */
    private void checkout(String nonce, String prizeId, String dealId) {
        OrderActivity_.intent(getActivity())
                .prizeId(prizeId)
                .dealId(dealId)
                .isConfirmation(true)
                .product(product)
                .nonce(nonce)
                .richRewardEntryPoint(richRewardEntryPoint)
                .start();
        getActivity().finish();
    }

    /**
     * True from the claim until the chain stops; reset on an invalid address, a failed save, a
     * failed account creation, any payment token result and onPause.
     */
    private boolean dataProcessing = false;

    @Click(R.id.buttonClaim)
    void onClaimClick() {
        // Taps that arrive while a claim is in progress are ignored.
        if (!dataProcessing) {
            dataProcessing = true;
            saveAddress();
        }
    }

    @UiThread
    protected void showProgress() {
        // The dialog shows only a bare ProgressBar; setContentView is called after show.
        progressDialog = new ProgressDialog(getActivity(), R.style.bigdl_dialog);
        progressDialog.show();
        progressDialog.setContentView(new ProgressBar(getActivity()), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @UiThread
    protected void hideProgress() {
        // The null check makes repeated calls harmless, and clearing the field lets the next
        // showProgress create a new dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Subscribe
    void onSaveAddressEvent(SaveAddressEvent event) {

        // An account is created when the member does not use epoints and either the reward is an
        // epoints reward or the switch is on; for example, a non-epoints reward with the switch
        // off goes straight to getPaymentToken.
        if (event.result == null) {
            dataProcessing = false;
        } else if ((richReward.isRichRewardsEpoints() && !memberData.getUserUsesEpoints())
                || (!richReward.isRichRewardsEpoints() && !memberData.getUserUsesEpoints() &&
                switchCreateAccount.isChecked())) {
            if (!richReward.isRichRewardsEpoints()) {
                showProgress();
            }
            // The fragment's tag travels with the request so that onEpointsAccountCreatedEvent can
            // pick out its own reply.
            epointsData.requestCreateEpointsAccount(getUniqueAndPersistentTag());
        } else {
            getPaymentToken();
        }
    }

    /**
     * Waits 2000 ms off the UI thread, then asks for a profile refresh under this fragment's tag;
     * the resulting ProfileUpdatedEvent leads on to getPaymentToken.
     */
    @Background(delay = 2000)
    protected void delayedRefreshProfile() {
        memberData.refreshProfile(getUniqueAndPersistentTag());
    }

    @Subscribe
    void onEpointsAccountCreatedEvent(EpointsData.EpointsAccountCreatedEvent event) {
        // The bus delivers every account-created event, so replies tagged for other requests are
        // ignored.
        if (getUniqueAndPersistentTag().equals(event.tag)) {
            if (event.response != null) {
                showCrouton("Epoints account has been created", CROUTON_CONFIRMATION);
                delayedRefreshProfile();
            } else {
                dataProcessing = false;
                hideProgress();
                showCrouton("Couldn't create epoints account for you, try again later", CROUTON_ERROR);
            }
        }
    }

    @Subscribe
    protected void onProfileUpdatedEvent(MemberData.ProfileUpdatedEvent event) {
        hideProgress();
        getPaymentToken();
    }

    private void getPaymentToken() {
        new GetPaymentTokenRequest() {
            @Override
            protected void success(PaymentToken result) {
                // The flag is cleared once the drop-in screen is launched, so the result path in
                // onResult does not depend on it.
                payment(result.clientToken, product.name, product.price);
                dataProcessing = false;
            }

            @Override
            protected void failure() {
                showCrouton("Payment error. Try again later.", CROUTON_ERROR);
                dataProcessing = false;
            }
        }.start();
    }

    /**
     * Reports the claim to analytics, then opens the drop-in screen with Venmo and Android Pay
     * disabled; the amount uses the UK locale with two decimals, so 12.5f becomes "£12.50".
     */
    private void payment(String clientToken, String name, float price) {

        analyticsData.reportEvent(this, R.string.analytics_rr_checkout_claim);

        PaymentRequest paymentRequest = new PaymentRequest()
                .clientToken(clientToken)
                .primaryDescription(name)
                .amount(String.format(Locale.UK, "£%.2f", price))
                .submitButtonText("Purchase")
                .disableVenmo()
                .disableAndroidPay();

        startActivityForResult(paymentRequest.getIntent(getContext()), 8453);
    }

    /**
     * A null result means the address save failed; any non-null result lets the claim continue.
     */
    static class SaveAddressEvent {
        String result;

        public SaveAddressEvent(String result) {
            this.result = result;
        }

        public SaveAddressEvent() {
            this.result = null;
        }
    }
}
