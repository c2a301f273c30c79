package com.syromex.bigdl.view.epoints;

import static com.syromex.bigdl.OnScreen.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.R;
import com.syromex.bigdl.data.epoints.EpointsData;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.extra.MainActivity_;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An ePoints member sees the balance and the latest transactions, and the account page. */
@RunWith(RobolectricTestRunner.class)
public class EpointsBalanceJobTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @After
    public void reviewTimeBack() {
        System.clearProperty("api.receiptReviewSeconds");
    }

    /** A member who joined ePoints earlier: the app's profile, refreshed as at its start, says so. */
    static void epointsMember(String email) throws Exception {
        Jobs.signedInMember(email, "secret1");
        assertTrue(call("PUT", "members/me/epoints", null, null).startsWith("200"));
        MemberData.getInstance().refreshProfile(null);
        Jobs.waitFor("the profile", () -> MemberData.getInstance().getUserUsesEpoints());
    }

    @Test
    public void theRewardsTabShowsTheBalanceTheTransactionsAndTheAccountPage() throws Exception {
        epointsMember("ann@example.com");
        assertTrue(uploadReceipt("c1", new byte[]{1, 2, 3}).startsWith("200"));
        MainActivity_ main = screen(MainActivity_.class);
        tap(main, R.id.action_epoints);

        waitForText(main, "Receipt upload");
        RecyclerView list = (RecyclerView) main.findViewById(R.id.transaction_list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("60", text(main.getWindow().getDecorView(), R.id.epoints_amount));
        // Newest first: the receipt's points wait for review (no sign, dimmed); the welcome bonus is in.
        assertRow(list, 0, "Receipt upload pending 20", 0.2f);
        assertRow(list, 1, "Welcome bonus confirmed +60", 1f);

        tap(main, R.id.manage_account);
        Intent page = waitForStart(main);
        assertEquals(Intent.ACTION_VIEW + " https://www.epoints.com/my-account", page.getAction() + " " + page.getDataString());
    }

    /** The older balance screen: the stored balance, at most ten transactions, a refused receipt declined. */
    @Test
    public void theBalanceScreenListsTenTransactionsAtMost() throws Exception {
        System.setProperty("api.receiptReviewSeconds", "0");
        epointsMember("bob@example.com");
        for (int i = 0; i < 10; i++) {
            assertTrue(uploadReceipt("c2", new byte[]{(byte) i}).startsWith("200"));
        }
        assertTrue(uploadReceipt("c2", new byte[]{0}).startsWith("200"));
        // The landing screen asks for the balance before it offers this screen.
        EpointsData.getInstance().requestUpdateEpointsBalance();
        Jobs.waitFor("the balance", () -> EpointsData.getInstance().getEpointsBalance() == 210);

        EpointsBalanceActivity_ screen = screen(EpointsBalanceActivity_.class);
        assertEquals("210", text(screen.getWindow().getDecorView(), R.id.epoints_amount));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.transaction_list);
        Jobs.waitFor("the transactions", () -> list.getAdapter().getItemCount() > 0);
        assertEquals(10, list.getAdapter().getItemCount());
        assertRow(list, 0, "Receipt upload declined 15", 0.2f);
        assertRow(list, 1, "Receipt upload confirmed +15", 1f);
    }

    /** A transaction's row: what it was for, its status and its points (dimmed while not counted). */
    private static void assertRow(RecyclerView list, int position, String shown, float alpha) {
        list.scrollToPosition(position);
        View row = list.getLayoutManager().findViewByPosition(position);
        assertEquals(shown, text(row, R.id.description) + " " + text(row, R.id.status) + " " + text(row, R.id.epoints));
        assertEquals(alpha, row.findViewById(R.id.epoints).getAlpha(), 0.01f);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
