/*
 * A failure screen laid out by activity_receipt_failure, where retry just finishes it and returns
 * to the activity beneath.
 */
package com.syromex.bigdl.old.activities;

import android.support.v7.app.AppCompatActivity;

import com.syromex.bigdl.R;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_receipt_failure)
public class ReceiptFailureActivity extends AppCompatActivity {

    @Click(R.id.btn_retry)
    protected void onRetryClick() {
        finish();
    }
}
