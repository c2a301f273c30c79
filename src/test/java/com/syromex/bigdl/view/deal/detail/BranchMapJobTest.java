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
import com.google.android.gms.maps.model.Polyline;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.syromex.bigdl.ApiServerRule;
import com.syromex.bigdl.DealJobs;
import com.syromex.bigdl.Jobs;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.DealLocation;
import com.syromex.bigdl.core.net.BDVolley;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J10: the deal's stores on a map, nearest first, a walking route to the chosen one, which is returned. */
@RunWith(RobolectricTestRunner.class)
public class BranchMapJobTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @Test
    public void listsTheStoresByDistanceRoutesToTheChosenOneAndReturnsIt() throws Exception {
        final DealDetailActivity detail = DealJobs.open("d1");
        Jobs.waitFor("the closest store", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.closestStore != null;
            }
        });
        detail.findViewById(R.id.go_to_store_button2).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        final BranchMapActivity map = Robolectric.buildActivity(BranchMapActivity_.class, intent).setup().get();

        // The three London FreshMarts are within the 25 miles; Manchester is not.
        final Button showAll = map.findViewById(R.id.show_all_btn);
        Jobs.waitFor("the store count", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return showAll.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(map.getString(R.string.branch_map_show_all, 3), showAll.getText().toString());
        assertRouteTo(map, "b1");
        showAll.performClick();
        Jobs.waitFor("all stores", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map.adapter.getCount() == 3;
            }
        });
        assertEquals("b1 b2 b3", ids(map.adapter.getAllItems()));

        // Camden's marker is tapped: it goes on top and the route goes there.
        tapMarker(map.branchMapFragment.map, find(map.adapter.getAllItems(), "b3").getPos());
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

    /** A tap on the marker at this position, handed to the map's marker listener as the map would. */
    @SuppressWarnings("unchecked")
    static void tapMarker(GoogleMap map, LatLng at) throws Exception {
        Field markers = GoogleMap.class.getDeclaredField("markers");
        markers.setAccessible(true);
        Field listener = GoogleMap.class.getDeclaredField("markerClickListener");
        listener.setAccessible(true);
        for (Marker marker : (List<Marker>) markers.get(map)) {
            if (near(marker.getPosition(), at)) {
                ((GoogleMap.OnMarkerClickListener) listener.get(map)).onMarkerClick(marker);
                return;
            }
        }
        throw new AssertionError("no marker at " + at);
    }

    static String ids(List<DealLocation> stores) {
        StringBuilder s = new StringBuilder();
        for (DealLocation store : stores) {
            s.append(s.length() == 0 ? "" : " ").append(store.id);
        }
        return s.toString();
    }

    /** The walking route the local server drew, from the user to the store. */
    static void assertRouteTo(final BranchMapActivity activity, String storeId) throws Exception {
        final DealLocation store = find(activity.adapter.getAllItems(), storeId);
        Jobs.waitFor("the route to " + storeId, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                List<LatLng> route = route(activity.branchMapFragment.map);
                return route != null && near(route.get(route.size() - 1), store.getPos());
            }
        });
        List<LatLng> route = route(activity.branchMapFragment.map);
        assertTrue(near(route.get(0), COVENT_GARDEN));
        // A selection can ask for the same route twice; the second answer must not land later.
        Jobs.waitFor("no route on its way", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                final int[] pending = new int[1];
                BDVolley.getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
                    @Override
                    public boolean apply(Request<?> request) {
                        pending[0] += request.getUrl().contains("directions") ? 1 : 0;
                        return false;
                    }
                });
                return pending[0] == 0;
            }
        });
        assertTrue(near(route(activity.branchMapFragment.map).get(4), store.getPos()));
    }

    static DealLocation find(List<DealLocation> stores, String id) {
        for (DealLocation store : stores) {
            if (store.id.equals(id)) {
                return store;
            }
        }
        throw new AssertionError("no store " + id);
    }

    static boolean near(LatLng a, LatLng b) {
        return Math.abs(a.latitude - b.latitude) < 1e-4 && Math.abs(a.longitude - b.longitude) < 1e-4;
    }

    /** The points of the only line on the map, or null while there is none. */
    @SuppressWarnings("unchecked")
    static List<LatLng> route(GoogleMap map) throws Exception {
        if (map == null) {
            return null;
        }
        Field lines = GoogleMap.class.getDeclaredField("polylines");
        lines.setAccessible(true);
        List<Polyline> polylines = (List<Polyline>) lines.get(map);
        if (polylines.size() != 1) {
            return null;
        }
        Field points = Polyline.class.getDeclaredField("points");
        points.setAccessible(true);
        return (List<LatLng>) points.get(polylines.get(0));
    }
}
