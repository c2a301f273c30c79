/*
 * Shows the epoints value of a Receipt passed as an intent extra and closes when the OK button is
 * pressed.
 */
package com.syromex.bigdl.old.activities;

import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.Receipt;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_receipt_success)
public class ReceiptSuccessActivity extends AppCompatActivity {

    @Extra
    protected Receipt receipt;

    @ViewById(R.id.epoints_amount)
    protected TextView epointsAmount;


    @AfterViews
    protected void afterViews() {
        // When the receipt or its value is null, the label keeps whatever text the layout defines.
        if (receipt != null && receipt.epointsValue != null)
            epointsAmount.setText(String.valueOf(receipt.epointsValue));
    }

    @Click(R.id.ok_button)
    protected void onOkClick() {
        // Only this screen is closed, and no result is set.
        finish();
    }
}
