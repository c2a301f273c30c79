/*
 * Checks how a signed-in member joins ePoints from the Rewards tab, from the join screen opened
 * with a link or a chain, and through the older splash screens, plus the offline and signed-out
 * cases. Each test signs a member in through Jobs where it needs one and opens a screen with the
 * OnScreen helpers. It then taps a button and checks what shows, which screen starts, the result
 * code set, and what the server holds through server().
 */
package com.syromex.bigdl.view.epoints;

import static com.syromex.bigdl.OnScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.Chain;
import com.syromex.bigdl.extra.MainActivity_;
import com.syromex.bigdl.old.activities.ReceiptUploadActivity_;
import com.syromex.bigdl.view.login.LoginActivity_;
import com.syromex.bigdl.view.web.WebBrowserActivity_;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A signed-in member without ePoints joins from the Rewards tab, or from a deal's link. */
@RunWith(RobolectricTestRunner.class)
public class JoinEpointsJobTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @Test
    public void joinsFromTheRewardsTabAndSeesTheBalanceAndReceiptsTabs() throws Exception {
        Jobs.signedInMember("ann@example.com", "secret1");
        MainActivity_ main = screen(MainActivity_.class);
        tap(main, R.id.action_epoints);
        // The join button sits on the Rewards tab of a member without ePoints.
        tap(main, R.id.join_button);

        // Once joined, the tab shows the receipts tab and the 60-point balance.
        waitForText(main, "RECEIPTS");
        waitForText(main, "60");
        assertEquals(2, ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter().getCount());
        // server() reads the stored profile and balance, so these checks confirm the join reached
        // the server.
        assertTrue(server("members/me/profile").contains("\"epoints\":true"));
        assertEquals("200 {\"balance\":60}", server("members/me/balance"));
    }

    @Test
    public void joinFromADealsWebSiteOpensTheSiteWithTheEpointsToken() throws Exception {
        Jobs.signedInMember("bob@example.com", "secret1");
        // The redirect link is the page the join hands on to.
        EpointsJoinActivity_ join = screen(EpointsJoinActivity_.class, EpointsJoinActivity_.intent(BaseApp_.getInstance())
                .redirectLink(Uri.parse("https://shop.example/deal?id=1")).get());
        tap(join, R.id.join_button);

        Intent web = waitForStart(join);
        assertEquals(WebBrowserActivity_.class.getName(), web.getComponent().getClassName());
        String url = web.getStringExtra("url");
        // The link already has a query, so the token is appended with &. Only the token's prefix
        // is checked, not its value, and skipLogin ends the URL.
        assertTrue(url, url.startsWith("https://shop.example/deal?id=1&epointsToken=ept-") && url.endsWith("&skipLogin=true"));
        // The join screen closes after handing off to the browser.
        assertTrue(join.isFinishing());
    }

    /** An e-mail that already has an ePoints account is linked (10 points) and goes on to the receipt. */
    @Test
    public void anExistingAccountIsLinkedAndTheReceiptUploadFollows() throws Exception {
        Jobs.signedInMember("existing@epoints.example", "secret1");
        Chain chain = new Chain();
        chain.id = "c1";
        chain.name = "FreshMart";
        // A chain is passed to the join screen here, and the test expects the receipt upload to
        // start next.
        EpointsJoinActivity_ join = screen(EpointsJoinActivity_.class,
                EpointsJoinActivity_.intent(BaseApp_.getInstance()).chain(chain).get());
        tap(join, R.id.join_button);

        assertEquals(ReceiptUploadActivity_.class.getName(), startedClass(join));
        // The join screen reports EXISTING_USER as its result code, and the server balance shows
        // the linking points.
        assertEquals(EpointsSplash.EXISTING_USER, shadowOf(join).getResultCode());
        assertEquals("200 {\"balance\":10}", server("members/me/balance"));
    }

    @Test
    public void offlineTheJoinFailsWithAMessageAndNothingReachesTheServer() throws Exception {
        Jobs.signedInMember("cat@example.com", "secret1");
        EpointsJoinActivity_ join = screen(EpointsJoinActivity_.class);
        // Clearing the active network on the app's ConnectivityManager makes the join run offline.
        shadowOf(BaseApp_.getInstance().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        tap(join, R.id.join_button);

        waitForText(join, "Couldn't create epoints account");
        // The profile still says epoints false, so no join reached the server.
        assertTrue(server("members/me/profile").contains("\"epoints\":false"));
    }

    @Test
    public void signedOutTheRewardsTabAsksForTheSignIn() {
        MainActivity_ main = screen(MainActivity_.class);
        tap(main, R.id.action_epoints);
        // A signed-out Rewards tab offers a login button, which starts the sign-in screen.
        tap(main, R.id.login_button);
        assertEquals(LoginActivity_.class.getName(), startedClass(main));
    }

    /** The older splash: "learn more" pages, whose join hands back to the splash, which joins. */
    @Test
    public void theOlderSplashScreensOpenAndJoin() throws Exception {
        Jobs.signedInMember("dan@example.com", "secret1");
        EpointsSplash_ splash = screen(EpointsSplash_.class);
        tap(splash, R.id.learn_button);
        Intent moreIntent = waitForStart(splash);
        // The intent the splash started is opened as the "learn more" screen.
        EpointsSplashMore_ more = open(moreIntent, EpointsSplashMore_.class);
        // The pager has four pages, and the first onboarding text is showing.
        assertEquals(4, ((ViewPager) more.findViewById(R.id.pager)).getAdapter().getCount());
        assertTrue(shows(more, more.getString(R.string.onboarding_more_0)));
        tap(more, R.id.join_button);
        // Join on the "learn more" screen only returns RESULT_OK; the splash does the joining.
        assertEquals(Activity.RESULT_OK, shadowOf(more).getResultCode());

        // The result is handed back to the splash directly, since the shadow does not deliver it.
        shadowOf(splash).receiveResult(moreIntent, Activity.RESULT_OK, null);
        Jobs.waitFor("the splash to finish", splash::isFinishing);
        // After a join from "learn more", the splash finishes with NEW_USER as its result code.
        assertEquals(EpointsSplash.NEW_USER, shadowOf(splash).getResultCode());

        // The sign-in page that the Rewards tabs can hold also opens, and asks for the sign-in.
        splash.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, NotLoggedUserFragment_.builder().build()).commitNow();
        // commitNow attached the fragment synchronously, so its loginButton can be tapped straight
        // away.
        tap(splash, R.id.loginButton);
        assertEquals(LoginActivity_.class.getName(), startedClass(splash));
    }
}
