/*
 * Does the same loading work as FacetsTemplateHelper but reports to a callback instead of the
 * activity. Loading the template and then categories leads to parseFacetsTemplate, which fills up
 * to five facet slots in the FilterData singleton. populateFacetsTemplate fixes slot 1, drops
 * empty slots and calls reloadFacets for counts. Failures at any step reach
 * facetsTemplateErrorMessage as a string resource. A successful count merge passes the server's
 * allCount to facetsTemplateLoaded. The counts request leaves the chain-name facet out of its
 * filters.
 */
package com.syromex.bigdl.data.filter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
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
import com.syromex.bigdl.data.category.CategoriesRequest;
import com.syromex.bigdl.data.location.LocationData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class UniversalFacetsTemplateHelper {
    final OnFacetsTemplateCallback listener;
    @NonNull final Context context;

    final FilterData filterData;

    public UniversalFacetsTemplateHelper(@NonNull Context context, @NonNull final OnFacetsTemplateCallback listener) {
        this.context = context;
        this.listener = listener;
        this.filterData = FilterData.getInstance();
    }

    //---------------------------------------------------------------
    // FACETS Loading
    //---------------------------------------------------------------

    public void loadFacetsTemplate(boolean force) {
        //facets already loaded
        if (filterData.facets[0] != null && !force) {
            // Cached facets skip the template and category requests, but counts are still
            // reloaded, so the callback still fires.
            populateFacetsTemplate();
            return;
        }

        //try load from server
        if (Tools.isConnectedToInternet()) {
            // A null params list is passed, so the template URL gets no query parameters from
            // here.
            new FacetsTemplateRequest(null) {
                @Override
                public void success(final FacetsTemplate facetsTemplate) {

                    new CategoriesRequest() {
                        @Override
                        public void success(Category[] categories) {
                            parseFacetsTemplate(facetsTemplate, categories);
                        }

                        // A failed category request also ends the load, with the same message as a
                        // server failure.
                        @Override
                        public void failure() {
                            listener.facetsTemplateErrorMessage(R.string.unable_connect_server);
                        }
                    }.start();
                }

                @Override
                public void failure(VolleyError error) {
                    // The callback is told in either case. The error's message is logged when it
                    // has one.
                    if (error != null && error.getMessage() != null) {
                        listener.facetsTemplateErrorMessage(R.string.unable_connect_server);
                        Timber.e("Error: " + error.getMessage());
                    } else {
                        listener.facetsTemplateErrorMessage(R.string.unable_connect_server);
                        Timber.e("Facet loading failure");
                    }
                }
            }.start();
        } else {
            // With no connection the callback gets no_connection_label and nothing is requested.
            listener.facetsTemplateErrorMessage(R.string.no_connection_label);
        }
    }

    public void reloadFacets() {
        final ArrayList<RestParam> params = new ArrayList<>();

        // Unlike FacetsTemplateHelper, counts here are not narrowed by the chain-name facet's
        // selections.
        final String filter = filterData.getFilterRestParamForTest();

        final RestParam param = TextUtils.isEmpty(filter) ? null : new RestParam("filters", filter);


        LatLng pos = filterData.getSelectedAddressLocation();

        // Location and distance are added only together, from the selected address or else the
        // last known location.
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
                parseFacets(results);
            }

            // Unlike FacetsTemplateHelper, a count failure is reported to the callback, and
            // facetsTemplateLoaded is not called.
            @Override
            public void failure(VolleyError error) {
                Timber.e("Facets count loading failure");
                if (listener != null) {
                    listener.facetsTemplateErrorMessage(R.string.unable_connect_server);
                }
            }
        }.start();
    }

    /**
     * Enabled values are merged by key as in FacetsTemplateHelper: each matching local facet's
     * enabled set becomes the server's keys. For the valid-to key only, known keys get new counts.
     * Example: local {a:0, b:0} and server {a:3, c:2} give enabled {a, c} and values {a:3, b:0}.
     */
    void parseFacets(Facets results) {
        for (final Facet facet : filterData.facets) {
            if (facet != null && facet.enabled != null) {
                for (Facet loadedFacet : results.facets) {
                    if (loadedFacet.key.equals(facet.key)) {
                        facet.enabled.clear();
                        facet.enabled.addAll(loadedFacet.values.keySet());

                        //update values
                        if (loadedFacet.key.equals(context.getString(R.string.VALIDTO_KEY))) {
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
            // The server's total count goes to the callback even when no facet key matched.
            listener.facetsTemplateLoaded(results.allCount);
        }

    }

    /**
     * Example with seven templates: slots 0 to 3 take the first four, and slot 4 keeps the
     * seventh. With three templates, slots 3 and 4 keep their earlier contents.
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
        // Runs before compaction, so slot 1 must be non-null; it is the template's second entry.
        filterData.facets[1].singleSelect = true; //disable multiselect on validTo category

        //remove undefined facets (set as null)
        List<Facet> facets = new ArrayList<>();
        // The compacted array may be shorter than five; parseFacetsTemplate grows it back before
        // the next fill.
        for (Facet f : filterData.facets) {
            if (f != null)
                facets.add(f);
        }
        filterData.facets = facets.toArray(new Facet[facets.size()]);

        // Counts are requested against the compacted array, and the callback fires from that
        // response.
        reloadFacets(); //loading counts
    }

    //---------------------------------------------------------------
    // CALLBACK
    //---------------------------------------------------------------
    public interface OnFacetsTemplateCallback {
        /**
         * allCount is the total reported by the counts response.
         */
        void facetsTemplateLoaded(int allCount);

        /**
         * Receives no_connection_label or unable_connect_server, depending on where loading
         * stopped.
         */
        void facetsTemplateErrorMessage(@StringRes int messageResId);
    }
}
