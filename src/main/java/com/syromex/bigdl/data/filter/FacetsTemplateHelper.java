/*
 * Loads the filter facets for the deals screen into the shared FilterData singleton. The template
 * request succeeds, then categories are fetched, and both go to parseFacetsTemplate, which fills
 * up to five facet slots. populateFacetsTemplate adjusts slot 1, drops empty slots and calls
 * reloadFacets. reloadFacets fetches counts, and parseFacets narrows each facet's enabled values
 * before notifying the optional listener. Because facets live in the singleton, every helper
 * instance reads and replaces the same array.
 */
package com.syromex.bigdl.data.filter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.Category;
import com.syromex.bigdl.core.model.Facet;
import com.syromex.bigdl.core.model.Facets;
import com.syromex.bigdl.core.model.FacetsTemplate;
import com.syromex.bigdl.core.model.RestParam;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.utils.map.MapUtils;
import com.syromex.bigdl.core.view.BaseActivity;
import com.syromex.bigdl.data.category.CategoriesRequest;
import com.syromex.bigdl.data.location.LocationData;
import com.syromex.bigdl.view.deal.list.DealsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class FacetsTemplateHelper {
    final OnFacetsTemplateLoaded listener;
    @NonNull
    final DealsActivity dealsActivity;

    final FilterData filterData;

    public FacetsTemplateHelper(@NonNull DealsActivity dealsActivity, @Nullable OnFacetsTemplateLoaded listener) {
        this.dealsActivity = dealsActivity;
        this.listener = listener;
        this.filterData = FilterData.getInstance();
    }

    //---------------------------------------------------------------
    // FACETS Loading
    //---------------------------------------------------------------

    public void loadFacetsTemplate(boolean force) {
        //facets already loaded
        if (filterData.facets[0] != null && !force) {
            // When facets are cached and no reload is forced, the template request is skipped, but
            // populateFacetsTemplate still fetches fresh counts.
            populateFacetsTemplate();
            return;
        }

        //try load from server
        if (Tools.isConnectedToInternet()) {
            new FacetsTemplateRequest(null) {
                @Override
                public void success(final FacetsTemplate facetsTemplate) {

                    // Categories are fetched only after the template arrives, because
                    // FacetTemplate.getFacet needs them to build each facet.
                    new CategoriesRequest() {
                        @Override
                        public void success(Category[] categories) {
                            parseFacetsTemplate(facetsTemplate, categories);
                        }
                    }.start();
                }

                @Override
                public void failure(VolleyError error) {
                    // An error is shown to the user only when it carries a message; otherwise it
                    // is only logged and the listener is never called.
                    if (error != null && error.getMessage() != null) {
                        dealsActivity.showCrouton(R.string.unable_connect_server, BaseActivity.CROUTON_ERROR);
                        Timber.e("Error: " + error.getMessage());
                    } else {
                        Timber.e("Facet loading failure");
                    }
                }
            }.start();
        } else {
            // With no connection, nothing is requested and the listener is not called.
            dealsActivity.showCrouton(R.string.no_connection_label, BaseActivity.CROUTON_ERROR);
        }
    }

    /**
     * Location and distance are sent only as a pair, and only when a position exists: the selected
     * address first, else the last known location. FacetsRequest then adds keyword and tz.
     */
    public void reloadFacets() {
        final ArrayList<RestParam> params = new ArrayList<>();

        final String filter = filterData.getFilterRestParam();

        final RestParam param = TextUtils.isEmpty(filter) ? null : new RestParam("filters", filter);


        LatLng pos = filterData.getSelectedAddressLocation();

        if (pos == null)
            pos = LocationData.getInstance().getLastKnownLocation();

        if (pos != null) {
            params.add(new RestParam("location", MapUtils.locationToString(pos)));
            params.add(new RestParam("distance", Integer.toString(filterData.getFilterDistance())));
        }

        if (param != null)
            params.add(param);

        new FacetsRequest(params) {
            @Override
            public void success(final Facets results) {
                // The server list is copied into an array for parseFacets.
                parseFacets(results.facets.toArray(new Facet[results.facets.size()]));
            }

            // Count failures are dropped: the listener is not told, and facets keep their previous
            // enabled sets.
            @Override
            public void failure(VolleyError error) {
            }
        }.start();
    }

    /**
     * For each local facet with an enabled set, the server facet with the same key replaces
     * enabled with the server's value keys. For the valid-to key only, counts of keys already
     * present locally are overwritten. Example: local values {a:0, b:0} and server {a:3, c:2} give
     * enabled {a, c} and values {a:3, b:0}. The listener fires even when nothing matched.
     */
    void parseFacets(Facet[] results) {
        Facet loadedFacet;

        for (final Facet facet : filterData.facets) {
            if (facet != null && facet.enabled != null) {
                for (Facet result : results) {
                    loadedFacet = result;

                    if (loadedFacet.key.equals(facet.key)) {
                        facet.enabled.clear();
                        facet.enabled.addAll(loadedFacet.values.keySet());

                        //update values
                        if (loadedFacet.key.equals(dealsActivity.getString(R.string.VALIDTO_KEY))) {
                            for (Map.Entry<String, Integer> entry : loadedFacet.values.entrySet()) {
                                String key = entry.getKey();
                                Integer val = entry.getValue();
                                if (facet.values.get(key) != null) {
                                    facet.values.put(key, val);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (listener != null) {
            listener.facetsTemplateLoaded();
        }

    }

    /**
     * Example with seven templates: the first four go into slots 0 to 3, and slot 4 ends up
     * holding the seventh. With three templates, slots 3 and 4 keep what they held before.
     */
    void parseFacetsTemplate(FacetsTemplate facetsTemplate, Category[] categories) {
        int tmp = 0;

        // An earlier compaction may have left the array shorter than five, so it is grown back.
        if (filterData.facets.length < 5)
            filterData.facets = Arrays.copyOf(filterData.facets, 5);

        final int facetsLength = filterData.facets.length;
        for (FacetsTemplate.FacetTemplate facet : facetsTemplate.results) {
            // Slots not reached keep their previous facets.
            if (tmp < facetsLength) {
                filterData.facets[tmp] = facet.getFacet(categories);
                filterData.facets[tmp].all.addAll(facet.getKeys()); //add all values
            }

            //index stays at 4 once reached, later templates overwrite that slot
            if (tmp != 4)
                tmp++;
        }

        populateFacetsTemplate();
    }

    //---------------------------------------------------------------
    // OPERATIONS on LOADED Facets
    //---------------------------------------------------------------
    private void populateFacetsTemplate() {
        //set custom names/values/eg.
        filterData.facets[1].name = "Valid to"; //change name of validTo category
        // These edits use pre-compaction indexes, so they hit the second template entry and
        // require slot 1 to be non-null.
        filterData.facets[1].singleSelect = true; //disable multiselect on validTo category

        //remove undefined facets (set as null)
        List<Facet> facets = new ArrayList<>();
        // Compaction can leave the array shorter than five, which is why parseFacetsTemplate grows
        // it back before the next fill.
        for (Facet f : filterData.facets) {
            if (f != null)
                facets.add(f);
        }
        filterData.facets = facets.toArray(new Facet[facets.size()]);

        // Counts are requested only after compaction, so parseFacets walks the final array.
        reloadFacets(); //loading counts
    }

    //---------------------------------------------------------------
    // CALLBACK
    //---------------------------------------------------------------
    public interface OnFacetsTemplateLoaded {
        /**
         * Called once counts have been merged into FilterData's facets.
         */
        void facetsTemplateLoaded();
    }
}
