/*
 * Shows referral figures: the counts of invited, registered and non-registered friends, and the
 * total spins awarded. afterViews puts up a progress dialog that cannot be cancelled. onResume
 * asks InvitationFriendsData for invitees and spins, and the two @Subscribe handlers fill the text
 * views when the answers arrive. Only the spins answer dismisses the dialog. The invite menu item
 * starts the RAFInitialActivity flow, and a RESULT_OK coming back from it shows a confirmation.
 */
package com.syromex.bigdl.view.referafriend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.view.ToolbarActivity;
import com.syromex.bigdl.data.referafirend.InvitationFriendsData;
import com.pgssoft.gimbus.Subscribe;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

@EActivity
@OptionsMenu(R.menu.referafriend_menu_invite)
public class FriendsInvitiationActivity extends ToolbarActivity {

    @ViewById(R.id.invited_count)
    protected TextView invitedCount;

    @ViewById(R.id.total_spins_awarded)
    protected TextView totalSpinsAwarded;

    @ViewById(R.id.registered_count)
    protected TextView registeredCount;

    @ViewById(R.id.non_registered_count)
    protected TextView nonRegisteredCount;

    @Bean
    InvitationFriendsData invitationFriendsData;

    private ProgressDialog progressDialog;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_invitation_friends;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Invitations");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }
    }


    @AfterViews
    protected void afterViews() {
        // The dialog is shown once per view creation, while onResume requests data on every
        // resume. Later refreshes therefore update the numbers without a spinner.
        progressDialog = new ProgressDialog(this, R.style.bigdl_dialog);
        progressDialog.show();
        // With cancelling off, the dialog stays until onTotalSpinCountResult dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setContentView(new ProgressBar(FriendsInvitiationActivity.this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }


    @Override
    protected void onResume() {
        super.onResume();
        invitationFriendsData.requestInvetees(0);
        invitationFriendsData.requestTotalSpinsAwarded();
    }

    @OptionsItem(R.id.action_invite)
    protected void onInvite() {
        // With the flag true, Up in RAFInitialActivity leads back here, and RAFInitialActivity
        // sets the same flag when it opens the contact list.
        RAFInitialActivity_.intent(this)
                .friendsParentActivity(true)
                .startForResult(RAFInitialActivity.INVITE_REQUEST);
    }

    @OnActivityResult(RAFInitialActivity.INVITE_REQUEST)
    public void onActivityResult(int resultCode) {
        // Only RESULT_OK counts, and it arrives after the contact list and RAFInitialActivity each
        // pass it up. Cancel or back shows nothing.
        if (resultCode == Activity.RESULT_OK) {
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            alertDialog.setTitle(R.string.invite_was_sent);
            alertDialog.setCancelable(false);
            alertDialog.setMessage(R.string.get_5_free_spins_info);
            alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }


    @Subscribe
    public void onInviteesResult(InvitationFriendsData.RequestInviteesEvent requestInviteesEvent) {
        // A null result leaves the previous counts in place.
        if (requestInviteesEvent.getResult() != null) {
            invitedCount.setText(requestInviteesEvent.getResult().count);
            registeredCount.setText(requestInviteesEvent.getResult().registeredCount);
            nonRegisteredCount.setText(requestInviteesEvent.getResult().nonRegisteredCount);
        }
    }


    @Subscribe
    public void onTotalSpinCountResult(InvitationFriendsData.RequestTotalSpinsAwarderEvent requestTotalSpinsAwarderEvent) {
        // The dialog is dismissed before the null check, so a failed spins answer still clears the
        // spinner. The invitees answer plays no part in dismissing it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (requestTotalSpinsAwarderEvent.getResult() != null) {
            totalSpinsAwarded.setText(requestTotalSpinsAwarderEvent.getResult().getTotalSpinsAwarded());
        }
    }
}
