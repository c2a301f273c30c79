package com.syromex.bigdl.view.deal.detail;

import static org.junit.Assert.assertEquals;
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
import java.util.concurrent.Callable;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J9: a deal's details, its closest store, more deals there, the coupon state, web site and image. */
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
        Jobs.waitFor("more deals at the store", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return moreCard.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("FreshMart", activity.toolbar.getTitle().toString());
        assertEquals("2 for £3 on fresh berries", ((TextView) activity.findViewById(R.id.detail_header_text)).getText().toString());
        assertEquals("b1", activity.closestStore.id);
        assertEquals("", ((TextView) activity.findViewById(R.id.go_to_store_button2)).getText().toString());
        // FreshMart Covent Garden also has the bread deal; this deal itself is left out.
        MoreDealsAdapter more = (MoreDealsAdapter) activity.moreDealsRv.getAdapter();
        assertEquals(1, more.getItemCount());
        assertEquals("d2", more.getItem(0).id);

        // The image opens full screen with the url the card shows.
        activity.findViewById(R.id.deal_image).performClick();
        Intent image = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), image.getComponent().getClassName());
        final ImageDetailActivity full = Robolectric.buildActivity(ImageDetailActivity.class, image).setup().get();
        Jobs.waitFor("the full-size image", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) full.findViewById(R.id.image_detail)).getDrawable() instanceof BitmapDrawable;
            }
        });
    }
}
