/*
 * Drives MainActivity_ under Robolectric against the local API server. The tests start it, in one
 * case after storing a location and in another after signing a member in. They then click bottom
 * navigation items, post an event or feed activity results. Afterwards they check the class of the
 * pager's current page, the title, badges and the selected index. page reads the current fragment
 * through the pager's adapter, and waitForDeals polls until the deals list has rows.
 */
package com.syromex.bigdl.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.R;
import com.syromex.bigdl.Screen;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.extra.events.NavPosition;
import com.syromex.bigdl.extra.events.SelectBottomNavPositionEvent;
import com.syromex.bigdl.view.deal.list.DealListFragment;
import com.syromex.bigdl.view.epoints.EpointsSplashFragment;
import com.syromex.bigdl.view.login.LoginActivity;
import com.syromex.bigdl.view.preferences.LocationPrefs_;
import com.syromex.bigdl.view.settings.orders.YourOrdersFragment;
import com.syromex.bigdl.view.settings.SettingsFragment;
import com.syromex.bigdl.view.wheel.WheelFragment;

import it.sephiroth.android.library.bottomnavigation.BadgeProvider;
import it.sephiroth.android.library.bottomnavigation.BottomNavigation;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the launcher's main screen, its four sections and their tabs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    /** The page the section's pager shows. */
    private static Fragment page(MainActivity_ main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
        // instantiateItem at the current index gives the fragment for the page being shown, so its
        // class can be checked.
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private static ListView waitForDeals(final MainActivity_ main) {
        // The list view may not exist yet, may lack an adapter or may have no rows while deals
        // load, so each is checked in turn. The view is looked up again after the wait.
        Jobs.waitFor("the deals", () -> {
            ListView list = (ListView) main.findViewById(R.id.deals_listview);
            return list != null && list.getAdapter() != null && list.getChildCount() > 0;
        });
        return (ListView) main.findViewById(R.id.deals_listview);
    }

    @Test
    public void startOpensOnTheDealsTabWithTheServersDealsAndReselectingScrollsToTheTop() {
        // the last location the app stored (Covent Garden)
        new LocationPrefs_(RuntimeEnvironment.getApplication()).lastLocation().put("51.5117,-0.124");
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ListView list = waitForDeals(main);

        assertEquals(main.getString(R.string.deals), main.getTitle().toString());
        assertTrue(page(main) instanceof DealListFragment);
        assertEquals(4, ((android.support.design.widget.TabLayout) main.findViewById(R.id.tab_layout)).getTabCount());
        Deal first = (Deal) list.getAdapter().getItem(0);
        // A closestStore on the first deal shows that the stored location reached the server's
        // request.
        assertNotNull("the server measured from the stored location", first.closestStore);
        assertTrue(Screen.texts(list.getChildAt(0)).contains(first.title));

        // the deals item tapped again while on the list: back to its top
        list.setSelection(list.getAdapter().getCount() - 1);
        // Idling the main looper lets the jump to the last row take effect before the position is
        // checked.
        shadowOf(main.getMainLooper()).idle();
        assertTrue(list.getFirstVisiblePosition() > 0);
        main.findViewById(R.id.action_deals).performClick();
        // Three seconds of looper time let the scroll back to the top finish.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, list.getFirstVisiblePosition());
    }

    @Test
    public void eachSectionShowsItsFirstPageAndTheOrdersEventItsSecondTab() throws Exception {
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        waitForDeals(main);
        // The three arrays run in parallel: clicking item i must show page class i and title i.
        // The loop ends on deals, so the checks after it start from there.
        int[] items = {R.id.action_wheel, R.id.action_epoints, R.id.action_settings, R.id.action_deals};
        Class<?>[] pages = {WheelFragment.class, EpointsSplashFragment.class, SettingsFragment.class, DealListFragment.class};
        int[] titles = {R.string.prizes, R.string.rewards, R.string.your_account, R.string.deals};
        for (int i = 0; i < items.length; i++) {
            main.findViewById(items[i]).performClick();
            // The short settle gives the section switch time to finish before the page is read.
            Jobs.settle(100);
            assertTrue(pages[i].getSimpleName(), pages[i].isInstance(page(main)));
            assertEquals(main.getString(titles[i]), main.getTitle().toString());
        }
        // the overlay for a user without a profile belongs to the rewards section only
        main.findViewById(R.id.action_epoints).performClick();
        // No member is signed in here, so the rewards section shows the overlay.
        assertEquals(View.VISIBLE, main.findViewById(R.id.onboarding_layout).getVisibility());
        main.findViewById(R.id.action_deals).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.onboarding_layout).getVisibility());

        // OrderFragment's way to the orders: the account section's second tab
        BaseApp.eventBus.post(new SelectBottomNavPositionEvent(NavPosition.SETTINGS, 1));
        // The event is handled asynchronously, so the test waits for the orders fragment. Index 3
        // is where the account item sits, just as deals sits at 0 below.
        Jobs.waitFor("the orders tab", () -> page(main) instanceof YourOrdersFragment);
        assertEquals(3, ((BottomNavigation) main.findViewById(R.id.bottom_navigation)).getSelectedIndex());
    }

    @Test
    public void theSpinsLeftShowOnThePrizesItemAwayFromIt() throws Exception {
        // The member is signed in before the activity starts. The badge is then expected once the
        // member has one spin, and a click on the prizes item removes it.
        Jobs.signedInMember("alice@example.com", "secret1");
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        BadgeProvider badges = ((BottomNavigation) main.findViewById(R.id.bottom_navigation)).getBadgeProvider();
        Jobs.waitFor("the spins badge", () -> badges.hasBadge(R.id.action_wheel));
        assertEquals(1, main.wheelSpinsAmount);
        main.findViewById(R.id.action_wheel).performClick();
        assertFalse(badges.hasBadge(R.id.action_wheel));
    }

    @Test
    public void signInResultsFromTheAccountScreenOrCancelled() {
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        waitForDeals(main);
        Screen.click(main, R.id.action_settings);
        Screen.click(main, R.id.tv_sign_in_out);
        // The account screen's sign-in button is expected to start an activity for a result, with
        // signinFromSettings set to true.
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(asked.getBooleanExtra("signinFromSettings", false));

        // A cancelled result must show the login_canceled text.
        shadowOf(main).receiveResult(asked, Activity.RESULT_CANCELED, null);
        Screen.waitForText(main, main.getString(R.string.login_canceled));

        // An OK result carrying SIGN_IN_FROM_SETTINGS is expected to switch to the deals section,
        // index 0 of the bottom bar.
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra(LoginActivity.SIGN_IN_FROM_SETTINGS, true));
        Jobs.waitFor("the deals section", () -> page(main) instanceof DealListFragment);
        assertEquals(0, ((BottomNavigation) main.findViewById(R.id.bottom_navigation)).getSelectedIndex());
    }
}
