/*
 * Drives an ePoints member's receipt journey against the local API server that the rule runs:
 * choosing a retailer, giving a photo through the device's chooser, sending it, and finding it in
 * the receipt lists. Each test first makes a member with EpointsBalanceJobTest.epointsMember. It
 * then moves between screens with the OnScreen helpers and reads the server's side back with
 * server(...). pickPhoto is shared by two tests: it registers a photo app for the intent the app
 * will wrap in its chooser, answers the chooser and waits until Send is enabled. The first test
 * sets a system property, which the @After method clears.
 */
package com.syromex.bigdl.view.epoints;

import static com.syromex.bigdl.OnScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.Chain;
import com.syromex.bigdl.extra.MainActivity_;
import com.syromex.bigdl.old.activities.ReceiptDetailActivity_;
import com.syromex.bigdl.old.activities.ReceiptFailureActivity_;
import com.syromex.bigdl.old.activities.ReceiptHistoryActivity_;
import com.syromex.bigdl.old.activities.ReceiptRetailerActivity_;
import com.syromex.bigdl.old.activities.ReceiptSuccessActivity_;
import com.syromex.bigdl.old.activities.ReceiptUploadActivity_;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An ePoints member uploads a receipt's photo for a retailer and sees it among the receipts. */
@RunWith(RobolectricTestRunner.class)
public class UploadReceiptJobTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    /**
     * Runs after every test, including those that never set the property; clearing a property that
     * is not set does nothing.
     */
    @After
    public void reviewTimeBack() {
        System.clearProperty("api.receiptReviewSeconds");
    }

    @Test
    public void uploadsAReceiptPhotoAndSeesItConfirmedAmongTheReceipts() throws Exception {
        // Set before the member exists or anything is uploaded, so it is in force for the whole
        // upload below.
        System.setProperty("api.receiptReviewSeconds", "0");
        EpointsBalanceJobTest.epointsMember("ann@example.com");
        MainActivity_ main = screen(MainActivity_.class);
        tap(main, R.id.action_epoints);
        waitForText(main, "RECEIPTS");
        // The tab layout's first child is its strip of tabs, and child 1 of that strip is the
        // second tab, the receipts. performClick returns true only when a listener handled the
        // click, so the assertion also checks that the tab reacted.
        assertTrue(((ViewGroup) ((ViewGroup) main.findViewById(R.id.tab_layout)).getChildAt(0)).getChildAt(1).performClick());
        // A new member has no receipts, so the empty-list text must show before the upload.
        waitForText(main, main.getString(R.string.no_receipts_uploaded));
        tap(main, R.id.upload_receipt_button);

        ReceiptRetailerActivity_ retailers = open(waitForStart(main), ReceiptRetailerActivity_.class);
        waitForText(retailers, "FreshMart");
        // The retailer list fills in later, which is why the wait for "FreshMart" comes first;
        // rowWith then finds the row showing that name.
        assertTrue(rowWith((RecyclerView) retailers.findViewById(R.id.retailer_list), "FreshMart").performClick());
        // Kept because the same intent is needed later to hand the upload's result back to the
        // retailers screen.
        Intent uploadIntent = waitForStart(retailers);
        ReceiptUploadActivity_ upload = open(uploadIntent, ReceiptUploadActivity_.class);

        // Camera path: the bytes land in the file the app named as the capture's output.
        pickPhoto(upload, R.id.photo1, "the receipt".getBytes("UTF-8"), true);
        // The access token has run out meanwhile: the upload refreshes it first.
        ApiServerRule.expireTokens();
        tap(upload, R.id.send_receipt);
        waitForText(open(waitForStart(upload), ReceiptSuccessActivity_.class), "20");
        // The upload screen sets RESULT_OK and finishes itself once the success screen is open.
        assertTrue(shadowOf(upload).getResultCode() == Activity.RESULT_OK && upload.isFinishing());
        // Robolectric does not pass results between activities by itself, so the test delivers the
        // upload's result, and the retailers screen must then finish too.
        shadowOf(retailers).receiveResult(uploadIntent, Activity.RESULT_OK, null);
        assertTrue(retailers.isFinishing());

        // The first page, with at most 15 receipts.
        String history = server("members/me/receipts/history?page=0&limit=15");
        assertTrue(history, history.contains("\"chainId\":\"c1\"") && history.contains("\"status\":\"awarded\""));
        // The camera's photo reached the server, re-encoded by the app as a JPEG (quality 70).
        String photo = history.replaceFirst("(?s).*\"images\":\\[\"" + ApiServerRule.baseUrl() + "([^\"]+)\".*", "$1");
        // Needs status 200 and the JFIF marker anywhere in the body, although the test wrote plain
        // text bytes.
        assertTrue(server(photo).matches("(?s)200 .*JFIF.*"));
        // The Rewards tab has moved to the receipts, which list the new one as confirmed.
        waitForText(main, "+20");
        // "confirmed" is the status text of the new row in the Rewards tab's receipt list.
        assertTrue(rowWith((RecyclerView) main.findViewById(R.id.receipt_list), "confirmed").performClick());
        ReceiptDetailActivity_ detail = open(waitForStart(main), ReceiptDetailActivity_.class);
        assertTrue(shows(detail, "Chain: FreshMart\nconfirmed \u00b7 submitted"));
    }

    /** A retailer that does not reward receipts (a deal's chain) refuses it: the failure screen. */
    @Test
    public void aRefusedUploadShowsTheFailureScreenAndKeepsThePhoto() throws Exception {
        EpointsBalanceJobTest.epointsMember("bob@example.com");
        Chain chain = new Chain();
        chain.id = "c3";
        chain.name = "Gadget Hub";
        // Opens the upload screen straight from an intent that carries a Chain, without going
        // through the retailer list; only the id and the name are set.
        ReceiptUploadActivity_ upload = screen(ReceiptUploadActivity_.class,
                ReceiptUploadActivity_.intent(BaseApp_.getInstance()).chain(chain).get());
        // Send is disabled until a photo has been given.
        assertTrue(!upload.findViewById(R.id.send_receipt).isEnabled());
        // Gallery path with a single byte, which is not an image.
        pickPhoto(upload, R.id.photo1, new byte[]{1}, false);
        tap(upload, R.id.send_receipt);

        ReceiptFailureActivity_ failure = open(waitForStart(upload), ReceiptFailureActivity_.class);
        // After the refusal, the upload screen stays open with Send still enabled, so the same
        // photo can be sent again.
        assertTrue(upload.findViewById(R.id.send_receipt).isEnabled() && !upload.isFinishing());
        tap(failure, R.id.btn_retry);
        assertTrue(failure.isFinishing());
        // An empty JSON array: the refused upload left no receipt.
        assertEquals("200 []", server("members/me/receipts/history?page=0&limit=15"));
    }

    /** The older receipt history pages by 15: the 16th receipt comes with the next page. */
    @Test
    public void theReceiptHistoryLoadsTheNextPageAtTheEnd() throws Exception {
        EpointsBalanceJobTest.epointsMember("cat@example.com");
        // Sixteen uploads, one more than the 15 a page holds, each with its own one-byte photo.
        for (int i = 0; i < 16; i++) {
            uploadReceipt("c2", new byte[]{(byte) i});
        }
        RecyclerView list = (RecyclerView) screen(ReceiptHistoryActivity_.class).findViewById(R.id.receipt_list);
        // Only the first page loads at first.
        Jobs.waitFor("15 rows", () -> list.getAdapter().getItemCount() == 15);
        // Scrolling 5000 pixels down reaches the end of the list, and the 16th receipt must then
        // arrive with the next page.
        list.scrollBy(0, 5000);
        Jobs.waitFor("16 rows", () -> list.getAdapter().getItemCount() == 16);
    }

    /**
     * The device hands back a photo for the slot, as the chooser's result: the gallery as a file's
     * address, or the camera by writing it where the app asked.
     */
    private static void pickPhoto(ReceiptUploadActivity_ upload, int slot, byte[] photo, boolean camera) throws Exception {
        // Granting both permissions up front means the tap on the slot can lead straight to the
        // chooser.
        shadowOf(BaseApp_.getInstance()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = app.activityInfo.name = "com.example.photos";
        shadowOf(upload.getPackageManager()).addResolveInfoForIntent(camera ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                : new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), app);
        tap(upload, slot);
        Intent chooser = waitForStart(upload);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // For the camera, the file is the one the app put as EXTRA_OUTPUT in the intent wrapped
        // inside the chooser; for the gallery, a new temporary file.
        File file = camera ? new File(((Uri) ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                .getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()) : File.createTempFile("gallery", ".jpg");
        Files.write(file.toPath(), photo);
        // The camera answers with no data, since the photo is already where the app asked; the
        // gallery answers with the file's Uri as the data.
        shadowOf(upload).receiveResult(chooser, Activity.RESULT_OK, camera ? null : new Intent().setData(Uri.fromFile(file)));
        // Lets the app's background work run before Send is checked.
        Jobs.settle(100);
        assertTrue(upload.findViewById(R.id.send_receipt).isEnabled());
    }
}
