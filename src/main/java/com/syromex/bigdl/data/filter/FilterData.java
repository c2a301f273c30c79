/*
 * Holds the app-wide filter state as one singleton: the geocoded address list and chosen address,
 * the keyword and a sorted keyword cache, the facet array filled by the template helpers, and the
 * distance. Other code reads this state to count active filters, decide whether results are
 * filtered, and build the "filters" request parameter. Address lookup runs off the calling thread.
 * The sort choice is saved in preferences and, for logged-in members, sent to the server. Results
 * reach subscribers as events through postEvent.
 */
package com.syromex.bigdl.data.filter;

import android.location.Address;
import android.location.Geocoder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.Facet;
import com.syromex.bigdl.data.BaseDataProvider;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.view.preferences.ProfilePrefs_;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean(scope = EBean.Scope.Singleton)
public class FilterData extends BaseDataProvider {

    /**
     * Every caller gets the one generated instance, created on first use with the application
     * context.
     */
    public static FilterData getInstance() {
        return FilterData_.getInstance_(BaseApp_.getInstance());
    }

    //---------------------------------------------------------------
    // VARS
    //---------------------------------------------------------------
    //Selected address [one of the geocoded addresses]
    @Nullable
    Address selectedAddress;
    /**
     * Holds the latest successful geocode results; setSelectedAddress accepts only members of this
     * list.
     */
    @NonNull
    List<Address> addresses = new ArrayList<>();

    /**
     * Never null: the setter turns null into "". FacetsRequest sends a keyword only when it is
     * non-empty.
     */
    @NonNull
    String filterKeyword = "";

    /**
     * The TreeSet drops duplicates and keeps keywords in natural string order. A null keyword
     * would throw, since TreeSet compares its elements.
     */
    final Set<String> keywordsCache = new TreeSet<>();

    /**
     * Slots may be null. The template helpers replace this array wholesale, so its length can fall
     * below five after compaction.
     */
    @NonNull
    Facet[] facets = new Facet[5]; //local model
    
    /**
     * 25 is the value treated as no distance filter by getActiveFiltersCount and isFiltered.
     */
    int distance = 25;
    //---------------------------------------------------------------
    // FILTER
    //---------------------------------------------------------------
    public int getActiveFiltersCount() {
        // Example: distance 10, an address, a single-select facet with a selection, and a
        // multi-select facet with three values gives 1+1+1+3 = 6. A single-select facet with
        // nothing selected falls to the else branch and adds its selected set's size.
        Integer i = 0;

        if (this.distance != 25) i++;
        if (this.selectedAddress != null) i++;

        for (Facet facet : this.facets) {
            if (facet != null) {
                if (facet.singleSelect && facet.selected() > -1)
                    i++;
                else
                    i += facet.selected.size();
            }
        }

        return i;
    }

    //---------------------------------------------------------------
    // LOCATION
    //---------------------------------------------------------------
    @NonNull
    public List<Address> getAddresses() {
        // The copy stops callers from changing the list that setSelectedAddress checks against.
        return new ArrayList<Address>(addresses);
    }

