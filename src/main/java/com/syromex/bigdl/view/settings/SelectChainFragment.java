/*
 * Lets the member pick a home chain from a grid and saves the first branch returned for that chain
 * as their home store. On view creation it requests chains, passing the featured argument, and
 * fills a HomeChainAdapter. Tapping a chain needs a location, taken from the arguments or the last
 * known fix, and then fetches that chain's branches near it. The chosen branch is sent through
 * MemberData.updateHomeStore under this fragment's tag while a progress dialog shows.
 * onHomeBranchSavedEvent, matched by that tag, closes the dialog and either shows an error or
 * finishes the activity with RESULT_OK.
 */
package com.syromex.bigdl.view.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.BranchLocation;
import com.syromex.bigdl.core.model.Chain;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.utils.map.MapUtils;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.data.location.LocationData;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.old.requests.BranchesRequest;
import com.syromex.bigdl.old.requests.ChainsRequest;
import com.pgssoft.gimbus.Subscribe;

import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;

@EFragment
public class SelectChainFragment extends BaseFragment {

    public static final String FEATURED_ARG = "featured";

    private static final String LOCATION_ARG = "location";

    private boolean featured;
    private LatLng location;

    @Bean
    LocationData locationData;

    private HomeChainAdapter adapter;
    @Bean
    MemberData memberData;

    private String homeChainId;
    private String homeBranchId;

    ProgressDialog refreshProfileDialog;

    private GridView gridView;

    private ProgressBar progressBar;

    /**
     * Keeps the arguments in a Bundle so they survive recreation, and builds the generated
     * subclass that performs the bean injection.
     */
    public static SelectChainFragment newInstance(boolean featured, LatLng location) {
        Bundle b = new Bundle();
        b.putBoolean(FEATURED_ARG, featured);
        b.putParcelable(LOCATION_ARG, location);
        SelectChainFragment f = new SelectChainFragment_();
        f.setArguments(b);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires creation through newInstance; reading the arguments here makes them available
        // before onViewCreated uses them.
        featured = getArguments().getBoolean(FEATURED_ARG);
        location = getArguments().getParcelable(LOCATION_ARG);
        // Created here because onViewCreated binds it to the grid straight after inflation.
        adapter = new HomeChainAdapter(inflater);
        return inflater.inflate(R.layout.fragment_chain_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        gridView = (GridView) view.findViewById(R.id.grid_chains);

        gridView.setAdapter(adapter);
        gridView.setScrollContainer(false);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // With neither a passed-in nor a last known location, only a notice is shown and
                // nothing is requested.
                if (location == null && locationData.getLastKnownLocation() == null) {
                    Tools.showDialogSingleButton(getActivity(), R.string.ok, R.string.pick_home_store_no_location_message);
                } else {
                    if (location == null) {
                        // Storing the fix in the field lets later taps and the branch request
                        // reuse it.
                        location = locationData.getLastKnownLocation();
                    }

                    Chain chain = adapter.getItem(position);
                    // getItem returns null before any chains have loaded, so taps at that stage do
                    // nothing.
                    if (chain != null) {
                        selectHomeChain(chain);
                    }

                }
            }
        });

        progressBar.setVisibility(View.VISIBLE);

        new ChainsRequest(true, featured, false, false, true) {

            @Override
            public void success(List<Chain> chains) {
                super.success(chains);
                // The adapter keeps the returned list itself, so the grid shows exactly what the
                // request delivered.
                adapter.setChains(chains);
                adapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void failure() {
                super.failure();
                showCrouton("Couldn't find chains in your location", CROUTON_ERROR);
            }

        }.start();

    }

    private void selectHomeChain(Chain chain) {
        // Kept in a field because the later save to MemberData needs it together with the branch
        // id.
        homeChainId = chain.id;

        // location is non-null here, because the click handler sets or checks it before calling
        // this method.
        new BranchesRequest(homeChainId, MapUtils.locationToString(location)) {

            @Override
            public void success(List<BranchLocation> branches) {

                try {
                    findClosest(branches);
                } catch (Exception e) {

                }

            }

            // Takes the first branch returned and saves it as the home store
            private void findClosest(List<BranchLocation> locations) {

                // A null or empty list leaves closest null, which leads to the error crouton
                // below.
                BranchLocation closest = null;

                if (locations != null) {
                    if (locations.size() > 0) {
                        closest = locations.get(0);
                    }
                }

                if (closest != null) {

                    homeBranchId = closest.id;

                    refreshProfileDialog = new ProgressDialog(getActivity(), R.style.bigdl_dialog);
                    refreshProfileDialog.show();

                    // Set after show because the dialog builds its own layout when first shown,
                    // which would replace any content set earlier; this leaves a bare spinner.
                    refreshProfileDialog.setContentView(new ProgressBar(getActivity()), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    // The tag is what lets onHomeBranchSavedEvent pick out the reply meant for
                    // this fragment.
                    memberData.updateHomeStore(getUniqueAndPersistentTag(), homeChainId, homeBranchId);

                } else {
                    showCrouton("Couldn't find branch in your location", CROUTON_ERROR);
                }
            }


            @Override
            public void failure() {
                super.failure();
                showCrouton("Couldn't find branch in your location", CROUTON_ERROR);
            }


        }.start();

    }

    @Subscribe
    protected void onHomeBranchSavedEvent(MemberData.HomeBranchSavedEvent event) {
        // Events carrying another screen's tag are ignored.
        if(getUniqueAndPersistentTag().equals(event.tag)) {
            // The dialog is created before updateHomeStore is called, so it exists when the
            // matching event arrives.
            refreshProfileDialog.dismiss();
            refreshProfileDialog = null;

            // An upload error is checked before a refresh error, so it wins when both are set.
            if (event.error) {
                showCrouton("Failed to upload branch change", CROUTON_ERROR);
            } else if (event.refreshError) {
                showCrouton("Failed to reload member data, retry later", CROUTON_ERROR);
            } else {
                // Only a full success closes the screen; the caller gets RESULT_OK with no data.
                getActivity().setResult(Activity.RESULT_OK, null);
                getActivity().finish();
            }
        }
    }

}
