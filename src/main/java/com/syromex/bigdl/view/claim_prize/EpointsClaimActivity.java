/*
 * Result screen for an epoints prize claim. With positive set, it shows the awarded amount and may
 * prompt for an app rating. Otherwise it hides the congratulation text and the first two amount
 * views, and reuses the third one for an error message. OK and back both navigate up to the parent
 * in the same task.
 */
package com.syromex.bigdl.view.claim_prize;

import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.old.fragments.RateAppDialog;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_claim_epoints_confirm)
public class EpointsClaimActivity extends AppCompatActivity {

    /**
     * Number of epoints shown on success; it is not displayed when positive is false.
     */
    @Extra
    public int amount;

    @Extra
    public boolean positive;

    @ViewById(R.id.epoints_amount)
    protected TextView epointsAmount;

    @ViewById(R.id.info_text)
    protected TextView congratsText;

    @ViewById(R.id.epoints_amount_2nd)
    protected TextView amountSecondCol;

    @ViewById(R.id.epoints_amount_3rd)
    protected TextView amountThirdCol;

    @AfterViews
    protected void afterViews() {

        if (positive) {

            epointsAmount.setText(String.valueOf(amount));
            RateAppDialog.ShowIfShouldDialog(this);
        }
        else {

            congratsText.setVisibility(View.GONE);
            epointsAmount.setVisibility(View.GONE);
            amountSecondCol.setVisibility(View.GONE);
            // The third column stays visible, so the failure message takes its place in the
            // existing layout.
            amountThirdCol.setText("Couldn't add epoints, try again later");
        }
    }

    @Click(R.id.popup_btn_ok)
    protected void buttonOkClick() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        NavUtils.navigateUpFromSameTask(this);
    }
}
