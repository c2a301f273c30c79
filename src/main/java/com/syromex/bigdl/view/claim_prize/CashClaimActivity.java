/*
 * Confirmation screen for a cash prize claim. Once its views are bound it may prompt for an app
 * rating. Both the OK button and the back key navigate up to the parent activity within the same
 * task, rather than returning to whatever screen opened it.
 */
package com.syromex.bigdl.view.claim_prize;

import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.old.fragments.RateAppDialog;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_claim_confirm)
public class CashClaimActivity extends AppCompatActivity {

    @Extra
    public boolean positive;

    @ViewById(R.id.info_text)
    protected TextView infoText;

    @ViewById(R.id.claim_disclamer)
    protected TextView textView;

    @AfterViews
    protected void afterViews() {

        // RateAppDialog decides for itself whether to appear; this screen only gives it the moment
        // right after the views exist.
        RateAppDialog.ShowIfShouldDialog(this);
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
