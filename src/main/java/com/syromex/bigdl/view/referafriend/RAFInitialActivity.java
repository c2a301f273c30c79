/*
 * Opening screen of the refer-a-friend flow. Its button opens RAFContactListActivity for result
 * once READ_CONTACTS is held, and asks for the permission first when it is not. A grant opens the
 * list the same way. A RESULT_OK from the list is passed to this screen's own caller before it
 * finishes.
 */
package com.syromex.bigdl.view.referafriend;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.utils.permissions.EasyPermissions;
import com.syromex.bigdl.core.utils.permissions.PermRequestCodes;
import com.syromex.bigdl.core.view.ToolbarActivity;
import com.syromex.bigdl.data.analytics.GoogleAnalyticsScreen;

import java.util.List;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;

@GoogleAnalyticsScreen(R.string.analytics_screen_raf_init)
@EActivity
public class RAFInitialActivity extends ToolbarActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Request code shared by the invite flow. FriendsInvitiationActivity, this screen and
     * ContactsFragment start their next step with it, and FriendsInvitiationActivity, the contact
     * list and this screen check for it in their results.
     */
    public static final int INVITE_REQUEST = 200;

    /**
     * Passed by FriendsInvitiationActivity; when true, Up leads back to that screen.
     */
    @Extra
    protected boolean friendsParentActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.get_more_spins);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }
    }

    @Click(R.id.invite_a_friend_btn)
    public void inviteAFriens() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {
            // friendsParentActivity is set true here whatever this screen's own flag is, so Up
            // from the list always returns to FriendsInvitiationActivity.
            RAFContactListActivity_.intent(this)
                    .friendsParentActivity(true)
                    .startForResult(INVITE_REQUEST);
        } else {
            EasyPermissions.requestPermissions(this,
                    getString(R.string.refer_a_friend_contact_perm),
                    PermRequestCodes.CONTACT_PERM,
                    Manifest.permission.READ_CONTACTS);
        }
    }


    @Nullable
    @Override
    public Intent getParentActivityIntent() {
        return friendsParentActivity ?
                FriendsInvitiationActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).get() :
                super.getParentActivityIntent();
    }


    @Override
    protected int getLayoutResource() {
        return R.layout.activity_initial_raf;
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        RAFContactListActivity_.intent(this)
                .friendsParentActivity(true)
                .startForResult(INVITE_REQUEST);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    @OnActivityResult(INVITE_REQUEST)
    protected void onActivityResult(int resultCode) {
        // Cancel or back from the list leaves this screen open; only OK closes it and reports
        // success upward.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
