/*
 * Shows a Google map with a marker for each deal store, a circle around the user's location, a
 * route to the selected store and, optionally, an info window describing that store. Fragment
 * arguments seed the state. afterViews requests the map asynchronously, and onMapReady loads
 * marker icons, positions the camera, wires the listeners and calls updateMap, which redraws
 * everything from allDealStores, selectedDealStore and userLocation. selectDealLocation and
 * setDealStores change that state and redraw. Marker clicks change the selection in place without
 * a full redraw. Once the map has loaded, the camera frames the user and the selected store.
 */
package com.syromex.bigdl.view.deal.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.model.DealLocation;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.utils.map.MapUtils;
import com.syromex.bigdl.core.utils.permissions.EasyPermissions;
import com.syromex.bigdl.data.location.LocationData;
import com.syromex.bigdl.extra.events.EnableMapPositionEvent;
import com.pgssoft.gimbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;

@EFragment
public class BranchMapFragment extends SupportMapFragment implements OnMapReadyCallback {

    /**
     * Camera target for onMapReady; when null it is replaced by the last known device location,
     * then by fixed coordinates.
     */
    @FragmentArg
    protected LatLng initialPosition;
    @FragmentArg
    protected CircleOptions userLocationCircleOptions;
    @FragmentArg
    protected DealLocation selectedDealStore;
    @FragmentArg
    protected LatLng userLocation;
    /**
     * Stores to draw; replaced by an empty list in onMapReady if absent, and replaced by a copy in
     * setDealStores.
     */
    @FragmentArg
    protected ArrayList<DealLocation> allDealStores;
    /**
     * Zoom for the first camera move; the fixed fallback position forces it back to 5.
     */
    @FragmentArg
    protected int initialZoom = 5;
    /**
     * Padding handed to MapUtils.mapFocus whenever a set of positions is framed.
     */
    @FragmentArg
    protected int padding = 40;
    // it draws the info window on selected store
    @FragmentArg
    protected boolean showInfoWindowOnSelectedStore = false;


    @Bean
    protected LocationData locationData;

    /**
     * Inflated in onMapReady and returned as the info window contents for every marker, so only
     * one store's text can be shown at a time.
     */
    protected TextView infoWindowContent;

    protected BitmapDescriptor pinkMarker;
    protected BitmapDescriptor lightMarker;
    /**
     * Icon for the selected store when its info window is shown.
     */
    protected BitmapDescriptor nullMarker;
    public GoogleMap map;
    private Circle userLocationCircle;
    /**
     * Markers added by the latest updateMap; the next updateMap removes them.
     */
    private ArrayList<Marker> allLocationMarkers;
    /**
     * Marker of selectedDealStore, or of the last clicked store; null when nothing is selected.
     */
    private Marker selectedStoreMarker;
    /**
     * Route polylines handed to MapUtils.setRouteOnMap; updateMap removes and clears them before
     * each redraw.
     */
    private final List<Polyline> routeLines = new ArrayList<>();
    private BranchMapListener branchMapListener;
    /**
     * Bold first line of the tooltip; only selectDealLocation with a non-null location sets it, so
     * it keeps the previous name when the selection is cleared.
     */
    private String branchName;

    /**
     * Host callbacks: onMapReady fires after the first updateMap, and onDealLocationMarkerClick
     * fires only when a click changes the selected marker.
     */
    public interface BranchMapListener {
        void onDealLocationMarkerClick(@NonNull DealLocation dealLocation);
        void onMapReady(@NonNull GoogleMap map);
    }

    public void setBranchMapListener(BranchMapListener branchMapListener) {
        this.branchMapListener = branchMapListener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Initializes the Maps API so factories such as BitmapDescriptorFactory can be used before
        // a map instance exists.
        MapsInitializer.initialize(getActivity());
    }

    @SuppressLint("InflateParams")
    @AfterViews
    protected void afterViews() {
        MapsInitializer.initialize(getActivity());
        // Registered here and unregistered in onDestroy, so onEnableMapPositionEvent receives bus
        // events while the fragment lives.
        BaseApp.eventBus.register(this);

        // onMapReady below is the callback; all drawing waits for it.
        getMapAsync(this);
    }

