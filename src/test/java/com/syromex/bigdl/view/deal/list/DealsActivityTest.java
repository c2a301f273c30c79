/*
 * Drives the deals host screen under Robolectric and checks which page sits in its fragment
 * container. Each test builds the screen, in some cases after signing a member in, then compares
 * page(), getCurrentFragment() and the visible views with what it expects. The drawer test clicks
 * its rows in order, so each click starts from the page the previous click left.
 */
package com.syromex.bigdl.view.deal.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.R;
import com.syromex.bigdl.old.adapters.AnonymousDrawerMenuAdapter.AnonymousMenuOptions;
import com.syromex.bigdl.old.adapters.DrawerMenuAdapter.MenuOption;
import com.syromex.bigdl.old.fragments.deals.FaqFragment;
import com.syromex.bigdl.old.fragments.deals.SavedPageListFragment;
import com.syromex.bigdl.view.messages.MessagesFragment;
import com.syromex.bigdl.view.settings.SettingsFragment;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The legacy deals host: the page its callers ask for, and the pages its drawer opens. */
@RunWith(RobolectricTestRunner.class)
public class DealsActivityTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    /**
     * Returns whatever fragment currently occupies the container, or null when it is empty, so an
     * instanceof check then fails instead of throwing.
     */
    private static Fragment page(DealsActivity_ deals) {
        return deals.getSupportFragmentManager().findFragmentById(R.id.deals_fragment_container);
    }

    @Test
    public void startMessagesOpensTheMessagesPage() throws Exception {
        Jobs.signedInMember("alice@example.com", "secret1");
        // The intent carries startMessages(true), the flag under test; setup() runs the whole
        // start-up lifecycle, so the first page is already in place.
        final DealsActivity_ deals = Robolectric.buildActivity(DealsActivity_.class,
                DealsActivity_.intent(RuntimeEnvironment.getApplication()).startMessages(true).get()).setup().get();
        // Asserting before the messages list has an adapter could race the page's loading.
        Jobs.waitFor("the prizes list", () -> ((ListView) deals.findViewById(R.id.messages_list)).getAdapter() != null);
        assertTrue(page(deals) instanceof MessagesFragment);
        // 24 is the id the activity reports for the messages page; the drawer test expects the
        // same id after its messages row.
        assertEquals(24, deals.getCurrentFragment());
        assertEquals(deals.getString(R.string.action_messages), deals.getTitle().toString());
        assertEquals(View.VISIBLE, deals.findViewById(R.id.no_prizes_text).getVisibility());
    }

    @Test
    public void signedOutTheDrawerRowsShowTheirOwnOptionsWhenRowsAreReused() {
        // No member is signed in, so the drawer holds the signed-out options indexed by
        // AnonymousMenuOptions.
        DealsActivity_ deals = Robolectric.buildActivity(DealsActivity_.class).setup().get();
        ListView drawer = (ListView) deals.findViewById(R.id.deals_drawer_list);
        // A null recycled view makes the adapter build a fresh row bound to the deals option.
        View row = drawer.getAdapter().getView(AnonymousMenuOptions.ACTION_DEALS.ordinal(), null, drawer);
        // The list hands the deals row back for the sign-in position.
        row = drawer.getAdapter().getView(AnonymousMenuOptions.ACTION_LOGIN.ordinal(), row, drawer);
        // The recycled row must be bound again: its text now reads the sign-in label instead of
        // the deals one it was built with.
        assertEquals(deals.getString(R.string.sign_in), ((TextView) row.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void theDrawerOpensItsPages() throws Exception {
        Jobs.signedInMember("bob@example.com", "secret1");
        DealsActivity_ deals = Robolectric.buildActivity(DealsActivity_.class).setup().get();
        // With no start flag the host opens on the deals list, reported as id 1.
        assertTrue(page(deals) instanceof DealsListFragment);
        assertEquals(1, deals.getCurrentFragment());
        ListView drawer = (ListView) deals.findViewById(R.id.deals_drawer_list);
        // rows, pages and ids are parallel arrays, so index i pairs a drawer row with the fragment
        // class and id it must produce, for example ACTION_SETTINGS with SettingsFragment and 6.
        // Ending on ACTION_DEALS also checks the way back to the start page.
        MenuOption[] rows = {MenuOption.ACTION_SAVED, MenuOption.ACTION_MESSAGES, MenuOption.ACTION_SETTINGS, MenuOption.ACTION_HELP, MenuOption.ACTION_DEALS};
        Class<?>[] pages = {SavedPageListFragment.class, MessagesFragment.class, SettingsFragment.class, FaqFragment.class, DealsListFragment.class};
        int[] ids = {2, 24, 6, 4, 1};
        for (int i = 0; i < rows.length; i++) {
            // Position and id are both the enum ordinal; the test relies on each row sitting at
            // its option's ordinal.
            drawer.performItemClick(null, rows[i].ordinal(), rows[i].ordinal());
            // Advances the main looper's clock by 300 ms, so work the click posted with a delay
            // has run before the checks.
            shadowOf(deals.getMainLooper()).idleFor(Duration.ofMillis(300));
            // The row name is the failure message, so a failure names the row that opened the
            // wrong page.
            assertTrue(rows[i].name(), pages[i].isInstance(page(deals)));
            assertEquals(ids[i], deals.getCurrentFragment());
        }
    }
}
