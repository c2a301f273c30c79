/*
 * Tests the refer-a-friend chain: the friends screen's counts, the invite screen, the contact list
 * and the send screen, against the per-test server and a contacts provider registered before each
 * test. The first test opens each screen from the intent the previous one started, and once
 * sending ends it hands each screen's result back to the one before it, in reverse order. The
 * other tests open single screens directly to check the sender's name rules, inviting with nobody
 * selected, and a refused contacts permission. The text helper reads what a screen shows by view
 * id.
 */
package com.syromex.bigdl.view.referafriend;

import static com.syromex.bigdl.OnScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;
import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.data.referafirend.model.Contact;
import com.syromex.bigdl.view.referafriend.adapter.ContactAdapter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A member invites friends from the phone's contacts and gets the spins when they join. */
@RunWith(RobolectricTestRunner.class)
public class ReferAFriendJobTest {

    /**
     * Each test gets its own server, which holds the members, invitees and referral codes.
     */
    @Rule
    public final ApiServerRule api = new ApiServerRule();

    /** The phone's contacts, one row a number, as the contacts provider answers the app's query. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Answers every query with the same three rows, whatever URI, projection, selection or
         * sort order is asked for. The columns are the contacts provider's id, lookup key, display
         * name and number.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor people = new MatrixCursor(new String[]{"_id", "lookup", "display_name", "data1"});
            people.addRow(new Object[]{1, "a", "Amy Adams", "07700 900001"});
            people.addRow(new Object[]{2, "b", "Bella Black", "07700 900003"});
            people.addRow(new Object[]{3, "c", "Ben Brown", "07700 900002"});
            return people;
        }

        // The app only reads the contacts.
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Writes change nothing and report that no row was affected.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void phone() {
        // Registered under the contacts authority before each test, so the app's contact queries
        // are answered by this provider.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void invitesAFriendFromTheContactsAndIsToldTheInviteWasSent() throws Exception {
        Jobs.signedInMember("ann@example.com", "secret1");
        // The third contact's number is invited up front, so that friend is the one already
        // invited when the list opens.
        assertTrue(call("POST", "members/me/invitees", "application/json",
                "{\"sender\":\"Ann\",\"invitees\":[{\"referred\":\"07700 900002\"}]}".getBytes()).startsWith("200"));
        // That friend has joined with Ann's referral code, which brought her spins.
        HttpURLConnection join = (HttpURLConnection) new URL(ApiServerRule.baseUrl() + "members").openConnection();
        join.setDoOutput(true);
        join.setRequestProperty("Content-Type", "application/json");
        join.setRequestProperty("X-Referral-Code", ApiServerRule.referralCode("ann@example.com"));
        join.getOutputStream().write("{\"email\":\"ben@example.com\",\"password\":\"secret1\"}".getBytes());
        // Any answer below 300 counts as success here.
        assertTrue(join.getResponseCode() < 300);
        ActivityController<FriendsInvitiationActivity_> friendsScreen = Robolectric.buildActivity(FriendsInvitiationActivity_.class).setup();
        FriendsInvitiationActivity_ friends = friendsScreen.get();
        // The friends screen loads its figures from the server, so the test waits until the
        // awarded spins appear.
        Jobs.waitFor("the spins", () -> "5".equals(text(friends, R.id.total_spins_awarded)));
        // One invited, one registered and none left unregistered.
        assertEquals("1 1 0", text(friends, R.id.invited_count) + " " + text(friends, R.id.registered_count)
                + " " + text(friends, R.id.non_registered_count));
        assertTrue(shadowOf(friends).clickMenuItem(R.id.action_invite));

        // Each screen in the chain starts the next one; the test opens that started intent itself
        // and later sends results back.
        Intent rafIntent = waitForStart(friends);
        // The friends screen is paused while the others sit on top of it, and resumed once its
        // result is in.
        friendsScreen.pause();
        RAFInitialActivity_ raf = open(rafIntent, RAFInitialActivity_.class);
        tap(raf, R.id.invite_a_friend_btn);
        // The contact list needs the contacts permission. Granting through the shadow and then
        // delivering the callback replays the user's answer.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(raf).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(BaseApp_.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS);
        raf.onRequestPermissionsResult(603, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});

        Intent listIntent = waitForStart(raf);
        RAFContactListActivity_ list = open(listIntent, RAFContactListActivity_.class);
        // Of the provider's three contacts, the one invited at the start is under Invited and the
        // other two are under Not invited.
        waitForText(list, "Not invited (2)");
        waitForText(list, "Invited (1)");
        // Letters head each run of names: A, Amy Adams, B, Bella Black (the fast scroller's titles).
        ContactAdapter notInvited = (ContactAdapter) ((RecyclerView) list.findViewById(R.id.contact_recyclerview)).getAdapter();
        // Four items: a letter header before each of the two names not yet invited, so the item at
        // position 2 is the "B" header.
        Jobs.waitFor("the list", () -> notInvited.getItemCount() == 4 && "B".equals(notInvited.getSectionTitle(2)));
        assertTrue(rowWith((RecyclerView) list.findViewById(R.id.contact_recyclerview), "Bella Black").performClick());
        waitForText(list, "1 selected");
        assertTrue(shadowOf(list).clickMenuItem(R.id.action_invite));

        Intent sendIntent = waitForStart(list);
        SendContactActivity_ send = open(sendIntent, SendContactActivity_.class);
        ((EditText) send.findViewById(R.id.name_to_send)).setText("Ann");
        assertTrue(shows(send, "Ann has invited you to Big Deal"));
        assertTrue(shadowOf(send).clickMenuItem(R.id.action_send));
        // The screen closes two seconds after the server's answer.
        Jobs.waitFor("the send to end", () -> {
            // Each poll moves the main looper on by half a second, so the two-second close passes
            // within a few polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return send.isFinishing();
        });
        // The server's invitees now include the picked contact's number.
        assertTrue(server("members/me/invitees").contains("07700 900003"));
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());

        // The send screen's OK closes the contact list, and the list's OK closes the invite
        // screen; both must be finishing.
        shadowOf(list).receiveResult(sendIntent, Activity.RESULT_OK, null);
        shadowOf(raf).receiveResult(listIntent, Activity.RESULT_OK, null);
        assertTrue(list.isFinishing() && raf.isFinishing());
        // After the invite screen's OK comes back and the friends screen resumes, it shows the
        // sent message and its invited count rises to two.
        shadowOf(friends).receiveResult(rafIntent, Activity.RESULT_OK, null);
        friendsScreen.resume();
        assertTrue(dialogShows(friends.getString(R.string.invite_was_sent)));
        Jobs.waitFor("the new counts", () -> "2".equals(text(friends, R.id.invited_count)));
    }

    /** The sender's name must be there (not blank) and at most 30 characters; nothing is sent otherwise. */
    @Test
    public void theSendersNameIsChecked() throws Exception {
        Jobs.signedInMember("cat@example.com", "secret1");
        // The send screen is opened directly with one contact, skipping the list.
        SendContactActivity_ send = screen(SendContactActivity_.class, SendContactActivity_.intent(BaseApp_.getInstance())
                .contactList(new Contact[]{new Contact("Amy Adams", "07700 900001")}).get());
        EditText name = (EditText) send.findViewById(R.id.name_to_send);
        // Thirty-seven characters, more than the 30 allowed.
        name.setText("Catherine Alexandra Montgomery-Smythe");
        assertTrue(shadowOf(send).clickMenuItem(R.id.action_send));
        assertEquals("Name is too long", String.valueOf(name.getError()));

        // A name that is only spaces counts as missing, which gives a different error from the
        // length one.
        name.setText("   ");
        assertTrue(shadowOf(send).clickMenuItem(R.id.action_send));
        assertTrue(name.getError() != null && !"Name is too long".equals(name.getError().toString()));
        Jobs.settle(300);
        // The server still reports a count of 0 for this member's invitees.
        assertTrue(server("members/me/invitees").contains("\"count\":\"0\""));
    }

    /** Inviting with no friend picked asks for one; without the contacts permission the list closes. */
    @Test
    public void noFriendPickedOrNoContactsPermission() throws Exception {
        Jobs.signedInMember("dan@example.com", "secret1");
        shadowOf(BaseApp_.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS);
        RAFContactListActivity_ list = screen(RAFContactListActivity_.class);
        // This member has invited nobody, so all three contacts are listed as not invited.
        waitForText(list, "Not invited (3)");
        assertTrue(shadowOf(list).clickMenuItem(R.id.action_invite));
        assertTrue(dialogShows(list.getString(R.string.choose_a_friends)));
        // No screen was started, so nothing moves on to sending.
        assertNull(shadowOf(list).getNextStartedActivity());

        // With the permission denied, delivering the denial must close the list.
        shadowOf(BaseApp_.getInstance()).denyPermissions(Manifest.permission.READ_CONTACTS);
        RAFContactListActivity_ denied = screen(RAFContactListActivity_.class);
        denied.onRequestPermissionsResult(603, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
    }

    /**
     * Reads the text of the view with this id; the view must be a TextView, or the cast fails.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
