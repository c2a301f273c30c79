/*
 * Form for the postal address a prize is sent to, prefilled from an optional existing address.
 * Saving checks the required fields and sends the address to the server. Only after that request
 * succeeds does it claim the prize named by prizeId behind a spinner, opening the cash
 * confirmation screen on success. The save button is disabled while either request runs and is
 * enabled again on any failure, which blocks a second submission until the chain ends.
 */
package com.syromex.bigdl.view.claim_prize;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Patterns;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.andreabaccega.formedittextvalidator.PatternValidator;
import com.android.volley.DefaultRetryPolicy;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.UserAddress;
import com.syromex.bigdl.core.view.ToolbarActivity;
import com.syromex.bigdl.core.view.views.FormEditTextCompat;
import com.syromex.bigdl.data.wheel.ClaimPrizeRequest;
import com.syromex.bigdl.data.wheel.SetMemberAddressRequest;
import com.syromex.bigdl.view.wheel.WheelPrize;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

import timber.log.Timber;

@EActivity
public class ClaimAddressActivity extends ToolbarActivity {

    /**
     * Prize to claim once the address is saved. When it is null, a successful address save is
     * reported through the failure path and no claim is made.
     */
    @Extra
    public String prizeId;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_user_address;
    }

    /**
     * Address used to prefill the form; null leaves every field empty.
     */
    @Extra
    public UserAddress currentAddress;

    @ViewById(R.id.first_name)
    protected FormEditTextCompat firstName;

    @ViewById(R.id.last_name)
    protected FormEditTextCompat lastName;

    @ViewById(R.id.phone)
    protected FormEditTextCompat phone;

    @ViewById(R.id.address1)
    protected FormEditTextCompat address1;

    @ViewById(R.id.address2)
    protected FormEditTextCompat address2;

    @ViewById(R.id.city)
    protected FormEditTextCompat city;

    @ViewById(R.id.county)
    protected FormEditTextCompat county;

    @ViewById(R.id.postcode)
    protected FormEditTextCompat postcode;

    @ViewById(R.id.save_button)
    protected Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        toolbar.setTitle("Address details");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Shows a cancel icon in place of the usual up arrow.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_cancel);
    }

    @Override
    protected boolean isToolbarMandatory() {

        return false;
    }


    @AfterViews
    protected void afterViews() {

        // Phone is the only field given an extra pattern check here, using the platform's
        // phone-number pattern.
        phone.addValidator(new PatternValidator("Provide proper phone number", Patterns.PHONE));

        if (currentAddress != null) {

            firstName.setText(currentAddress.firstName);
            lastName.setText(currentAddress.lastName);
            phone.setText(currentAddress.phone);
            address1.setText(currentAddress.address1);
            address2.setText(currentAddress.address2);
            city.setText(currentAddress.city);
            county.setText(currentAddress.county);
            postcode.setText(currentAddress.postCode);
        }
    }

    @Click(R.id.save_button)
    protected void saveButtonClick() {

        Timber.e("SAVE CLICK");

        // Each required field is tested once on its own, so every field's check runs. The
        // short-circuiting chain below would stop at the first invalid field.
        firstName.testValidity();
        lastName.testValidity();
        phone.testValidity();
        address1.testValidity();
        city.testValidity();

        // address2, county and postcode are not tested, so their text is sent as typed, including
        // when empty.
        boolean allValid = firstName.testValidity() &&
                lastName.testValidity() &&
                phone.testValidity() &&
                address1.testValidity() &&
                city.testValidity();

        if (allValid) {

            UserAddress address = new UserAddress();
            address.firstName = firstName.getText().toString();
            address.lastName = lastName.getText().toString();
            address.phone = phone.getText().toString();
            address.address1 = address1.getText().toString();
            address.address2 = address2.getText().toString();
            address.city = city.getText().toString();
            address.county = county.getText().toString();
            address.postCode = postcode.getText().toString();

            // Stays disabled until the address request or the claim ends.
            saveButton.setEnabled(false);

            new SetMemberAddressRequest(address) {
                @Override
                protected void success(String result) {

                    // The address is already saved on the server at this point. With no prize to
                    // claim, the user sees the failure toast and can press save again.
                    if (prizeId == null) {

                        failure();
                        return;
                    }

                    // The button stays disabled here; startClaim enables it again only if the
                    // claim fails.
                    startClaim();
                }

                @Override
                protected void failure() {

                    saveButton.setEnabled(true);
                    Toast.makeText(ClaimAddressActivity.this, "Address setting failed, you can retry later", Toast.LENGTH_SHORT).show();
                }
            }.start();

        } else {

            Toast.makeText(this, "Please check your form", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Claims the prize behind a modal spinner. On success it opens the cash confirmation; on
     * failure it closes the spinner and enables the save button again.
     */
    private void startClaim() {

        final ProgressDialog dialog = new ProgressDialog(this, R.style.bigdl_dialog);
        dialog.show();
        // The content view is set after show(), replacing the dialog's layout with a bare spinner.
        dialog.setContentView(new ProgressBar(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Before the request starts, its initial timeout is set to 10000 ms while Volley's default
        // retry count and backoff multiplier are kept.
        new ClaimPrizeRequest(prizeId) {
            @Override
            protected void success(WheelPrize result) {

                super.success(result);
                dialog.dismiss();

                CashClaimActivity_.intent(ClaimAddressActivity.this)
                        .positive(true)
                        .start();
            }

            @Override
            protected void failure() {

                super.failure();
                dialog.dismiss();
                saveButton.setEnabled(true);
            }
        }.setRetryPolicy(new DefaultRetryPolicy(10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)).start();
    }
}
