package com.syromex.bigdl.view.epoints;

import static com.syromex.bigdl.OnScreen.open;
import static com.syromex.bigdl.OnScreen.server;
import static com.syromex.bigdl.OnScreen.shows;
import static com.syromex.bigdl.OnScreen.tap;
import static com.syromex.bigdl.OnScreen.uploadReceipt;
import static com.syromex.bigdl.OnScreen.waitForStart;
import static com.syromex.bigdl.OnScreen.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J23: an ePoints member uploads a receipt's photo for a retailer and sees it among the receipts. */
@RunWith(RobolectricTestRunner.class)
public class UploadReceiptJobTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @After
    public void reviewTimeBack() {
        System.clearProperty("api.receiptReviewSeconds");
    }

    @Test
    public void uploadsAReceiptPhotoAndSeesItConfirmedAmongTheReceipts() throws Exception {
        System.setProperty("api.receiptReviewSeconds", "0");
        EpointsBalanceJobTest.epointsMember("ann@example.com");
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        tap(main, R.id.action_epoints);
        waitForText(main, "RECEIPTS");
        assertTrue(tab(main, 1).performClick());
        waitForText(main, main.getString(R.string.no_receipts_uploaded));
        tap(main, R.id.upload_receipt_button);

        ReceiptRetailerActivity_ retailers = open(waitForStart(main), ReceiptRetailerActivity_.class);
        waitForText(retailers, "FreshMart");
        assertTrue(rowWith((RecyclerView) retailers.findViewById(R.id.retailer_list), "FreshMart").performClick());
        Intent uploadIntent = waitForStart(retailers);
        ReceiptUploadActivity_ upload = open(uploadIntent, ReceiptUploadActivity_.class);

        pickPhoto(upload, R.id.photo1, "the receipt".getBytes("UTF-8"), true);
        // The access token has run out meanwhile: the upload refreshes it first.
        ApiServerRule.expireTokens();
        tap(upload, R.id.send_receipt);
        Intent success = waitForStart(upload);
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
        assertTrue(upload.isFinishing());
        ReceiptSuccessActivity_ done = open(success, ReceiptSuccessActivity_.class);
        waitForText(done, "20");
        shadowOf(retailers).receiveResult(uploadIntent, Activity.RESULT_OK, null);
        assertTrue(retailers.isFinishing());

        String history = server("members/me/receipts/history?page=0&limit=15");
        assertTrue(history, history.contains("\"chainId\":\"c1\"") && history.contains("\"status\":\"awarded\""));
        String photo = history.replaceFirst("(?s).*\"images\":\\[\"([^\"]+)\".*", "$1");
        // The camera's photo reached the server, re-encoded by the app as a JPEG (quality 70).
        String sent = server(photo.substring(ApiServerRule.baseUrl().length()));
        assertTrue(sent.startsWith("200 ") && sent.contains("JFIF"));
        // The Rewards tab has moved to the receipts, which list the new one as confirmed.
        waitForText(main, "confirmed");
        waitForText(main, "+20");
        assertTrue(rowWith((RecyclerView) main.findViewById(R.id.receipt_list), "confirmed").performClick());
        ReceiptDetailActivity_ detail = open(waitForStart(main), ReceiptDetailActivity_.class);
        assertTrue(shows(detail, "Chain: FreshMart"));
        assertTrue(shows(detail, "confirmed \u00b7 submitted"));
    }

    /** A retailer that does not reward receipts (a deal's chain) refuses it: the failure screen. */
    @Test
    public void aRefusedUploadShowsTheFailureScreenAndKeepsThePhoto() throws Exception {
        EpointsBalanceJobTest.epointsMember("bob@example.com");
        Chain chain = new Chain();
        chain.id = "c3";
        chain.name = "Gadget Hub";
        ReceiptUploadActivity_ upload = Robolectric.buildActivity(ReceiptUploadActivity_.class,
                ReceiptUploadActivity_.intent(BaseApp_.getInstance()).chain(chain).get()).setup().get();
        assertTrue(!upload.findViewById(R.id.send_receipt).isEnabled());
        pickPhoto(upload, R.id.photo1, new byte[]{1}, false);
        tap(upload, R.id.send_receipt);

        ReceiptFailureActivity_ failure = open(waitForStart(upload), ReceiptFailureActivity_.class);
        assertTrue(upload.findViewById(R.id.send_receipt).isEnabled());
        assertTrue(!upload.isFinishing());
        tap(failure, R.id.btn_retry);
        assertTrue(failure.isFinishing());
        assertEquals("200 []", server("members/me/receipts/history?page=0&limit=15"));
    }

    /** The older receipt history pages by 15: the 16th receipt comes with the next page. */
    @Test
    public void theReceiptHistoryLoadsTheNextPageAtTheEnd() throws Exception {
        EpointsBalanceJobTest.epointsMember("cat@example.com");
        for (int i = 0; i < 16; i++) {
            assertTrue(uploadReceipt("c2", new byte[]{(byte) i}).startsWith("200"));
        }
        ReceiptHistoryActivity_ history = Robolectric.buildActivity(ReceiptHistoryActivity_.class).setup().get();
        final RecyclerView list = (RecyclerView) history.findViewById(R.id.receipt_list);
        waitForCount(list, 15);
        list.scrollToPosition(14);
        list.scrollBy(0, 10);
        waitForCount(list, 16);
        assertTrue(shows(history, "pending"));
    }

    /**
     * The device hands back a photo for the slot, as the chooser's result: the gallery as a file's
     * address, or the camera by writing it where the app asked.
     */
    private static void pickPhoto(ReceiptUploadActivity_ upload, int slot, byte[] photo, boolean camera) throws Exception {
        shadowOf(BaseApp_.getInstance()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new android.content.pm.ActivityInfo();
        app.activityInfo.packageName = "com.example.photos";
        app.activityInfo.name = "com.example.photos.Pick";
        shadowOf(upload.getPackageManager()).addResolveInfoForIntent(camera ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                : new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), app);
        tap(upload, slot);
        Intent chooser = waitForStart(upload);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File file = camera ? new File(((Uri) ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                .getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()) : File.createTempFile("gallery", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(photo);
        }
        shadowOf(upload).receiveResult(chooser, Activity.RESULT_OK, camera ? null : new Intent().setData(Uri.fromFile(file)));
        Jobs.settle(100);
        assertTrue(upload.findViewById(R.id.send_receipt).isEnabled());
    }

    static View tab(Activity activity, int index) {
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        return ((ViewGroup) tabs.getChildAt(0)).getChildAt(index);
    }

    static View rowWith(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            for (String t : com.syromex.bigdl.OnScreen.texts(row)) {
                if (t.contains(text)) {
                    return row;
                }
            }
        }
        throw new AssertionError("no row with " + text);
    }

    private static void waitForCount(final RecyclerView list, final int count) {
        Jobs.waitFor(count + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == count;
            }
        });
    }
}
