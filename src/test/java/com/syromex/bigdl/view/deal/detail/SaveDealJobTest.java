/*
 * Robolectric tests drive saving and unsaving deal d2 through the real screens, against the server
 * that ApiServerRule provides. The main test signs in, saves from the detail screen and checks the
 * profile counter. It then switches the main screen to its fourth tab, removes the row through a
 * faked context-menu Delete (first undone from the snackbar, then committed) and compares
 * MemberData and the server's allCount after each step. State is shared through the MemberData
 * singleton, the event bus and the server. The second test shows that a signed-out save opens the
 * login screen instead.
 */
package com.syromex.bigdl.view.deal.detail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.ContextMenu;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.DealJobs;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.extra.MainActivity_;
import com.syromex.bigdl.extra.events.SavedDealsRefreshEvent;
import com.syromex.bigdl.view.login.LoginActivity_;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Save a deal from its details, find it in the Saved tab, remove it there (with Undo). */
@RunWith(RobolectricTestRunner.class)
public class SaveDealJobTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @Test
    public void savedDealShowsInTheSavedTabAndLeavesItAfterRemovalUnlessUndone() throws Exception {
        DealJobs.signedIn("saver@example.com");
        final MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        final ListView myDeals = main.findViewById(R.id.deals_listview);
        // The list fills asynchronously, so the count is read only once the adapter exists and has
        // rows; it is kept to prove at the end that removing a saved deal leaves this tab's rows
        // untouched.
        Jobs.waitFor("my deals listed", () -> myDeals.getAdapter() != null && myDeals.getAdapter().getCount() > 0);
        int myDealsCount = myDeals.getAdapter().getCount();

        final DealDetailActivity detail = DealJobs.open("d2");
        final Button save = detail.findViewById(R.id.save_button);
        // Before the click the button offers saving; the wait below treats the relabelled and
        // re-enabled button as the end of the save round trip.
        assertEquals(detail.getString(R.string.save_the_deal), save.getText().toString());
        save.performClick();
        Jobs.waitFor("the deal saved", () -> detail.getString(R.string.remove_from_saved).equals(save.getText().toString()) && save.isEnabled());
        // The counter reads exactly 1 after one save, so the member starts with no saved deals.
        assertEquals(1, (int) MemberData.getInstance().getUserProfile().savedDealsCount);

        // The Saved tab (Deals, fourth tab) lists what the server holds. My deals, the first tab,
        // stays attached: the context menu's item is offered to it too.
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(3).select();
        // The saved list is looked up inside the wait because its view may not exist until the
        // tab's content has been created.
        Jobs.waitFor("the saved deal listed", () -> {
            ListView l = main.findViewById(R.id.saved_list);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() == 1;
        });
        final ListView saved = main.findViewById(R.id.saved_list);
        assertEquals("d2", ((Deal) saved.getAdapter().getItem(0)).id);

        // Removed, then Undo: the row comes back and the server keeps it.
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, deleteItem(saved));
        // The row leaves the adapter at once, before the five seconds below have run on the main
        // looper.
        assertEquals(0, saved.getAdapter().getCount());
        // Idling lets the snackbar be laid out so its action view can be found and clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // Advancing the main looper five seconds runs whatever the snackbar scheduled; with Undo
        // pressed, the server's allCount must still be 1 afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Jobs.settle(1000);
        assertEquals(1, saved.getAdapter().getCount());
        assertEquals(1, DealJobs.server("members/me/deals/saved/bucket/me").get("allCount").getAsInt());

        // Removed again, and the snackbar goes: the server drops it, the count follows.
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, deleteItem(saved));
        // This time nothing is clicked, so letting the five seconds pass is what commits the
        // removal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Jobs.waitFor("the removal on the server", () -> !MemberData.getInstance().isDealASavedDeal("d2"));
        assertEquals(0, (int) MemberData.getInstance().getUserProfile().savedDealsCount);
        assertEquals(0, DealJobs.server("members/me/deals/saved/bucket/me").get("allCount").getAsInt());
        assertEquals(myDealsCount, myDeals.getAdapter().getCount());

        // Two saved deals removed one after the other both leave the server.
        MemberData.getInstance().saveDealInProfile(null, "d2", null);
        MemberData.getInstance().saveDealInProfile(null, "d3", null);
        Jobs.waitFor("both saved", () -> MemberData.getInstance().isDealASavedDeal("d2") && MemberData.getInstance().isDealASavedDeal("d3"));
        // Posting the event makes the Saved tab reload, which the next wait needs to see two rows.
        BaseApp.eventBus.post(new SavedDealsRefreshEvent());
        Jobs.waitFor("both listed", () -> saved.getAdapter().getCount() == 2);
        // deleteItem always points at row 0, so each call removes whichever deal is first at that
        // moment; the second is issued after only an idle, while the first removal is still
        // pending.
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, deleteItem(saved));
        shadowOf(Looper.getMainLooper()).idle();
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, deleteItem(saved));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Two pending removals in a row must both reach the server, taking allCount from 2 to 0.
        Jobs.waitFor("both removed on the server", () -> DealJobs.server("members/me/deals/saved/bucket/me").get("allCount").getAsInt() == 0);
    }

    @Test
    public void savingSignedOutAsksForSignIn() throws Exception {
        // No sign-in happens here, so the member is signed out when the button is pressed.
        DealDetailActivity detail = DealJobs.open("d2");
        detail.findViewById(R.id.save_button).performClick();
        assertEquals(LoginActivity_.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    /** The context menu's Delete item as the system hands it to the screen for a long-pressed row. */
    static RoboMenuItem deleteItem(final ListView list) {
        // The item carries the Delete id and reports row 0 as long-pressed, mimicking what the
        // system passes to onMenuItemSelected for a context menu.
        return new RoboMenuItem(R.id.item_delete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // The view is the list's first child, with position 0 and id 0, so only the top
                // visible row can be targeted.
                return new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, 0);
            }
        };
    }
}
