package com.syromex.bigdl.view.deal.detail;

import static com.syromex.bigdl.DealJobs.COVENT_GARDEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.android.volley.RequestQueue;
import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.DealJobs;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.DealLocation;
import com.syromex.bigdl.core.net.BDVolley;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The deal's stores on a map, nearest first, a walking route to the chosen one, which is returned. */
@RunWith(RobolectricTestRunner.class)
public class BranchMapJobTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @Test
    public void listsTheStoresByDistanceRoutesToTheChosenOneAndReturnsIt() throws Exception {
        final DealDetailActivity detail = DealJobs.open("d1");
        Jobs.waitFor("the closest store", () -> detail.closestStore != null);
        detail.findViewById(R.id.go_to_store_button2).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        final BranchMapActivity map = Robolectric.buildActivity(BranchMapActivity_.class, intent).setup().get();

        // The three London FreshMarts are within the 25 miles; Manchester is not.
        final Button showAll = map.findViewById(R.id.show_all_btn);
        Jobs.waitFor("the store count", () -> showAll.getVisibility() == View.VISIBLE);
        assertEquals(map.getString(R.string.branch_map_show_all, 3), showAll.getText().toString());
        assertRouteTo(map, "b1");
        showAll.performClick();
        Jobs.waitFor("all stores", () -> map.adapter.getCount() == 3);
        assertEquals("b1 b2 b3", ids(map.adapter.getAllItems()));

        // Camden's marker is tapped: it goes on top and the route goes there.
        tapMarker(map.branchMapFragment.map, find(map.adapter.getAllItems(), "b3"));
        assertEquals("b3 b1 b2", ids(map.adapter.getAllItems()));
        assertRouteTo(map, "b3");

        // Southwark is picked from the list, which keeps its order; back returns it.
        ListView list = map.findViewById(R.id.branch_list);
        list.performItemClick(null, 2, 0);
        assertEquals("b3 b1 b2", ids(map.adapter.getAllItems()));
        assertRouteTo(map, "b2");
        map.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        DealLocation chosen = shadowOf(map).getResultIntent().getParcelableExtra(BranchMapActivity.RESULT_LOCATION);
        assertEquals("b2", chosen.id);
    }

    /** A tap on this store's marker, handed to the map's marker listener as the map would. */
    static void tapMarker(GoogleMap map, DealLocation store) throws Exception {
        for (Marker marker : BranchMapJobTest.<List<Marker>>field(map, "markers")) {
            if (marker.getPosition().equals(store.getPos())) {
                BranchMapJobTest.<GoogleMap.OnMarkerClickListener>field(map, "markerClickListener").onMarkerClick(marker);
                return;
            }
        }
    }

    static String ids(List<DealLocation> stores) {
        String ids = "";
        for (DealLocation store : stores) {
            ids += (ids.isEmpty() ? "" : " ") + store.id;
        }
        return ids;
    }

    static DealLocation find(List<DealLocation> stores, String id) {
        DealLocation found = null;
        for (DealLocation store : stores) {
            found = store.id.equals(id) ? store : found;
        }
        return found;
    }

    /**
     * The walking route the local server drew from the user to the store, once no route is on
     * its way (a selection can ask for the same route twice).
     */
    static void assertRouteTo(final BranchMapActivity activity, String storeId) throws Exception {
        final GoogleMap map = activity.branchMapFragment.map;
        Jobs.waitFor("the route to " + storeId, () -> {
            final int[] pending = new int[1];
            BDVolley.getRequestQueue().cancelAll((RequestQueue.RequestFilter) request -> {
                pending[0] += request.getUrl().contains("directions") ? 1 : 0;
                return false;
            });
            return pending[0] == 0 && BranchMapJobTest.<List<?>>field(map, "polylines").size() == 1;
        });
        List<LatLng> route = field(BranchMapJobTest.<List<?>>field(map, "polylines").get(0), "points");
        assertTrue(near(route.get(0), COVENT_GARDEN));
        assertTrue(near(route.get(route.size() - 1), find(activity.adapter.getAllItems(), storeId).getPos()));
    }

    static boolean near(LatLng a, LatLng b) {
        return Math.abs(a.latitude - b.latitude) < 1e-4 && Math.abs(a.longitude - b.longitude) < 1e-4;
    }

    /** A private field of the maps stand-in. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
