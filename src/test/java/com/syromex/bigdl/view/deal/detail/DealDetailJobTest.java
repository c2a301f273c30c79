/*
 * Opens deal detail screens through DealJobs against the local API server and checks what they
 * show and which activities they start. The first test follows a signed-in coupon deal to its
 * closest store, the store's other deals and the full-size image screen. The second clicks the
 * coupon button twice. The first click uses the retailer's own link; the second uses a link built
 * on the epoints transition string. Each time the test checks the started activity and its extras.
 */
package com.syromex.bigdl.view.deal.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.DealJobs;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.R;
import com.syromex.bigdl.Screen;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.view.epoints.EpointsJoinActivity_;
import com.syromex.bigdl.view.web.WebBrowserActivity_;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A deal's details, its closest store, more deals there, the coupon state, web site and image. */
@RunWith(RobolectricTestRunner.class)
public class DealDetailJobTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @Test
    public void showsACouponDealWithItsClosestStoreMoreDealsThereAndTheCouponToUnlock() throws Exception {
        DealJobs.signedIn("dee@example.com");
        final DealDetailActivity activity = DealJobs.open("d1");
        DealJobs.couponToUnlock((DealDetailActivity_) activity);
        final View moreCard = activity.findViewById(R.id.more_deals_card);
        Jobs.waitFor("more deals at the store", () -> moreCard.getVisibility() == View.VISIBLE);
        // The closest store's answer restarts the list: an earlier first page must not stay beside it.
        Jobs.settle(1000);
        assertEquals("FreshMart", activity.toolbar.getTitle().toString());
        assertEquals("2 for £3 on fresh berries", ((TextView) activity.findViewById(R.id.detail_header_text)).getText().toString());
        assertEquals("b1", activity.closestStore.id);
        // The go-to-store button is expected to show no text.
        assertEquals("", ((TextView) activity.findViewById(R.id.go_to_store_button2)).getText().toString());
        // FreshMart Covent Garden also has the bread deal; this deal itself is left out.
        MoreDealsAdapter more = (MoreDealsAdapter) activity.moreDealsRv.getAdapter();
        // Exactly one item, d2, means the open deal is filtered out and no earlier page was kept
        // beside the new one.
        assertEquals(1, more.getItemCount());
        assertEquals("d2", more.getItem(0).id);
        // No "<html>" text anywhere in the window means no markup is shown as plain text.
        assertFalse(Screen.texts(activity.getWindow().getDecorView()).contains("<html>"));

        // The image opens full screen with the url the card shows.
        activity.findViewById(R.id.deal_image).performClick();
        Intent image = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), image.getComponent().getClassName());
        final ImageDetailActivity full = Robolectric.buildActivity(ImageDetailActivity.class, image).setup().get();
        // The image loads asynchronously, so the wait polls until the ImageView holds a
        // BitmapDrawable.
        Jobs.waitFor("the full-size image", () -> ((ImageView) full.findViewById(R.id.image_detail)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void theRetailersSiteOpensInTheAppAndAnEpointsLinkFirstAsksToJoinEpointsWithTheEmail() throws Exception {
        DealJobs.signedIn("web@example.com");
        // The deal is built locally at Covent Garden, so its clickoutUrl can be changed and the
        // same deal opened again.
        Deal deal = DealJobs.deal("d4", DealJobs.COVENT_GARDEN);
        DealDetailActivity detail = DealJobs.open(deal);
        detail.findViewById(R.id.coupon_button).performClick();
        Intent web = shadowOf(detail).getNextStartedActivity();
        assertEquals(WebBrowserActivity_.class.getName(), web.getComponent().getClassName());
        // A plain retailer link opens in the app's WebBrowserActivity_, with the link passed as
        // the "url" extra.
        assertEquals("https://stylestreet.example/summer", web.getStringExtra("url"));

        // A clickout url that starts with the epoints_transition string is expected to lead to
        // EpointsJoinActivity_ instead.
        deal.clickoutUrl = detail.getString(R.string.epoints_transition) + "?to=stylestreet";
        detail = DealJobs.open(deal);
        detail.findViewById(R.id.coupon_button).performClick();
        Intent join = shadowOf(detail).getNextStartedActivity();
        assertEquals(EpointsJoinActivity_.class.getName(), join.getComponent().getClassName());
        // The url already has "?to=", so the email is added with "&". Its "@" is percent-encoded,
        // giving web%40example.com.
        assertEquals(deal.clickoutUrl + "&email=web%40example.com", join.getParcelableExtra("redirectLink").toString());
    }
}