    public void requestLocationByName(@Nullable final Object tag, @NonNull final String text) {
        // Geocoder lookups block on I/O, so the lookup is handed to runInThread, and results come
        // back as a LocationByNameResult event.
        runInThread(new Runnable() {

            @Override
            public void run() {
                final Geocoder geocoder = new Geocoder(BaseApp_.getInstance(), Locale.getDefault());
                List<Address> addresses = null;
                try {
                    // Asks for at most one result. Per Geocoder's signature, the four numbers are
                    // the lower-left and upper-right latitude and longitude of the search box.
                    addresses = geocoder.getFromLocationName(text, 1, 49.673530, -13.335903, 61.006281, 1.902134);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // On success the first result is selected and the list is replaced. On no result
                // or an IOException, both stay as they were and the event reports false with the
                // caller's tag.
                if (addresses != null && addresses.size() != 0) {
                    selectedAddress = addresses.get(0);
                    FilterData.this.addresses = addresses;
                    postEvent(new LocationByNameResult(tag, true));
                } else {
                    postEvent(new LocationByNameResult(tag, false));
                }
            }
        });
    }

    @Nullable
    public Address getSelectedAddress() {
        return selectedAddress;
    }

    public void setSelectedAddress(@Nullable Address address) {
        // Null always clears the selection. Any other address not in the current list is ignored
        // without notice.
        if (address==null || addresses.contains(address))
            this.selectedAddress = address;
    }

    @Nullable
    public LatLng getSelectedAddressLocation() {
        // Returns null when there is no address or either coordinate is missing. reloadFacets then
        // falls back to the last known location.
        if (selectedAddress != null) {
            if (selectedAddress.hasLatitude() && selectedAddress.hasLongitude())
                return new LatLng(selectedAddress.getLatitude(), selectedAddress.getLongitude());
        }
        return null;
    }

    @Nullable
    public String getSelectedAddressLocationByName() {
        // Example: lines "10 High St" and "Town" give "10 High St, Town". When there is no second
        // line, only the first is returned.
        return selectedAddress != null ? selectedAddress.getAddressLine(0) +
                (selectedAddress.getAddressLine(1) != null ? ", " + selectedAddress.getAddressLine(1) : "")
                : null;
    }

    //---------------------------------------------------------------
    // KEYWORD & GEOCODER RESPONSE
    //---------------------------------------------------------------
    @NonNull
    public String getFilterKeyword() {
        return filterKeyword;
    }

    public void setFilterKeyword(@Nullable final String filterKeyword) {
        // Null and empty are both stored as "".
        this.filterKeyword = TextUtils.isEmpty(filterKeyword) ? "" : filterKeyword;
    }

    public void cacheKeyword(String keyword) {
        keywordsCache.add(keyword);
    }

    public List<String> getCachedKeywords() {
        return new ArrayList<>(keywordsCache);
    }

    //---------------------------------------------------------------
    // FILTER
    //---------------------------------------------------------------
    public boolean isFiltered() {
        // The keyword is not counted here. The address, a non-default distance and any facet
        // selection each mark the state as filtered.
        if (selectedAddress != null || getFilterDistance() != 25)
            return true;

        for (Facet facet : facets) {
            if (facet != null) {
                if ((facet.singleSelect && facet.selected() != -1)
                        || (facet.selected != null && facet.selected.size() > 0))
                    return true;
            }
        }

        return false;
    }

    public void clearAllFiltersAndKeyword() {
        // Clears the keyword, then resets everything else through clearAllFilters.
        filterKeyword = "";
        clearAllFilters();
    }

    public void clearAllFilters() {
        //clear filter
        for (Facet facet : facets) {
            if (facet != null) {
                // A single-select facet's index is reset to -1 as well as its selected set being
                // emptied.
                if (facet.singleSelect) facet.selected(-1);
                facet.selected.clear();
            }
        }

        // Sorting goes back to newest. This writes the preference and, for logged-in members,
        // sends a PUT that posts its own event with a null tag.
        requestUpdateSortOptions(null, false);
        //clear others
        setFilterDistance(25);
        selectedAddress = null;

        // The event is posted only after facets, sort, distance and address are all reset.
        postEvent(FilterClearedEvent.INSTANCE);
    }

    @Nullable
    public String getFilterRestParam() {
        // Each facet's fragment is appended in array order. The code expects every fragment to end
        // with one separator character and cuts only the last one. It returns null when no facet
        // adds anything, so callers leave out the filters parameter.
        final StringBuilder request = new StringBuilder();

        for (final Facet facet : facets) {
            if (facet != null) {
                request.append(facet.getRestParamString());
            }
        }

        if (request.length() == 0)
            return null;
        //drop the trailing separator
        request.setLength(request.length() - 1);
        return request.toString();
    }

    @Nullable
    public String getFilterRestParamForTest() {
        final StringBuilder request = new StringBuilder();

        for (final Facet facet : facets) {
            if (facet != null) {
                // Same as getFilterRestParam except that the facet keyed "s_chainName" is skipped.
                // UniversalFacetsTemplateHelper uses this version for its count requests.
                if (facet.key.equals("s_chainName")) continue;
                request.append(facet.getRestParamString());
            }
        }

        if (request.length() == 0)
            return null;
        //drop the trailing separator
        request.setLength(request.length() - 1);
        return request.toString();
    }

    public int getFilterDistance() {
        return distance;
    }

    public void setFilterDistance(int distance) {
        // Values below 1 (zero or negative) are stored as 1. There is no upper bound.
        this.distance = Math.max(1, distance);
    }

    //---------------------------------------------------------------
    // SORT
    //---------------------------------------------------------------
    @Pref
    public ProfilePrefs_ profilePrefs;

    public boolean isSortingByNearest() {
        // The proximity preference true means nearest, so this method and isSortingByMostRecent
        // always return opposite values.
        return profilePrefs.proximity().get();
    }

    public boolean isSortingByMostRecent() {
        return !profilePrefs.proximity().get();
    }

    public void requestUpdateSortOptions(@Nullable final Object tag, boolean nearest) {
        // The preference is written before any server call, so the local choice stands even if the
        // PUT fails.
        profilePrefs.proximity().put(nearest);

        if (MemberData.getInstance().isUserLogged()) {
            // The server path ends in "nearest" or "newest".
            new UpdateSortOptionRequest(nearest ? "nearest" : "newest") {
                @Override
                public void success(String result) {
                    postEvent(new SortOptionsUpdatedEvent(tag, true));
                }

                @Override
                public void failure() {
                    postEvent(new SortOptionsUpdatedEvent(tag, false));
                }
            }.start();
        } else {
            // For a guest only the local preference changes, and success is reported at once.
            postEvent(new SortOptionsUpdatedEvent(tag, true));
        }
    }

    //---------------------------------------------------------------
    // FACETS
    //---------------------------------------------------------------
    @NonNull
    public Facet[] getFacets() {
        // Returns the live array, not a copy. When a helper replaces the field, arrays returned
        // earlier go stale.
        return facets;
    }
    
    @Nullable
    public Facet getFacetByKey(@NonNull String key) {
        // Matches on facet.name, not facet.key, so slot 1 is found by "Valid to" once
        // populateFacetsTemplate has renamed it.
        for (final Facet facet : getFacets()) {
            if (facet != null && TextUtils.equals(facet.name, key))
                return facet;
        }
        return null;
    }

    //---------------------------------------------------------------
    // EVENTS
    //---------------------------------------------------------------
    public static class FilterClearedEvent {
        /**
         * The event carries no data, so one shared instance is posted each time.
         */
        static FilterClearedEvent INSTANCE = new FilterClearedEvent();
    }

    public static class SortOptionsUpdatedEvent {
        @Nullable
        public final Object tag;
        public final boolean success;

        /**
         * The tag passed to requestUpdateSortOptions comes back here so subscribers can match
         * their own request.
         */
        public SortOptionsUpdatedEvent(@Nullable Object tag, boolean success) {
            this.tag = tag;
            this.success = success;
        }
    }

    public static class LocationByNameResult {
        @Nullable
        public final Object tag;
        public final boolean success;

        public LocationByNameResult(@Nullable Object tag, boolean success) {
            this.tag = tag;
            this.success = success;
        }
    }
}
