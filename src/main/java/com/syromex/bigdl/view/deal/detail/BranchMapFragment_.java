/*
 * Subclass of BranchMapFragment that fills its annotated fields and runs afterViews at the right
 * time. onCreate copies the argument Bundle into the fields, looks up the LocationData instance
 * and registers for a view-changed notice. onViewCreated sends that notice, which calls afterViews
 * and so starts the async map request. FragmentBuilder_ writes the same keys into a Bundle and
 * attaches it to a new instance, so any key left unset keeps the parent's field default.
 */
package com.syromex.bigdl.view.deal.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.core.model.DealLocation;
import com.syromex.bigdl.data.location.LocationData_;

import java.util.ArrayList;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BranchMapFragment_
        extends BranchMapFragment
        implements HasViews, OnViewChangedListener {

    /**
     * Bundle keys shared by the builder and injectFragmentArguments_; each matches the field it
     * fills.
     */
    public static final String INITIAL_POSITION_ARG = "initialPosition";
    public static final String USER_LOCATION_CIRCLE_OPTIONS_ARG = "userLocationCircleOptions";
    public static final String SELECTED_DEAL_STORE_ARG = "selectedDealStore";
    public static final String USER_LOCATION_ARG = "userLocation";
    public static final String ALL_DEAL_STORES_ARG = "allDealStores";
    public static final String INITIAL_ZOOM_ARG = "initialZoom";
    public static final String PADDING_ARG = "padding";
    public static final String SHOW_INFO_WINDOW_ON_SELECTED_STORE_ARG = "showInfoWindowOnSelectedStore";
    /**
     * Collects the listeners registered during this fragment's onCreate, so onViewCreated can
     * notify them.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this fragment's notifier for the duration of init_, then restores whichever
        // notifier was active before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Lookups return null before onCreateView has run or after onDestroyView.
     */
    @Override
    public View findViewById(int id) {
        return ((contentView_== null) ? null : contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the map view returned by the parent, so findViewById can search it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        contentView_ = null;
        super.onDestroyView();
    }

    /**
     * Runs before super.onCreate, so the fields already hold their argument values when the parent
     * lifecycle continues.
     */
    private void init_(Bundle savedInstanceState) {
        injectFragmentArguments_();
        // locationData comes from LocationData_.getInstance_ with the activity as context.
        locationData = LocationData_.getInstance_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after the parent's handling, which leads through onViewChanged to afterViews.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * Only keys present in the Bundle overwrite fields; with no arguments at all, every field
     * keeps its default, so padding stays 40 and initialZoom 5.
     */
    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            if (args_.containsKey(INITIAL_POSITION_ARG)) {
                initialPosition = ((LatLng) args_.getParcelable(INITIAL_POSITION_ARG));
            }
            if (args_.containsKey(ALL_DEAL_STORES_ARG)) {
                allDealStores = args_.getParcelableArrayList(ALL_DEAL_STORES_ARG);
            }
            if (args_.containsKey(PADDING_ARG)) {
                padding = args_.getInt(PADDING_ARG);
            }
            if (args_.containsKey(SELECTED_DEAL_STORE_ARG)) {
                selectedDealStore = ((DealLocation) args_.getParcelable(SELECTED_DEAL_STORE_ARG));
            }
            if (args_.containsKey(INITIAL_ZOOM_ARG)) {
                initialZoom = args_.getInt(INITIAL_ZOOM_ARG);
            }
            if (args_.containsKey(SHOW_INFO_WINDOW_ON_SELECTED_STORE_ARG)) {
                showInfoWindowOnSelectedStore = args_.getBoolean(SHOW_INFO_WINDOW_ON_SELECTED_STORE_ARG);
            }
            if (args_.containsKey(USER_LOCATION_ARG)) {
                userLocation = ((LatLng) args_.getParcelable(USER_LOCATION_ARG));
            }
            if (args_.containsKey(USER_LOCATION_CIRCLE_OPTIONS_ARG)) {
                userLocationCircleOptions = ((CircleOptions) args_.getParcelable(USER_LOCATION_CIRCLE_OPTIONS_ARG));
            }
        }
    }

    @Override
    public void onViewChanged(final HasViews hasViews) {
        afterViews();
    }

    /**
     * Fluent builder; each setter stores one argument and returns the builder for chaining.
     */
    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, BranchMapFragment> {


        @Override
        public BranchMapFragment build() {
            // Always builds this subclass, so argument injection and afterViews take place.
            BranchMapFragment_ fragment_ = new BranchMapFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ initialPosition(LatLng initialPosition) {
            args.putParcelable(INITIAL_POSITION_ARG, initialPosition);
            return this;
        }

        /**
         * Stored as a parcelable array list and read back directly into allDealStores.
         */
        public FragmentBuilder_ allDealStores(ArrayList<DealLocation> allDealStores) {
            args.putParcelableArrayList(ALL_DEAL_STORES_ARG, allDealStores);
            return this;
        }

        public FragmentBuilder_ padding(int padding) {
            args.putInt(PADDING_ARG, padding);
            return this;
        }

        public FragmentBuilder_ selectedDealStore(DealLocation selectedDealStore) {
            args.putParcelable(SELECTED_DEAL_STORE_ARG, selectedDealStore);
            return this;
        }

        public FragmentBuilder_ initialZoom(int initialZoom) {
            args.putInt(INITIAL_ZOOM_ARG, initialZoom);
            return this;
        }

        public FragmentBuilder_ showInfoWindowOnSelectedStore(boolean showInfoWindowOnSelectedStore) {
            args.putBoolean(SHOW_INFO_WINDOW_ON_SELECTED_STORE_ARG, showInfoWindowOnSelectedStore);
            return this;
        }

        public FragmentBuilder_ userLocation(LatLng userLocation) {
            args.putParcelable(USER_LOCATION_ARG, userLocation);
            return this;
        }

        public FragmentBuilder_ userLocationCircleOptions(CircleOptions userLocationCircleOptions) {
            args.putParcelable(USER_LOCATION_CIRCLE_OPTIONS_ARG, userLocationCircleOptions);
            return this;
        }

    }

}
