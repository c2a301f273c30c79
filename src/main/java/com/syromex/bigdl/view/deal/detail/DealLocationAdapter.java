package com.syromex.bigdl.view.deal.detail;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.DealLocation;
import com.syromex.bigdl.core.utils.map.MapUtils;
import com.syromex.bigdl.core.utils.rendering_adapter.InflatingItemRenderer;
import com.syromex.bigdl.core.utils.rendering_adapter.ItemRenderer;
import com.syromex.bigdl.core.utils.rendering_adapter.ItemRendererProvider;
import com.syromex.bigdl.core.utils.rendering_adapter.RenderingAdapter;
import com.syromex.bigdl.core.utils.rendering_adapter.SingleItemRendererProvider;
import com.syromex.bigdl.core.utils.rendering_adapter.SingleItemRenderingView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.androidannotations.annotations.EBean;

/**
 * Branch list under a map (BranchMapActivity, StoreLocatorFragment). Branches are kept nearest
 * first, and the selected branch can be pinned to the top. The same row renderer draws the
 * selection on the panel's collapsed header.
 */
@EBean
public class DealLocationAdapter extends RenderingAdapter<DealLocation> {

    @Nullable
    private DealLocation selected;

    @Override
    protected ItemRendererProvider<DealLocation> createItemRendererProvider() {
        // Runs from the superclass constructor, before this class's fields are set; the renderers
        // read the selection only later, when they bind.
        return new SingleItemRendererProvider<DealLocation>() {
            @NonNull
            @Override
            public ItemRenderer<DealLocation> createRenderer(boolean forDropDown, int type) {
                return new DealLocationRenderer(DealLocationAdapter.this);
            }
        };
    }

    /**
     * Replaces the branches. Each one gets its distance to userLocation (when known), the list is
     * ordered nearest first, and a branch equal to the current selection (same id) takes its
     * place on top. Null entries are dropped.
     */
    public void setDealLocations(@Nullable List<DealLocation> dealLocations, @Nullable LatLng userLocation) {
        List<DealLocation> locations = new ArrayList<>();
        if (dealLocations != null) {
            for (DealLocation location : dealLocations) {
                if (location == null) {
                    continue;
                }
                if (userLocation != null) {
                    location.setDistanceTo(userLocation);
                }
                locations.add(location);
            }
        }
        Collections.sort(locations, DealLocation.DISTANCE_COMPARATOR);
        // The new list holds new objects, so the selection is carried over by id.
        if (selected != null) {
            DealLocation same = findById(locations, selected);
            if (same != null) {
                selected = same;
                locations.remove(same);
                locations.add(0, same);
            }
        }
        setData(locations);
    }

    /**
     * Orders the branches nearest first. Branches without a distance keep their place relative
     * to each other (the comparator treats them as equal and the sort is stable).
     */
    public void sortByDistance() {
        synchronized (mData) {
            Collections.sort(mData, DealLocation.DISTANCE_COMPARATOR);
        }
        notifyDataSetChanged();
    }

    /**
     * Marks the branch as selected. With orderToTop the branch is moved to the first row,
     * otherwise the order stays as it is, so a tapped row does not jump away from the finger.
     */
    public void selectDealLocation(@Nullable DealLocation dealLocation, boolean orderToTop) {
        selected = dealLocation;
        if (dealLocation != null && orderToTop) {
            DealLocation same;
            synchronized (mData) {
                same = findById(mData, dealLocation);
            }
            if (same != null && moveToPosition(same, 0)) {
                // moveToPosition has already notified.
                return;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Draws the selected branch on the given view (the collapsed panel header); nothing is shown
     * while there is no selection.
     */
    public void renderCurrentSelectionOn(@NonNull SingleItemRenderingView view) {
        if (view.getRenderer() == null) {
            DealLocationRenderer renderer = new DealLocationRenderer(null);
            view.setRenderer(renderer);
        }
        view.setItem(selected);
    }

    boolean isSelected(@Nullable DealLocation dealLocation) {
        return selected != null && selected.equals(dealLocation);
    }

    /**
     * DealLocation compares by id, so this search returns the first location with the wanted id.
     */
    @Nullable
    private static DealLocation findById(@NonNull List<DealLocation> locations, @NonNull DealLocation wanted) {
        for (DealLocation location : locations) {
            if (wanted.equals(location)) {
                return location;
            }
        }
        return null;
    }

    /**
     * One branch: name, address and distance in miles. Rows of the adapter highlight the
     * selected branch; the header renderer has no adapter and never highlights.
     */
    static class DealLocationRenderer extends InflatingItemRenderer<DealLocation> {

        @Nullable
        private final DealLocationAdapter adapter;
        private TextView name;
        private TextView address;
        private TextView distance;

        DealLocationRenderer(@Nullable DealLocationAdapter adapter) {
            this.adapter = adapter;
            setViewResource(R.layout.item_deal_location);
        }

        @Override
        protected void initView() {
            name = (TextView) findViewById(R.id.deal_location_name);
            address = (TextView) findViewById(R.id.deal_location_address);
            distance = (TextView) findViewById(R.id.deal_location_distance);
        }

        @Override
        protected void render() {
            if (item == null) {
                name.setText(null);
                address.setText(null);
                distance.setVisibility(View.GONE);
                return;
            }
            name.setText(item.name);
            address.setText(item.address);
            address.setVisibility(TextUtils.isEmpty(item.address) ? View.GONE : View.VISIBLE);
            if (item.distance != null) {
                distance.setText(MapUtils.formatDistance(MapUtils.metersToMiles(item.distance)));
                distance.setVisibility(View.VISIBLE);
            } else {
                distance.setVisibility(View.GONE);
            }
            boolean highlighted = adapter != null && adapter.isSelected(item);
            rootView.setBackgroundColor(ContextCompat.getColor(rootView.getContext(),
                    highlighted ? R.color.list_highlight : R.color.white));
        }
    }
}
