/*
 * Reads the phone's contacts and splits them into friends already invited and friends not yet
 * invited, shown on two tabs. onResume checks READ_CONTACTS and starts a CursorLoader.
 * onLoadFinished turns the rows into allContactList and then asks InvitationFriendsData for
 * invitees. onInviteesResponse matches invitees to contacts by phone, sets the tab titles and
 * posts NewContactListEvent for the tab fragments. A denied permission closes the screen, and a
 * RESULT_OK from the invite flow is passed to the caller before finishing.
 */
package com.syromex.bigdl.view.referafriend;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.utils.permissions.EasyPermissions;
import com.syromex.bigdl.core.utils.permissions.PermRequestCodes;
import com.syromex.bigdl.core.view.ToolbarActivity;
import com.syromex.bigdl.data.analytics.GoogleAnalyticsScreen;
import com.syromex.bigdl.data.referafirend.InvitationFriendsData;
import com.syromex.bigdl.data.referafirend.InvitedContactRequest;
import com.syromex.bigdl.data.referafirend.model.Contact;
import com.pgssoft.gimbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@GoogleAnalyticsScreen(R.string.analytics_screen_raf_selection)
@EActivity()
public class RAFContactListActivity extends ToolbarActivity implements
        LoaderManager.LoaderCallbacks<Cursor>,
        EasyPermissions.PermissionCallbacks {

    /**
     * Both callers shown set this to true. It picks the Up target in getParentActivityIntent.
     */
    @Extra
    protected boolean friendsParentActivity;

    @ViewById(R.id.tab_layout)
    protected TabLayout tabLayout;

    @ViewById(R.id.view_pager)
    protected ViewPager viewPager;

    private ContactTabAdapter contactTabAdapter;

    @Bean
    InvitationFriendsData invitationFriendsData;

    boolean refresh = true;

    /**
     * Replaced with a fresh list on each non-null load, so a repeated load does not append
     * duplicates. onInviteesResponse reads it as the whole contact set.
     */
    private List<Contact> allContactList = new ArrayList<>();

    /**
     * Get phone number to contact.
     */
    @SuppressLint("InlinedApi")
    private static final String[] PROJECTION =
            {
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.LOOKUP_KEY,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
            };


    /**
     * This is the selection clause
     */
    private static final String SELECTION =
            ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = ? ";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.select_friends);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (refresh) {
            if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {
                prepareContacts();
            } else {
                EasyPermissions.requestPermissions(this,
                        getString(R.string.refer_a_friend_contact_perm),
                        PermRequestCodes.CONTACT_PERM,
                        Manifest.permission.READ_CONTACTS);
            }
        }
    }

    @Nullable
    @Override
    public Intent getParentActivityIntent() {
        // With the flag set, Up returns to FriendsInvitiationActivity. CLEAR_TOP with SINGLE_TOP
        // brings the existing instance forward and closes the screens above it rather than
        // creating another.
        return friendsParentActivity ?
                FriendsInvitiationActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).get() :
                super.getParentActivityIntent();
    }


    private void prepareContacts() {
        // initLoader reuses loader 0 once it exists, so later calls re-deliver the last cursor
        // rather than querying again. The invitees are asked for once the contacts are read.
        getSupportLoaderManager().initLoader(0, null, this);
    }


    @AfterViews
    public void afterViews() {
        contactTabAdapter = new ContactTabAdapter(RAFContactListActivity.this, getSupportFragmentManager());
        viewPager.setAdapter(contactTabAdapter);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setupWithViewPager(viewPager);
    }


    @Override
    protected int getLayoutResource() {
        return R.layout.activity_raf_contact_list_tab;
    }

    @Subscribe
    public void onTabLayoutUpdate(UpdateTabLayoutTitleEvent event) {
        // Only the first tab's title is updated from this event; events for other indices are
        // ignored.
        if (event.getTabIndex() == 0) {
            tabLayout.getTabAt(0).setText(String.format(getString(R.string.not_invited_tab_title), event.getContactCount()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK for INVITE_REQUEST is handed to whichever screen started this one.
        // RAFInitialActivity does the same, so in the flow from FriendsInvitiationActivity the OK
        // reaches that screen.
        if (requestCode == RAFInitialActivity.INVITE_REQUEST && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Phone.CONTENT_URI gives one row per phone number, so a contact with two numbers becomes
        // two Contact entries. The argument "1" keeps rows whose HAS_PHONE_NUMBER is 1, and the
        // rows come sorted by display name.
        return new CursorLoader(
                RAFContactListActivity.this,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PROJECTION,
                SELECTION,
                new String[]{"1"},
                ContactsContract.Contacts.DISPLAY_NAME + " ASC"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // A null cursor keeps the previous list and still triggers the invitee request below.
        if (cursor != null) {
            allContactList = new ArrayList<>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // The indexes follow PROJECTION: 2 is DISPLAY_NAME and 3 is the phone NUMBER.
                    // Reordering PROJECTION would swap names and numbers here.
                    allContactList.add(new Contact((cursor.getString(2)), cursor.getString(3)));
                    cursor.moveToNext();
                }
            }
        }
        // Asked for only now: the invitees are matched against the contacts just read, so an
        // answer that came before them would split an empty list.
        invitationFriendsData.requestInvetees(0);
    }

    /**
     * Nothing is released here: the contacts were copied out of the cursor in onLoadFinished, and
     * no reference to it is kept.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        prepareContacts();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        finish();
    }


    @Subscribe
    public void onInviteesResponse(InvitationFriendsData.RequestInviteesEvent response) {
        // A null result posts nothing, so the tab fragments keep their progress dialogs and the
        // tab titles keep their previous text.
        if (response.getResult() != null) {
            List<InvitedContactRequest.ContactResult> invitedNumbers = response.getResult().invitees;
            List<Contact> invitedList = new ArrayList<>();
            // Phones are compared as exact strings. Take contacts A "111" and B "222" with
            // invitees referred ["222"]: invitedList is [B] and notInvitedList is [A], so both tab
            // titles get the count 1. A number stored with other formatting, such as spaces, does
            // not match.
            for (InvitedContactRequest.ContactResult invited : invitedNumbers) {
                for (Contact contact : allContactList) {
                    if (invited.referred.equals(contact.getPhone())) {
                        invitedList.add(contact);
                    }
                }
            }
            // removeAll relies on Contact's equals. A number repeated among the invitees adds the
            // contact to invitedList twice, raising the invited count, while removeAll still takes
            // it out of the copy.
            List<Contact> notInvitedList = new ArrayList<>(allContactList);
            notInvitedList.removeAll(invitedList);
            tabLayout.getTabAt(0).setText(String.format(getString(R.string.not_invited_tab_title), notInvitedList.size()));
            tabLayout.getTabAt(1).setText(String.format(getString(R.string.invited_tab_title), invitedList.size()));
            // Posted after both titles are set. ContactsFragment picks the list its mode needs
            // from this single event.
            BaseApp.eventBus.post(new NewContactListEvent(notInvitedList, invitedList));
        }
    }

}
