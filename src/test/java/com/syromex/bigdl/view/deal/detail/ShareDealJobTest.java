/*
 * Robolectric tests cover the share action on deal d2's detail screen. Two fake apps that accept
 * plain text are registered, the member signs in, and the share menu item is clicked. The chooser
 * intent is then unpacked: the wrapped intent's text holds the title and web link, and each
 * registered app gets its own initial intent. The Twitter one carries the image through the file
 * provider, and the notes one carries the link as text. Signed out, the same click starts the
 * login screen.
 */
package com.syromex.bigdl.view.deal.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Parcelable;
import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.DealJobs;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.data.deal.ShareHelper;
import com.syromex.bigdl.view.login.LoginActivity_;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Share a deal from its details: the chooser gets the deal's texts and its image. */
@RunWith(RobolectricTestRunner.class)
public class ShareDealJobTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @Test
    public void sharesTheDealsTextAndImage() throws Exception {
        // The device has a Twitter app and a notes app that take shared text.
        ShadowPackageManager apps = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Each app gets an ACTION_SEND filter for text/plain in the DEFAULT category, which
        // implicit intents require, so a package-manager query for share targets returns both.
        for (ComponentName app : new ComponentName[]{new ComponentName("com.twitter.android", "com.twitter.Composer"),
                new ComponentName("com.example.notes", "com.example.notes.Share")}) {
            apps.addActivityIfNotPresent(app);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addDataType("text/plain");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            apps.addIntentFilterForActivity(app, filter);
        }
        DealJobs.signedIn("sharer@example.com");
        final DealDetailActivity detail = DealJobs.open("d2");

        // Menu item 1 is the share action; the signed-out test clicks the same item.
        shadowOf(detail).clickMenuItem(1);
        final Intent[] chooser = new Intent[1];
        // The chooser may start only after some work, so the next started activity is polled; a
        // one-slot array lets the lambda store it, since captured locals must be effectively
        // final.
        Jobs.waitFor("the share chooser", () -> {
            chooser[0] = shadowOf(detail).getNextStartedActivity();
            return chooser[0] != null;
        });
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The link is the stub server's address plus web/ and the deal id.
        String link = "http://localhost:18080/web/d2";
        Intent email = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Half price artisan bread"));
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(link));
        Parcelable[] offered = chooser[0].getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // One initial intent per registered app; the test expects them in the order the apps were
        // registered.
        assertEquals(2, offered.length);
        Intent twitter = (Intent) offered[0];
        assertEquals("com.twitter.android", twitter.getComponent().getPackageName());
        Uri image = twitter.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image goes out as a content URI from the app's file provider, and the next assertion
        // checks that the file behind it was actually written.
        assertEquals("content://com.syromex.bigdl.fileprovider/shared_images/image.jpeg", image.toString());
        assertTrue(ShareHelper.getTempImageFile(detail).length() > 0);
        Intent notes = (Intent) offered[1];
        // The notes app gets the link as a plain String extra rather than the CharSequence read
        // from the wrapped intent.
        assertTrue(notes.getStringExtra(Intent.EXTRA_TEXT).contains(link));
    }

    @Test
    public void sharingSignedOutAsksForSignIn() throws Exception {
        DealDetailActivity detail = DealJobs.open("d2");
        shadowOf(detail).clickMenuItem(1);
        assertEquals(LoginActivity_.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }
}
