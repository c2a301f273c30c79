package com.syromex.bigdl.view.referafriend;

import static com.syromex.bigdl.OnScreen.call;
import static com.syromex.bigdl.OnScreen.open;
import static com.syromex.bigdl.OnScreen.server;
import static com.syromex.bigdl.OnScreen.shows;
import static com.syromex.bigdl.OnScreen.tap;
import static com.syromex.bigdl.OnScreen.waitForStart;
import static com.syromex.bigdl.OnScreen.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.OnScreen;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.data.referafirend.model.Contact;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J24: a member invites friends from the phone's contacts and gets the spins when they join. */
@RunWith(RobolectricTestRunner.class)
public class ReferAFriendJobTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    /** The phone's contacts: display name and number, one row a number, as the contacts provider keeps them. */
    public static class PhoneContacts extends ContentProvider {
        static final String[][] PEOPLE = {
                {"1", "Amy Adams", "07700 900001"}, {"2", "Bella Black", "07700 900003"}, {"3", "Ben Brown", "07700 900002"}};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] p : PEOPLE) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    row[i] = column.equals(ContactsContract.Contacts.DISPLAY_NAME) ? p[1]
                            : column.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? p[2] : p[0];
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void phone() {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void invitesAFriendFromTheContactsAndIsToldTheInviteWasSent() throws Exception {
        Jobs.signedInMember("ann@example.com", "secret1");
        invite("Ann", "07700 900002");
        ActivityController<FriendsInvitiationActivity_> friendsScreen = Robolectric.buildActivity(FriendsInvitiationActivity_.class).setup();
        FriendsInvitiationActivity_ friends = friendsScreen.get();
        waitForText(friends, "Invitations");
        Jobs.waitFor("the counts", counts(friends, "1"));
        assertTrue(shadowOf(friends).clickMenuItem(R.id.action_invite));

        Intent rafIntent = waitForStart(friends);
        friendsScreen.pause();
        RAFInitialActivity_ raf = open(rafIntent, RAFInitialActivity_.class);
        tap(raf, R.id.invite_a_friend_btn);
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(raf).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(BaseApp_.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS);
        raf.onRequestPermissionsResult(603, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});

        Intent listIntent = waitForStart(raf);
        RAFContactListActivity_ list = open(listIntent, RAFContactListActivity_.class);
        waitForText(list, "Not invited (2)");
        waitForText(list, "Invited (1)");
        final RecyclerView notInvited = (RecyclerView) list.findViewById(R.id.contact_recyclerview);
        // Letters head each run of names: A, Amy Adams, B, Bella Black.
        Jobs.waitFor("the contacts not invited", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notInvited.getAdapter().getItemCount() == 4;
            }
        });
        assertEquals("B", ((com.syromex.bigdl.view.referafriend.adapter.ContactAdapter) notInvited.getAdapter()).getSectionTitle(2));
        assertTrue(rowWith(notInvited, "Bella Black").performClick());
        waitForText(list, "1 selected");
        assertTrue(shadowOf(list).clickMenuItem(R.id.action_invite));

        Intent sendIntent = waitForStart(list);
        SendContactActivity_ send = open(sendIntent, SendContactActivity_.class);
        ((EditText) send.findViewById(R.id.name_to_send)).setText("Ann");
        assertTrue(shows(send, "Ann has invited you to Big Deal"));
        assertTrue(shadowOf(send).clickMenuItem(R.id.action_send));
        Jobs.waitFor("the invitation on the server", invited("07700 900003"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(send.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());

        shadowOf(list).receiveResult(sendIntent, Activity.RESULT_OK, null);
        assertTrue(list.isFinishing());
        shadowOf(raf).receiveResult(listIntent, Activity.RESULT_OK, null);
        assertTrue(raf.isFinishing());
        shadowOf(friends).receiveResult(rafIntent, Activity.RESULT_OK, null);
        friendsScreen.resume();
        assertTrue(OnScreen.dialogShows(friends.getString(R.string.invite_was_sent)));
        Jobs.waitFor("the new counts", counts(friends, "2"));
    }

    /** The spins the friends brought: a friend joined with the member's referral code. */
    @Test
    public void theInvitationsScreenShowsTheSpinsAwarded() throws Exception {
        Jobs.signedInMember("bob@example.com", "secret1");
        invite("Bob", "07700 900001");
        String code = ApiServerRule.referralCode("bob@example.com");
        java.net.HttpURLConnection join = (java.net.HttpURLConnection) new java.net.URL(ApiServerRule.baseUrl() + "members").openConnection();
        join.setRequestMethod("POST");
        join.setDoOutput(true);
        join.setRequestProperty("Content-Type", "application/json");
        join.setRequestProperty("X-Referral-Code", code);
        join.getOutputStream().write("{\"email\":\"amy@example.com\",\"password\":\"secret1\"}".getBytes(StandardCharsets.UTF_8));
        assertTrue(join.getResponseCode() < 300);
        final FriendsInvitiationActivity_ friends = Robolectric.buildActivity(FriendsInvitiationActivity_.class).setup().get();
        Jobs.waitFor("the spins", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "5".equals(text(friends, R.id.total_spins_awarded));
            }
        });
        assertEquals("1", text(friends, R.id.registered_count));
        assertEquals("0", text(friends, R.id.non_registered_count));
    }

    /** The sender's name must be there (not blank) and at most 30 characters; nothing is sent otherwise. */
    @Test
    public void theSendersNameIsChecked() throws Exception {
        Jobs.signedInMember("cat@example.com", "secret1");
        Intent intent = SendContactActivity_.intent(BaseApp_.getInstance())
                .contactList(new Contact[]{new Contact("Amy Adams", "07700 900001")}).get();
        SendContactActivity_ send = Robolectric.buildActivity(SendContactActivity_.class, intent).setup().get();
        EditText name = (EditText) send.findViewById(R.id.name_to_send);
        name.setText("Catherine Alexandra Montgomery-Smythe");
        assertTrue(shadowOf(send).clickMenuItem(R.id.action_send));
        assertEquals("Name is too long", String.valueOf(name.getError()));

        name.setText("   ");
        assertTrue(shadowOf(send).clickMenuItem(R.id.action_send));
        assertTrue(name.getError() != null && !"Name is too long".equals(name.getError().toString()));
        Jobs.settle(300);
        assertTrue(server("members/me/invitees").contains("\"count\":\"0\""));
        assertTrue(!send.isFinishing());
    }

    /** Inviting with no friend picked asks for one; without the contacts permission the list closes. */
    @Test
    public void noFriendPickedOrNoContactsPermission() throws Exception {
        Jobs.signedInMember("dan@example.com", "secret1");
        shadowOf(BaseApp_.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS);
        RAFContactListActivity_ list = Robolectric.buildActivity(RAFContactListActivity_.class).setup().get();
        waitForText(list, "Not invited (3)");
        assertTrue(shadowOf(list).clickMenuItem(R.id.action_invite));
        assertTrue(OnScreen.dialogShows(list.getString(R.string.choose_a_friends)));
        assertNull(shadowOf(list).getNextStartedActivity());

        shadowOf(BaseApp_.getInstance()).denyPermissions(Manifest.permission.READ_CONTACTS);
        RAFContactListActivity_ denied = Robolectric.buildActivity(RAFContactListActivity_.class).setup().get();
        denied.onRequestPermissionsResult(603, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
    }

    private static void invite(String sender, String number) throws Exception {
        assertTrue(call("POST", "members/me/invitees", "application/json", ("{\"sender\":\"" + sender
                + "\",\"invitees\":[{\"referred\":\"" + number + "\",\"referredType\":\"PHONE\"}]}")
                .getBytes(StandardCharsets.UTF_8)).startsWith("200"));
    }

    private static Callable<Boolean> invited(final String number) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return server("members/me/invitees").contains(number);
            }
        };
    }

    private static Callable<Boolean> counts(final Activity friends, final String invited) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return invited.equals(text(friends, R.id.invited_count));
            }
        };
    }

    static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    static View rowWith(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (OnScreen.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row with " + text);
    }
}