    @Override
    public void onDestroy() {
        BaseApp.eventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // A null map leads only to the Play services check; no icons, camera or listeners are set
        // up.
        if (map == null) {
            Tools.CheckPlayServices(getActivity());
        } else {
            // Descriptors are created once here and reused by updateMap and the click listener.
            pinkMarker = BitmapDescriptorFactory.fromResource(R.drawable.pointer_pink_big);
            lightMarker = BitmapDescriptorFactory.fromResource(R.drawable.pointer_light_big);
            nullMarker = BitmapDescriptorFactory.fromResource(R.drawable.pointer_null);
            if (allDealStores == null)
                allDealStores = new ArrayList<>();

            if (initialPosition == null) {
                // if no initial location set, center on user's last known position if possible
                initialPosition = locationData.getLastKnownLocation();
                if (initialPosition == null) {
                    // use a static position as a fallback
                    initialPosition = new LatLng(53.948686, -4.525681);
                    initialZoom = 5;
                }
            }

            map.moveCamera(CameraUpdateFactory.newLatLngZoom(initialPosition, initialZoom));
            // The my-location layer is enabled only with fine location permission;
            // onEnableMapPositionEvent can enable it later.
            if (EasyPermissions.hasPermissions(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION))
                map.setMyLocationEnabled(true);

            final MapListener mapListener = new MapListener();
            map.setOnMarkerClickListener(mapListener);
            // One listener object handles both marker clicks and the map-loaded callback, which
            // frames the route.
            map.setOnMapLoadedCallback(mapListener);

            final UiSettings mapUISettings = map.getUiSettings();

            // Only the built-in my-location button is hidden; the location layer stays as set
            // above.
            mapUISettings.setMyLocationButtonEnabled(false);

            infoWindowContent = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.branch_map_infowindow, null);

            // Returning null from getInfoWindow keeps the default window frame and fills it with
            // infoWindowContent, whose text is set just before showInfoWindow is called.
            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    return null;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    return infoWindowContent;
                }
            });

            // The first draw happens before the host is told about the map, so the host already
            // sees the markers.
            updateMap();

            if(branchMapListener != null)
                branchMapListener.onMapReady(map);
        }
    }

    /**
     * Rebuilds all overlays from the current state and does nothing until onMapReady has stored
     * the map. The old circle, markers and route lines are removed first, so repeated calls never
     * stack overlays.
     */
    public void updateMap() {
        if (map != null) {
            if (userLocationCircle != null)
                userLocationCircle.remove();

            if (allLocationMarkers != null)
                for (Marker marker : allLocationMarkers)
                    marker.remove();

            for (Polyline line : routeLines)
                line.remove();
            routeLines.clear();

            allLocationMarkers = new ArrayList<>();
            selectedStoreMarker = null;

            if (userLocation != null && userLocationCircleOptions != null) {
                // draw user location circle
                userLocationCircleOptions.center(userLocation);
                userLocationCircle = map.addCircle(userLocationCircleOptions);
            }
            // draw location markers
            for (DealLocation loc : allDealStores) {
                // Selection uses DealLocation.equals; if several stores equal selectedDealStore,
                // each gets the selected icon and the last one ends up in selectedStoreMarker.
                boolean isSelectedStore = loc.equals(selectedDealStore);
                Marker marker = map.addMarker(new MarkerOptions()
                        .position(loc.getPos())
                        .icon(isSelectedStore ? showInfoWindowOnSelectedStore ? nullMarker : pinkMarker : lightMarker)
                );
                allLocationMarkers.add(marker);
                if (isSelectedStore) {
                    selectedStoreMarker = marker;
                    // The route and tooltip need a user location; without it the selected store
                    // only gets its icon.
                    if (userLocation != null) {
                        updateRoute();
                        if(showInfoWindowOnSelectedStore) {
                            infoWindowContent.setText(makeTooltipText(loc));
                            selectedStoreMarker.showInfoWindow();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the info window text: an optional bold branch name line, the store address, then a
     * line with the user's distance in miles. It returns empty text when the fragment is not
     * added, since getString needs a context.
     */
    Spanned makeTooltipText(DealLocation loc) {
        if (!isAdded()) {
            return new SpannableStringBuilder();
        }

        // Metres between the store and the user, converted to miles; both callers check that
        // userLocation is non-null first.
        double distance = MapUtils.metersToMiles(MapUtils.calculateDistance(loc.getPos(), userLocation));

        SpannableStringBuilder ssb = new SpannableStringBuilder();

        int start = 0;
        if (branchName != null) {
            ssb.append(branchName);
            ssb.setSpan(new StyleSpan(Typeface.BOLD), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append("\n");
        }

        ssb.append(loc.address);
        // start is still 0, so this black span covers the branch name as well as the address.
        ssb.setSpan(new ForegroundColorSpan(Color.BLACK), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append("\n");

        // Moves start past the address line, so the last span covers only the distance sentence.
        start = ssb.length();
        ssb.append(getString(R.string.its_only_p_m_from_you, MapUtils.formatDistance(distance)));
        ssb.setSpan(new ForegroundColorSpan(Color.BLACK), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * A null argument clears the selection and redraws with no highlighted store.
     */
    public void selectDealLocation(@Nullable DealLocation dealLocation) {
        if (dealLocation != null)
            branchName = dealLocation.name;

        selectedDealStore = dealLocation;
        updateMap();
    }

    /**
     * Copies the list, so later changes to the caller's list do not affect the markers.
     */
    public void setDealStores(@NonNull List<DealLocation> dealStores) {
        allDealStores = new ArrayList<>(dealStores);
        updateMap();
    }

    /**
     * Frames the user and the selected store, or only the user when nothing is selected. With the
     * info window shown, the map padding is widened for the duration of the camera move so the
     * window above the marker stays on screen.
     */
    public void focusOnRoute() {
        if (selectedDealStore != null) {
            if (!showInfoWindowOnSelectedStore)
                MapUtils.mapFocus(getActivity(), map, userLocation, selectedDealStore.getPos(), padding);
            else {
                List<LatLng> positions = new ArrayList<>();
                positions.add(userLocation);
                positions.add(selectedDealStore.getPos());
                // Measures the view once with unbounded specs when it has not been laid out yet.
                if (infoWindowContent.getMeasuredWidth() == 0) {
                    infoWindowContent.measure(
                            View.MeasureSpec.makeMeasureSpec(99999, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(99999, View.MeasureSpec.UNSPECIFIED)
                    );
                }
                // Example: a measured size of 200 by 80 pixels gives left and right padding of
                // 110, top 120 and bottom 10; the padding is reset to zero right after the move.
                map.setPadding(infoWindowContent.getMeasuredWidth() / 2 + 10, infoWindowContent.getMeasuredHeight() + 40, infoWindowContent.getMeasuredWidth() / 2 + 10, 10);
                MapUtils.mapFocus(getActivity(), map, positions, padding);
                map.setPadding(0, 0, 0, 0);
            }
        } else
            focusOnUser();
    }

    public void focusOnUser() {
        MapUtils.mapFocus(getActivity(), map, null, userLocation, padding);
    }

    /**
     * Does nothing without a user location; otherwise MapUtils gets routeLines and
     * selectedStoreMarker to draw the route.
     */
    public void updateRoute() {
        if (userLocation != null)
            MapUtils.setRouteOnMap(getActivity(), userLocation, routeLines, map, selectedStoreMarker);
    }


    /**
     * Frames the user location together with every store in allDealStores.
     */
    public void focusShowAllStores() {
        List<LatLng> positions = new ArrayList<>();
        positions.add(userLocation);
        for (DealLocation location : allDealStores)
            positions.add(location.getPos());

        MapUtils.mapFocus(getActivity(), map, positions, padding);
    }


    @Subscribe
    public void onEnableMapPositionEvent(EnableMapPositionEvent enablePosEvent) {
        map.setMyLocationEnabled(true);
    }

    /**
     * Handles clicks on store markers and the map-loaded callback for this fragment.
     */
    private class MapListener implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMapLoadedCallback {

        /**
         * Matches the clicked marker to a store by exact position. For an unselected store marker
         * it swaps the icons, moves the selection, redraws the route and tooltip, notifies the
         * host and returns true, so the map skips its default click handling. It returns false for
         * the selected marker or an unmatched one, so the map's default handling applies.
         */
        @Override
        public boolean onMarkerClick(Marker marker) {
            LatLng pos = marker.getPosition();

            for (DealLocation loc : allDealStores) {
                if (loc.getPos().equals(pos)) {
                    // clicks on the already selected marker are not handled here
                    if (marker != selectedStoreMarker) {
                        if (selectedStoreMarker != null)
                            selectedStoreMarker.setIcon(lightMarker);
                        marker.setIcon(showInfoWindowOnSelectedStore ? nullMarker : pinkMarker);
                        // selectedDealStore is left unchanged, so a later updateMap highlights
                        // that store rather than the clicked one.
                        selectedStoreMarker = marker;
                        if (userLocation != null) {
                            updateRoute();
                            if (showInfoWindowOnSelectedStore) {
                                infoWindowContent.setText(makeTooltipText(loc));
                                selectedStoreMarker.showInfoWindow();
                            }
                        }
                        if(branchMapListener != null)
                            branchMapListener.onDealLocationMarkerClick(loc);

                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public void onMapLoaded() {
            // Frames the route once the map has finished loading.
            focusOnRoute();
        }
    }
}
