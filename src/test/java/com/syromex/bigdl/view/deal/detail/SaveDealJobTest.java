package com.syromex.bigdl.view.deal.detail;

import static com.syromex.bigdl.DealJobs.COVENT_GARDEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.DealJobs;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.extra.MainActivity_;
import com.syromex.bigdl.view.deal.list.SavedDealsListFragment;
import com.syromex.bigdl.view.login.LoginActivity_;
import java.time.Duration;
import java.util.concurrent.Callable;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** J11: save a deal from its details, find it in the Saved tab, remove it there (with Undo). */
@RunWith(RobolectricTestRunner.class)
public class SaveDealJobTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @Test
    public void savedDealShowsInTheSavedTabAndLeavesItAfterRemovalUnlessUndone() throws Exception {
        DealJobs.signedIn("saver@example.com");
        final DealDetailActivity detail = DealDetailJobTest.open(DealJobs.deal("d2", COVENT_GARDEN));
        final Button save = detail.findViewById(R.id.save_button);
        assertEquals(detail.getString(R.string.save_the_deal), save.getText().toString());
        save.performClick();
        Jobs.waitFor("the deal saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.getString(R.string.remove_from_saved).equals(save.getText().toString()) && save.isEnabled();
            }
        });
        assertEquals(1, (int) MemberData.getInstance().getUserProfile().savedDealsCount);

        // The Saved tab (Deals, fourth tab) lists what the server holds.
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        final android.support.v4.view.ViewPager pager = main.findViewById(R.id.view_pager);
        pager.setCurrentItem(3, false);
        Jobs.waitFor("the saved deal listed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView l = pager.findViewById(R.id.saved_list);
                return l != null && l.getAdapter() != null && l.getAdapter().getCount() == 1;
            }
        });
        final ListView saved = pager.findViewById(R.id.saved_list);
        assertEquals("d2", ((Deal) saved.getAdapter().getItem(0)).id);
        SavedDealsListFragment fragment = savedFragment(main);

        // Remove, then Undo: the row comes back and the server is not asked.
        fragment.onContextItemSelected(deleteItem(saved, 0));
        assertEquals(0, saved.getAdapter().getCount());
        clickSnackbarAction(main, "Undo");
        Jobs.settle(4000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Jobs.settle(500);
        assertEquals(1, saved.getAdapter().getCount());
        assertTrue(MemberData.getInstance().isDealASavedDeal("d2"));

        // Remove again and let the snackbar go: the server drops it.
        fragment.onContextItemSelected(deleteItem(saved, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Jobs.waitFor("the removal on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !MemberData.getInstance().isDealASavedDeal("d2");
            }
        });
        assertEquals(0, (int) MemberData.getInstance().getUserProfile().savedDealsCount);
        pager.setCurrentItem(0, false);
        pager.setCurrentItem(3, false);
        Jobs.settle(1000);
        assertEquals(0, saved.getAdapter().getCount());
    }

    @Test
    public void savingSignedOutAsksForSignIn() throws Exception {
        DealDetailActivity detail = DealDetailJobTest.open(DealJobs.deal("d2", COVENT_GARDEN));
        detail.findViewById(R.id.save_button).performClick();
        assertEquals(LoginActivity_.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    static SavedDealsListFragment savedFragment(MainActivity_ main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SavedDealsListFragment) {
                return (SavedDealsListFragment) f;
            }
        }
        throw new AssertionError("no Saved tab");
    }

    /** The context menu's Delete item as the system hands it for a long-pressed row. */
    static RoboMenuItem deleteItem(final ListView list, final int position) {
        return new RoboMenuItem(R.id.item_delete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, 0);
            }
        };
    }

    static void clickSnackbarAction(android.app.Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        View button = find(activity.getWindow().getDecorView(), text);
        if (button == null) {
            throw new AssertionError("no " + text + " on screen");
        }
        button.performClick();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
