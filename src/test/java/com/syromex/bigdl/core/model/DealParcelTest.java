/*
 * Checks that a Deal put into the deal screen's intent comes back unchanged after the Parcel round
 * trip that intent delivery involves. Two deals are built: one sets every kind of field (strings,
 * numbers, a BigDecimal, a list, nested objects and flags), and one is nearly empty with a
 * different set of flags. Each goes through throughTheSystem and is compared both by equals and by
 * its Gson JSON.
 */
package com.syromex.bigdl.core.model;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Parcel;
import com.google.gson.Gson;
import com.syromex.bigdl.view.deal.detail.DealDetailActivity_;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A deal handed to the deal screen travels in the intent's extras, which the system flattens into
 * a Parcel on the way; what the screen reads must be the deal that was sent.
 */
@RunWith(RobolectricTestRunner.class)
public class DealParcelTest {

    @Test
    public void aDealSentToTheDealScreenArrivesWithItsValuesNullsAndFlags() {
        // Every kind of field is filled, so a field that the parcel loses or misreads shows up in
        // one of the asserts. The closest store is built with two null arguments.
        Deal full = new Deal();
        full.id = "deal-1";
        full.chainId = "chain-1";
        full.epointsEarned = 50;
        full.price = new BigDecimal("4.99");
        full.percentSaving = 37.5f;
        full.validFrom = 1700000000000L;
        full.categories = new ArrayList<>(Arrays.asList("food-and-drink", "travel"));
        full.coupon = new DealCoupon();
        full.coupon.type = "rad";
        full.coupon.amountRestriction = 3;
        full.savingStructure = new SavingStructure();
        full.savingStructure.type = "percent";
        full.distanceInMiles = 1.25;
        full.closestStore = new DealLocation("b1", "51.5,-0.12", "Store", null, 0.5, null, "qr");
        full.richReward = new RichReward();
        full.richReward.products = new ArrayList<>(Arrays.asList(new Product()));
        full.promoted = true;
        full.pureplay = true;
        full.megadeal = true;
        full.npd = true;
        full.epointsAwarded = true;

        // Most fields are left unset, so nulls and default values must also survive. It also sets
        // the flags that the full deal leaves unset.
        Deal bare = new Deal();
        bare.id = "deal-2";
        bare.categories = new ArrayList<>();
        bare.exclusive = true;
        bare.hotUkDeal = true;
        bare.hotspot = true;

        for (Deal sent : new Deal[] {full, bare}) {
            Deal arrived = throughTheSystem(DealDetailActivity_.intent(RuntimeEnvironment.getApplication()).deal(sent).get())
                    .getParcelableExtra(DealDetailActivity_.DEAL_EXTRA);
            assertEquals(sent, arrived);
            // Comparing the Gson JSON covers every serialized field, whatever Deal.equals
            // compares.
            assertEquals(new Gson().toJson(sent), new Gson().toJson(arrived));
        }
    }

    /**
     * Writes the whole intent into a Parcel and rewinds it to position 0, since reading starts
     * from the current position. It then builds a new Intent from the parcel and recycles the
     * parcel.
     */
    private static Intent throughTheSystem(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Gives the extras the app's class loader, so the Deal class can be found when it is read
        // back out of the bundle.
        delivered.setExtrasClassLoader(Deal.class.getClassLoader());
        return delivered;
    }
}
